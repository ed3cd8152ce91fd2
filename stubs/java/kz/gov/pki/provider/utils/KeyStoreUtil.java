/*
 * Stand-in for the utility library's key store helpers (kz.gov.pki.provider.utils.KeyStoreUtil),
 * which no registry serves. A PKCS12 storage is a file loaded with the given provider.
 * It is also the stand-in for the token device: a token storage's slots are the .p12 files of the
 * folder named by the system property knca.token.dir, the PIN is the file's password, and after
 * 3 wrong PINs in a row the slot is blocked until the JVM restarts.
 */
package kz.gov.pki.provider.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KeyStoreEntry;

public class KeyStoreUtil {

    private static final int PIN_TRIES = 3;
    /** Tries left per token slot file (absolute path); absent means all. */
    private static final Map<String, Integer> TRIES_LEFT = new HashMap<>();

    /** The token's slot names (its .p12 file names); empty when there is no token folder. */
    public static List<String> loadSlotList(Storage storage) throws ProviderUtilException, KalkanException, CardException {
        List<String> slots = new ArrayList<>();
        String dir = System.getProperty("knca.token.dir");
        File[] files = dir == null ? null : new File(dir).listFiles((d, n) -> n.endsWith(".p12"));
        if (storage.isToken() && files != null) {
            for (File f : files) {
                slots.add(f.getName());
            }
            Collections.sort(slots);
        }
        return slots;
    }

    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider)
            throws ProviderUtilException {
        if (!storage.isToken()) {
            return load(new File(container), password, provider, -1);
        }
        try {
            if (!loadSlotList(storage).contains(container)) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR, "no token slot " + container);
            }
        } catch (KalkanException | CardException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR, e.getMessage(), e);
        }
        String slot = new File(System.getProperty("knca.token.dir"), container).getAbsolutePath();
        synchronized (TRIES_LEFT) {
            int left = TRIES_LEFT.getOrDefault(slot, PIN_TRIES);
            if (left <= 0) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD, "the PIN is blocked");
            }
            try {
                KeyStore keyStore = load(new File(slot), password, provider, left - 1);
                TRIES_LEFT.remove(slot);
                return keyStore;
            } catch (ProviderUtilException e) {
                if (e.getCode() == ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD) {
                    TRIES_LEFT.put(slot, left - 1);
                    if (left - 1 <= 0) {
                        throw new ProviderUtilException(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD, "the PIN is blocked", e);
                    }
                }
                throw e;
            }
        }
    }

    /** The key entries whose certificate is of the given type, keyed by alias. */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container, KNCACertificateType type,
            char[] password, Provider provider) throws ProviderUtilException {
        KeyStore keyStore = getKeyStore(storage, container, password, provider);
        Map<String, KeyStoreEntry> entries = new LinkedHashMap<>();
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate cert = keyStore.getCertificate(alias);
                if (keyStore.isKeyEntry(alias) && cert instanceof X509Certificate
                        && X509Util.getKNCACertificateType((X509Certificate) cert).contains(type)) {
                    entries.put(alias, new KeyStoreEntry((X509Certificate) cert));
                }
            }
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR, e.getMessage(), e);
        }
        return entries;
    }

    public static SigningEntity getSigningEntity(KeyStore keyStore, String alias, char[] password) throws ProviderUtilException {
        try {
            Key key = keyStore.getKey(alias, password);
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (!(key instanceof PrivateKey) || chain == null) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.KEY_NOT_FOUND, "no private key " + alias);
            }
            return new SigningEntity((PrivateKey) key, Arrays.copyOf(chain, chain.length, X509Certificate[].class));
        } catch (ProviderUtilException e) {
            throw e;
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEY_NOT_FOUND, e.getMessage(), e);
        }
    }

    private static KeyStore load(File file, char[] password, Provider provider, int triesLeft) throws ProviderUtilException {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12", provider);
            keyStore.load(in, password);
            return keyStore;
        } catch (Exception e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD,
                        "wrong password" + (triesLeft >= 0 ? ", tries left: " + triesLeft : ""), e, triesLeft);
            }
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOAD_ERROR,
                    "cannot open " + file.getName() + ": " + e.getMessage(), e);
        }
    }
}
