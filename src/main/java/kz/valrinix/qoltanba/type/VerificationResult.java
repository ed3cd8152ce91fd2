package kz.valrinix.qoltanba.type;

/**
 * The outcome of one check (certificate, timestamp or signature) and, when it failed, why.
 */
public class VerificationResult {

    private final boolean valid;
    private final String message;

    public VerificationResult(boolean valid) {
        this(valid, null);
    }

    public VerificationResult(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
