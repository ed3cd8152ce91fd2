/*
 * Stand-in for the KALKAN provider's time-stamp exception (kz.gov.pki.kalkan.tsp.TSPException),
 * which no registry serves.
 */
package kz.gov.pki.kalkan.tsp;

public class TSPException extends Exception {

    public TSPException(String message) {
        super(message);
    }

    public TSPException(String message, Throwable cause) {
        super(message, cause);
    }
}
