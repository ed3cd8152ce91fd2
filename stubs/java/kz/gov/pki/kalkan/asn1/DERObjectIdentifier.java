/*
 * Stand-in for the KALKAN provider's ASN.1 object identifier (kz.gov.pki.kalkan.asn1), which no
 * registry serves; it hands on to BouncyCastle's ASN1ObjectIdentifier.
 */
package kz.gov.pki.kalkan.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DERObjectIdentifier extends DERObject {

    private final ASN1ObjectIdentifier oid;

    public DERObjectIdentifier(ASN1ObjectIdentifier oid) {
        super(oid);
        this.oid = oid;
    }

    public String getId() {
        return oid.getId();
    }
}
