/*
 * Stand-in for the utility library's key store entry (kz.gov.pki.reference), which no registry
 * serves: a key entry's certificate with its subject CN and key id (the serial number in hex).
 */
package kz.gov.pki.reference;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class KeyStoreEntry {

    private final X509Certificate certificate;

    public KeyStoreEntry(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /** The first CN of the subject, or null when it has none. */
    public String getSubjectCn() {
        RDN[] cn = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
        return cn.length == 0 ? null : ((ASN1String) cn[0].getFirst().getValue()).getString();
    }

    public String getKeyId() {
        return certificate.getSerialNumber().toString(16);
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }
}
