/*
 * Stand-in for the utility library's signing entity (kz.gov.pki.provider.utils.model), which no
 * registry serves: a private key with its certificate chain (the signer's certificate first).
 */
package kz.gov.pki.provider.utils.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SigningEntity {

    private final PrivateKey privateKey;
    private final X509Certificate[] certificateChain;

    public SigningEntity(PrivateKey privateKey, X509Certificate[] certificateChain) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificateChain[0];
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain.clone();
    }
}
