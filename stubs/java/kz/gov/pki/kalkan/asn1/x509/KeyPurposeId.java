/*
 * Stand-in for the KALKAN provider's extended key usage identifiers
 * (kz.gov.pki.kalkan.asn1.x509.KeyPurposeId), which no registry serves; BouncyCastle's.
 */
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

public class KeyPurposeId {

    public static final DERObjectIdentifier id_kp_OCSPSigning =
            new DERObjectIdentifier(org.bouncycastle.asn1.x509.KeyPurposeId.id_kp_OCSPSigning.toOID());
}
