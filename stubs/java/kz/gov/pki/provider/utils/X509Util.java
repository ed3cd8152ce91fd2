/*
 * Stand-in for the utility library's X.509 helpers (kz.gov.pki.provider.utils.X509Util), which no
 * registry serves; reads the JDK's X509Certificate.
 */
package kz.gov.pki.provider.utils;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.reference.KNCACertificateType;

public class X509Util {

    /** Attribute values keyed by attribute OID, in the order of the name. */
    public static Map<String, String[]> getRDNMapWithArrayValues(X509Name name) {
        Map<String, String[]> map = new LinkedHashMap<>();
        for (int i = 0; i < name.getOIDs().size(); i++) {
            String[] old = map.getOrDefault(name.getOIDs().get(i).getId(), new String[0]);
            String[] values = Arrays.copyOf(old, old.length + 1);
            values[old.length] = name.getValues().get(i);
            map.put(name.getOIDs().get(i).getId(), values);
        }
        return map;
    }

    public static boolean containsExtKeyUsage(X509Certificate cert, String oid) throws CertificateParsingException {
        List<String> eku = cert.getExtendedKeyUsage();
        return eku != null && eku.contains(oid);
    }

    /** SIGNATURE for key usage nonRepudiation, AUTHENTICATION for keyEncipherment. */
    public static Collection<KNCACertificateType> getKNCACertificateType(X509Certificate cert) {
        List<KNCACertificateType> types = new ArrayList<>();
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null && keyUsage[1]) {
            types.add(KNCACertificateType.SIGNATURE);
        }
        if (keyUsage != null && keyUsage[2]) {
            types.add(KNCACertificateType.AUTHENTICATION);
        }
        return types;
    }
}
