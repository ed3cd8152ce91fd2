/*
 * Stand-in for the KALKAN provider's key storage kinds (kz.gov.pki.kalkan.Storage), which no
 * registry serves. PKCS12 is a file; KAZTOKEN is the stand-in token device (KeyStoreUtil).
 */
package kz.gov.pki.kalkan;

public enum Storage {
    PKCS12(false),
    KAZTOKEN(true);

    private final boolean token;

    Storage(boolean token) {
        this.token = token;
    }

    /** The storage with that name, ignoring case, or null when there is none. */
    public static Storage get(String name) {
        for (Storage storage : values()) {
            if (storage.name().equalsIgnoreCase(name)) {
                return storage;
            }
        }
        return null;
    }

    public boolean isToken() {
        return token;
    }
}
