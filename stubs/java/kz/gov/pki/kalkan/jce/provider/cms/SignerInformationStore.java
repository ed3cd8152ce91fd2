/*
 * Stand-in for the KALKAN provider's signer information store (kz.gov.pki.kalkan.jce.provider.cms),
 * which no registry serves: the signers of a CMSSignedData.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.util.ArrayList;
import java.util.Collection;

public class SignerInformationStore {

    private final Collection<SignerInformation> signers;

    public SignerInformationStore(Collection<SignerInformation> signers) {
        this.signers = new ArrayList<>(signers);
    }

    public Collection<SignerInformation> getSigners() {
        return new ArrayList<>(signers);
    }
}
