/*
 * Stand-in for the KALKAN JCE provider (kz.gov.pki.kalkan.jce.provider.KalkanProvider), which no
 * registry serves: a provider named KALKAN that offers BouncyCastle's services and, where both
 * have one, the JDK's (JKS, PKCS12, X.509, the PKIX builder and validator, Collection CertStore).
 */
package kz.gov.pki.kalkan.jce.provider;

import java.security.Provider;
import java.security.Security;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {

    public static final String PROVIDER_NAME = "KALKAN";

    public KalkanProvider() {
        super(PROVIDER_NAME, "1.0", "Stand-in KALKAN provider (BouncyCastle and JDK services)");
        copy(new BouncyCastleProvider());
        for (String jdk : new String[] {"SunEC", "SunJCE", "SunRsaSign", "SUN"}) {
            Provider provider = Security.getProvider(jdk);
            if (provider != null) {
                copy(provider);
            }
        }
    }

    private void copy(Provider from) {
        for (Map.Entry<Object, Object> entry : from.entrySet()) {
            if (!String.valueOf(entry.getKey()).startsWith("Provider.")) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }
}
