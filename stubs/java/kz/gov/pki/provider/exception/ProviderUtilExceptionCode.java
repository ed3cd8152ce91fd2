/*
 * Stand-in for the utility library's error codes (kz.gov.pki.provider.exception), which no
 * registry serves.
 */
package kz.gov.pki.provider.exception;

public enum ProviderUtilExceptionCode {
    WRONG_KEYSTORE_PASSWORD,
    BLOCKED_KEYSTORE_PASSWORD,
    KEYSTORE_LOAD_ERROR,
    KEY_NOT_FOUND,
    ISSUER_CERT_NOT_FOUND,
    CERT_PATH_NOT_VALIDATED,
    CMS_CREATE_ERROR,
    TSA_REQUEST_ERROR,
    TSA_RESPONSE_NOT_VALID
}
