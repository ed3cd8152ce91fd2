/*
 * Stand-in for the KALKAN provider's single OCSP response (kz.gov.pki.kalkan.ocsp.SingleResp),
 * which no registry serves; hands on to BouncyCastle's SingleResp.
 */
package kz.gov.pki.kalkan.ocsp;

import java.util.Date;

import org.bouncycastle.cert.ocsp.CertificateStatus;

public class SingleResp {

    private final org.bouncycastle.cert.ocsp.SingleResp bc;

    SingleResp(org.bouncycastle.cert.ocsp.SingleResp bc) {
        this.bc = bc;
    }

    public CertificateID getCertID() {
        return new CertificateID(bc.getCertID());
    }

    public Date getThisUpdate() {
        return bc.getThisUpdate();
    }

    /** null when the responder gives no time for newer information. */
    public Date getNextUpdate() {
        return bc.getNextUpdate();
    }

    /** null when good, else a RevokedStatus or an UnknownStatus. */
    public Object getCertStatus() {
        CertificateStatus status = bc.getCertStatus();
        if (status instanceof org.bouncycastle.cert.ocsp.RevokedStatus) {
            return new RevokedStatus((org.bouncycastle.cert.ocsp.RevokedStatus) status);
        }
        return status == CertificateStatus.GOOD ? null : new UnknownStatus();
    }
}
