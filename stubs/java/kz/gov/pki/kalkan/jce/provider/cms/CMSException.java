/*
 * Stand-in for the KALKAN provider's CMS exception (kz.gov.pki.kalkan.jce.provider.cms), which no
 * registry serves.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

public class CMSException extends Exception {

    public CMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
