/*
 * Stand-in for the KALKAN provider's authority information access extension
 * (kz.gov.pki.kalkan.asn1.x509.AuthorityInformationAccess), which no registry serves; hands on to
 * BouncyCastle's AuthorityInformationAccess.
 */
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObject;

public class AuthorityInformationAccess extends DERObject {

    private AuthorityInformationAccess(org.bouncycastle.asn1.x509.AuthorityInformationAccess bc) {
        super(bc);
    }

    /** From a DERObject (as ASN1InputStream reads it) or a BouncyCastle object. */
    public static AuthorityInformationAccess getInstance(Object o) {
        if (o == null || o instanceof AuthorityInformationAccess) {
            return (AuthorityInformationAccess) o;
        }
        return new AuthorityInformationAccess(org.bouncycastle.asn1.x509.AuthorityInformationAccess.getInstance(
                o instanceof DERObject ? ((DERObject) o).toBC() : o));
    }

    public AccessDescription[] getAccessDescriptions() {
        org.bouncycastle.asn1.x509.AccessDescription[] bc =
                ((org.bouncycastle.asn1.x509.AuthorityInformationAccess) toBC()).getAccessDescriptions();
        AccessDescription[] ret = new AccessDescription[bc.length];
        for (int i = 0; i < bc.length; i++) {
            ret[i] = new AccessDescription(bc[i]);
        }
        return ret;
    }
}
