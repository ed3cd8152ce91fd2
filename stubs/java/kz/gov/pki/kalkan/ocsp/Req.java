/*
 * Stand-in for the KALKAN provider's single OCSP request (kz.gov.pki.kalkan.ocsp.Req), which no
 * registry serves.
 */
package kz.gov.pki.kalkan.ocsp;

public class Req {

    private final CertificateID certId;

    Req(CertificateID certId) {
        this.certId = certId;
    }

    public CertificateID getCertID() {
        return certId;
    }
}
