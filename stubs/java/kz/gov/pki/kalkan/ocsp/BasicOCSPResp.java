/*
 * Stand-in for the KALKAN provider's basic OCSP response (kz.gov.pki.kalkan.ocsp.BasicOCSPResp),
 * which no registry serves; hands on to BouncyCastle's BasicOCSPResp.
 */
package kz.gov.pki.kalkan.ocsp;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class BasicOCSPResp {

    private final org.bouncycastle.cert.ocsp.BasicOCSPResp bc;

    public BasicOCSPResp(org.bouncycastle.cert.ocsp.BasicOCSPResp bc) {
        this.bc = bc;
    }

    /** The certificates the response carries, read by the named provider. */
    public X509Certificate[] getCerts(String provider) throws OCSPException {
        X509CertificateHolder[] holders = bc.getCerts();
        X509Certificate[] ret = new X509Certificate[holders.length];
        try {
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
            for (int i = 0; i < holders.length; i++) {
                ret[i] = converter.getCertificate(holders[i]);
            }
        } catch (Exception e) {
            throw new OCSPException("cannot read the response's certificates: " + e.getMessage(), e);
        }
        return ret;
    }

    /** Whether the response's signature verifies with the key, by the named provider. */
    public boolean verify(PublicKey key, String provider) throws OCSPException {
        try {
            return bc.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(provider).build(key));
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new OCSPException(e.getMessage(), e);
        } catch (Exception e) {
            throw new OCSPException("cannot verify the response: " + e.getMessage(), e);
        }
    }

    public SingleResp[] getResponses() {
        org.bouncycastle.cert.ocsp.SingleResp[] list = bc.getResponses();
        SingleResp[] ret = new SingleResp[list.length];
        for (int i = 0; i < list.length; i++) {
            ret[i] = new SingleResp(list[i]);
        }
        return ret;
    }

    /** The DER encoding of the extension's extnValue OCTET STRING, as X509Certificate gives it; null when absent. */
    public byte[] getExtensionValue(String oid) throws IOException {
        Extension ext = bc.getExtension(new ASN1ObjectIdentifier(oid));
        return ext == null ? null : ext.getExtnValue().getEncoded(ASN1Encoding.DER);
    }
}
