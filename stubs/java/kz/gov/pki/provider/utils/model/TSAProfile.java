/*
 * Stand-in for the utility library's TSA profile (kz.gov.pki.provider.utils.model), which no
 * registry serves: how CMSUtil.applyCAdEST asks the TSA for a token.
 */
package kz.gov.pki.provider.utils.model;

import kz.gov.pki.reference.KNCAServiceRequestMethod;
import kz.gov.pki.reference.KalkanHashAlgorithm;
import kz.gov.pki.reference.TSAPolicy;

public class TSAProfile {

    private KalkanHashAlgorithm hashAlgorithm;
    private TSAPolicy tsaPolicy;

    public KalkanHashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(KalkanHashAlgorithm hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    /** CMSUtil always asks the TSA by GET, the one method there is; nothing reads this. */
    public void setRequestMethod(KNCAServiceRequestMethod requestMethod) {
    }

    public TSAPolicy getTsaPolicy() {
        return tsaPolicy;
    }

    public void setTsaPolicy(TSAPolicy tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }
}
