/*
 * Stand-in for the utility library's exception (kz.gov.pki.provider.exception), which no registry
 * serves: an error code, a readable message and, for a key store password, the tries left (-1 when
 * not counted).
 */
package kz.gov.pki.provider.exception;

public class ProviderUtilException extends Exception {

    private final ProviderUtilExceptionCode code;
    private final int tryCount;

    public ProviderUtilException(ProviderUtilExceptionCode code, String message) {
        this(code, message, null);
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, String message, Throwable cause) {
        this(code, message, cause, -1);
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, String message, Throwable cause, int tryCount) {
        super(code + ": " + message, cause);
        this.code = code;
        this.tryCount = tryCount;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }

    public int getTryCount() {
        return tryCount;
    }
}
