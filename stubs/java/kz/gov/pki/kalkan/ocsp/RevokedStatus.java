/*
 * Stand-in for the KALKAN provider's revoked status (kz.gov.pki.kalkan.ocsp.RevokedStatus), which
 * no registry serves; hands on to BouncyCastle's RevokedStatus.
 */
package kz.gov.pki.kalkan.ocsp;

import java.util.Date;

public class RevokedStatus {

    private final org.bouncycastle.cert.ocsp.RevokedStatus bc;

    RevokedStatus(org.bouncycastle.cert.ocsp.RevokedStatus bc) {
        this.bc = bc;
    }

    public Date getRevocationTime() {
        return bc.getRevocationTime();
    }

    public boolean hasRevocationReason() {
        return bc.hasRevocationReason();
    }

    public int getRevocationReason() {
        return bc.getRevocationReason();
    }
}
