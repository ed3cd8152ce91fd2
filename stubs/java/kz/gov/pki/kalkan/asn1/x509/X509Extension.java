/*
 * Stand-in for the KALKAN provider's X.509 extension (kz.gov.pki.kalkan.asn1.x509.X509Extension),
 * which no registry serves: criticality and the extnValue OCTET STRING.
 */
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DEROctetString;

public class X509Extension {

    private final boolean critical;
    private final DEROctetString value;

    public X509Extension(boolean critical, DEROctetString value) {
        this.critical = critical;
        this.value = value;
    }

    public boolean isCritical() {
        return critical;
    }

    public DEROctetString getValue() {
        return value;
    }
}
