/*
 * Stand-in for the KALKAN provider's access description
 * (kz.gov.pki.kalkan.asn1.x509.AccessDescription), which no registry serves; hands on to
 * BouncyCastle's AccessDescription.
 */
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

public class AccessDescription extends DERObject {

    public AccessDescription(org.bouncycastle.asn1.x509.AccessDescription bc) {
        super(bc);
    }

    public DERObjectIdentifier getAccessMethod() {
        return new DERObjectIdentifier(((org.bouncycastle.asn1.x509.AccessDescription) toBC()).getAccessMethod());
    }

    public GeneralName getAccessLocation() {
        return new GeneralName(((org.bouncycastle.asn1.x509.AccessDescription) toBC()).getAccessLocation());
    }
}
