/*
 * Stand-in for the KALKAN provider's ASN.1 object (kz.gov.pki.kalkan.asn1.DERObject), which no
 * registry serves; it holds the BouncyCastle ASN.1 object it stands for.
 */
package kz.gov.pki.kalkan.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public class DERObject {

    private final ASN1Encodable bc;

    public DERObject(ASN1Encodable bc) {
        this.bc = bc;
    }

    /** The BouncyCastle object behind this one. */
    public ASN1Encodable toBC() {
        return bc;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DERObject && bc.toASN1Primitive().equals(((DERObject) o).bc.toASN1Primitive());
    }

    @Override
    public int hashCode() {
        return bc.toASN1Primitive().hashCode();
    }
}
