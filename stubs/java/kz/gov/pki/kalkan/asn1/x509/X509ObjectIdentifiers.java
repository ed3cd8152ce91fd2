/*
 * Stand-in for the KALKAN provider's X.509 object identifiers
 * (kz.gov.pki.kalkan.asn1.x509.X509ObjectIdentifiers), which no registry serves; BouncyCastle's.
 */
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

public interface X509ObjectIdentifiers {

    DERObjectIdentifier ocspAccessMethod =
            new DERObjectIdentifier(org.bouncycastle.asn1.x509.X509ObjectIdentifiers.ocspAccessMethod);
}
