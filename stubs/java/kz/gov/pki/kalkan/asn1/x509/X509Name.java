/*
 * Stand-in for the KALKAN provider's X.509 name (kz.gov.pki.kalkan.asn1.x509.X509Name), which no
 * registry serves: parses a DN string such as X509Certificate.getSubjectDN().getName() gives, with
 * BouncyCastle's X500Name and BCStyle, into its attribute OIDs and values.
 */
package kz.gov.pki.kalkan.asn1.x509;

import java.util.Vector;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class X509Name {

    public static final DERObjectIdentifier CN = new DERObjectIdentifier(BCStyle.CN);
    public static final DERObjectIdentifier O = new DERObjectIdentifier(BCStyle.O);
    public static final DERObjectIdentifier OU = new DERObjectIdentifier(BCStyle.OU);
    public static final DERObjectIdentifier SERIALNUMBER = new DERObjectIdentifier(BCStyle.SERIALNUMBER);
    public static final DERObjectIdentifier GIVENNAME = new DERObjectIdentifier(BCStyle.GIVENNAME);

    private final Vector<DERObjectIdentifier> oids = new Vector<>();
    private final Vector<String> values = new Vector<>();

    public X509Name(String dirName) {
        for (RDN rdn : new X500Name(BCStyle.INSTANCE, dirName).getRDNs()) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                ASN1Encodable value = atv.getValue();
                oids.add(new DERObjectIdentifier(atv.getType()));
                values.add(value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString());
            }
        }
    }

    /** The attribute types in order; getValues() holds their values at the same positions. */
    public Vector<DERObjectIdentifier> getOIDs() {
        return oids;
    }

    public Vector<String> getValues() {
        return values;
    }
}
