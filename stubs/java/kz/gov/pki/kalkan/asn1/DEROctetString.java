/*
 * Stand-in for the KALKAN provider's OCTET STRING (kz.gov.pki.kalkan.asn1.DEROctetString), which
 * no registry serves; hands on to BouncyCastle's DEROctetString.
 */
package kz.gov.pki.kalkan.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;

public class DEROctetString extends DERObject {

    public DEROctetString(byte[] octets) {
        super(new org.bouncycastle.asn1.DEROctetString(octets));
    }

    /** An OCTET STRING holding the DER encoding of the object. */
    public DEROctetString(DERObject obj) {
        this(der(obj));
    }

    private static byte[] der(DERObject obj) {
        try {
            return obj.toBC().toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static DEROctetString getInstance(Object o) {
        if (o == null || o instanceof DEROctetString) {
            return (DEROctetString) o;
        }
        return new DEROctetString(ASN1OctetString.getInstance(o instanceof DERObject ? ((DERObject) o).toBC() : o).getOctets());
    }

    public byte[] getOctets() {
        return ((ASN1OctetString) toBC()).getOctets();
    }
}
