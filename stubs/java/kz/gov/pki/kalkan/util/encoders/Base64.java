/*
 * Stand-in for the KALKAN provider's Base64 encoder (kz.gov.pki.kalkan.util.encoders.Base64),
 * which no registry serves; hands on to the JDK's standard Base64.
 */
package kz.gov.pki.kalkan.util.encoders;

public class Base64 {

    public static String encodeStr(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
