/*
 * Stand-in for the utility library's TSA policies (kz.gov.pki.reference), which no registry
 * serves. The policy OID is the stand-in's own (a UUID-based OID under 2.25); the stand-in TSA
 * echoes the policy it is asked for.
 */
package kz.gov.pki.reference;

public enum TSAPolicy {
    TSA_RSA("2.25.15563533194415849073294819231254226569");

    private final String oid;

    TSAPolicy(String oid) {
        this.oid = oid;
    }

    public String getOID() {
        return oid;
    }
}
