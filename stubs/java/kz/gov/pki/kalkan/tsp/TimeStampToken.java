/*
 * Stand-in for the KALKAN provider's RFC 3161 time-stamp token (kz.gov.pki.kalkan.tsp), which no
 * registry serves: a thin wrapper around BouncyCastle's TimeStampToken.
 */
package kz.gov.pki.kalkan.tsp;

import org.bouncycastle.tsp.TimeStampTokenInfo;

public class TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken bc;

    public TimeStampToken(org.bouncycastle.tsp.TimeStampToken bc) {
        this.bc = bc;
    }

    /** The BouncyCastle object behind this one. */
    public org.bouncycastle.tsp.TimeStampToken toBC() {
        return bc;
    }

    /** The token's TSTInfo (getGenTime(), message imprint, policy, nonce). */
    public TimeStampTokenInfo getTimeStampInfo() {
        return bc.getTimeStampInfo();
    }
}
