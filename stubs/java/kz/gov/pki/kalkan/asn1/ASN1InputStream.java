/*
 * Stand-in for the KALKAN provider's ASN.1 reader (kz.gov.pki.kalkan.asn1.ASN1InputStream), which
 * no registry serves; hands on to BouncyCastle's ASN1InputStream and wraps what it reads.
 */
package kz.gov.pki.kalkan.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1InputStream {

    private final org.bouncycastle.asn1.ASN1InputStream in;

    public ASN1InputStream(byte[] data) {
        in = new org.bouncycastle.asn1.ASN1InputStream(data);
    }

    /** The next object: a DEROctetString, a DERObjectIdentifier or else a DERObject; null at the end. */
    public DERObject readObject() throws IOException {
        ASN1Primitive p = in.readObject();
        if (p instanceof ASN1OctetString) {
            return new DEROctetString(((ASN1OctetString) p).getOctets());
        }
        if (p instanceof ASN1ObjectIdentifier) {
            return new DERObjectIdentifier((ASN1ObjectIdentifier) p);
        }
        return p == null ? null : new DERObject(p);
    }

    public void close() throws IOException {
        in.close();
    }
}
