/*
 * Stand-in for the KALKAN provider's exception (kz.gov.pki.kalkan.exception.KalkanException),
 * which no registry serves: an OCSP error code with named values.
 */
package kz.gov.pki.kalkan.exception;

import java.util.HashMap;
import java.util.Map;

public class KalkanException extends Exception {

    private final OCSPCode errorCode;
    private final Map<String, Object> values = new HashMap<>();

    public KalkanException(OCSPCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public KalkanException(Throwable cause, OCSPCode errorCode) {
        super(errorCode.name(), cause);
        this.errorCode = errorCode;
    }

    public KalkanException set(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public OCSPCode getErrorCode() {
        return errorCode;
    }
}
