package kz.valrinix.qoltanba.exception;

/**
 * Oshibka, soobshenie kotoroi pokazyvaetsya polzovatelu
 */
public class ClientException extends Exception {

    /**
     * Constructor
     */
    public ClientException() {
    }

    /**
     * Constructor
     *
     * @param message soobshenie oshibki
     */
    public ClientException(String message) {
        // getMessage() returns this text, and the storage form shows it in an error alert.
        super(message);
    }
}
