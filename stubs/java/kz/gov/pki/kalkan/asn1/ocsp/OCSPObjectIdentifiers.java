/*
 * Stand-in for the KALKAN provider's OCSP object identifiers
 * (kz.gov.pki.kalkan.asn1.ocsp.OCSPObjectIdentifiers), which no registry serves; BouncyCastle's.
 */
package kz.gov.pki.kalkan.asn1.ocsp;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

public interface OCSPObjectIdentifiers {

    DERObjectIdentifier id_pkix_ocsp_nonce =
            new DERObjectIdentifier(org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    DERObjectIdentifier id_pkix_ocsp_nocheck =
            new DERObjectIdentifier(org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_nocheck);
}
