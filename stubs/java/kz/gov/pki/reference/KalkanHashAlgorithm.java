/*
 * Stand-in for the utility library's hash algorithms (kz.gov.pki.reference), which no registry
 * serves: each carries its OID.
 */
package kz.gov.pki.reference;

public enum KalkanHashAlgorithm {
    HASH_SHA256("2.16.840.1.101.3.4.2.1");

    private final String oid;

    KalkanHashAlgorithm(String oid) {
        this.oid = oid;
    }

    public String getOID() {
        return oid;
    }
}
