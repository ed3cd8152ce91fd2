/*
 * Stand-in for the KALKAN provider's X.509 extensions (kz.gov.pki.kalkan.asn1.x509.X509Extensions),
 * which no registry serves; hands on to BouncyCastle's Extensions.
 */
package kz.gov.pki.kalkan.asn1.x509;

import java.util.Hashtable;
import java.util.Map;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;

public class X509Extensions {

    public static final DERObjectIdentifier AuthorityInfoAccess = new DERObjectIdentifier(Extension.authorityInfoAccess);

    private final org.bouncycastle.asn1.x509.Extensions bc;

    /** Keys are DERObjectIdentifiers, values X509Extensions. */
    public X509Extensions(Hashtable<?, ?> extensions) {
        ExtensionsGenerator gen = new ExtensionsGenerator();
        for (Map.Entry<?, ?> e : extensions.entrySet()) {
            X509Extension ext = (X509Extension) e.getValue();
            gen.addExtension(new Extension((ASN1ObjectIdentifier) ((DERObjectIdentifier) e.getKey()).toBC(),
                    ext.isCritical(), ext.getValue().getOctets()));
        }
        bc = gen.generate();
    }

    /** The BouncyCastle extensions behind this one. */
    public org.bouncycastle.asn1.x509.Extensions toBC() {
        return bc;
    }
}
