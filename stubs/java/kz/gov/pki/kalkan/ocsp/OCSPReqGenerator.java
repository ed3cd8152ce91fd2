/*
 * Stand-in for the KALKAN provider's OCSP request generator
 * (kz.gov.pki.kalkan.ocsp.OCSPReqGenerator), which no registry serves; hands on to BouncyCastle's
 * OCSPReqBuilder (unsigned requests).
 */
package kz.gov.pki.kalkan.ocsp;

import kz.gov.pki.kalkan.asn1.x509.X509Extensions;

import org.bouncycastle.cert.ocsp.OCSPReqBuilder;

public class OCSPReqGenerator {

    private final OCSPReqBuilder builder = new OCSPReqBuilder();

    public void addRequest(CertificateID certId) {
        builder.addRequest(certId.toBC());
    }

    public void setRequestExtensions(X509Extensions extensions) {
        builder.setRequestExtensions(extensions.toBC());
    }

    public OCSPReq generate() throws OCSPException {
        try {
            return new OCSPReq(builder.build());
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new OCSPException(e.getMessage(), e);
        }
    }
}
