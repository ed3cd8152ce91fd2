/*
 * Stand-in for the KALKAN provider's OCSP exception (kz.gov.pki.kalkan.ocsp.OCSPException), which
 * no registry serves.
 */
package kz.gov.pki.kalkan.ocsp;

public class OCSPException extends Exception {

    public OCSPException(String message) {
        super(message);
    }

    public OCSPException(String message, Throwable cause) {
        super(message, cause);
    }
}
