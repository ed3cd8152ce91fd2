/*
 * Stand-in for the KALKAN provider's OCSP certificate identifier
 * (kz.gov.pki.kalkan.ocsp.CertificateID), which no registry serves; hands on to BouncyCastle's
 * CertificateID. Equal when the ASN.1 CertIDs are equal.
 */
package kz.gov.pki.kalkan.ocsp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CertificateID {

    public static final String HASH_SHA1 = "1.3.14.3.2.26";

    private final org.bouncycastle.cert.ocsp.CertificateID bc;

    public CertificateID(String hashAlgOid, X509Certificate issuerCert, BigInteger serialNumber, String provider)
            throws OCSPException {
        try {
            bc = new org.bouncycastle.cert.ocsp.CertificateID(
                    new JcaDigestCalculatorProviderBuilder().setProvider(provider).build().get(
                            new DefaultDigestAlgorithmIdentifierFinder().find(new ASN1ObjectIdentifier(hashAlgOid))),
                    new JcaX509CertificateHolder(issuerCert), serialNumber);
        } catch (Exception e) {
            throw new OCSPException("cannot make the certificate ID: " + e.getMessage(), e);
        }
    }

    CertificateID(org.bouncycastle.cert.ocsp.CertificateID bc) {
        this.bc = bc;
    }

    /** The BouncyCastle certificate ID behind this one. */
    public org.bouncycastle.cert.ocsp.CertificateID toBC() {
        return bc;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CertificateID && bc.equals(((CertificateID) o).bc);
    }

    @Override
    public int hashCode() {
        return bc.hashCode();
    }
}
