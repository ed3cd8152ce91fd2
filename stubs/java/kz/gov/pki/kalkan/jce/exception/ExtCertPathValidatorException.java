/*
 * Stand-in for the KALKAN provider's path validation exception
 * (kz.gov.pki.kalkan.jce.exception.ExtCertPathValidatorException), which no registry serves.
 */
package kz.gov.pki.kalkan.jce.exception;

import java.security.cert.CertPathValidatorException;

public class ExtCertPathValidatorException extends CertPathValidatorException {

    public ExtCertPathValidatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
