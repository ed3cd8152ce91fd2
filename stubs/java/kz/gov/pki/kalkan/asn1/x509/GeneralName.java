/*
 * Stand-in for the KALKAN provider's general name (kz.gov.pki.kalkan.asn1.x509.GeneralName),
 * which no registry serves; hands on to BouncyCastle's GeneralName.
 */
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObject;

import org.bouncycastle.asn1.ASN1Encodable;

public class GeneralName extends DERObject {

    public GeneralName(org.bouncycastle.asn1.x509.GeneralName bc) {
        super(bc);
    }

    /** The name's value; for a URI its toString() is the URI. */
    public ASN1Encodable getName() {
        return ((org.bouncycastle.asn1.x509.GeneralName) toBC()).getName();
    }
}
