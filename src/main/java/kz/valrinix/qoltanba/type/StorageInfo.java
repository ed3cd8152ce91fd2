/*
 * Wraps a Kalkan Storage, looked up by name, together with the choices made for it: container,
 * alias, password and loaded KeyStore. Only getContainers does work beyond plain access.
 */
package kz.valrinix.qoltanba.type;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;

import kz.valrinix.qoltanba.BundleLog;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.KeyStoreUtil;

public class StorageInfo {
  private String alias;
  private String container;
  private String password;
  private KeyStore keyStore;
  private Storage storage;
  private List<String> containers;

  public StorageInfo(String storageName) {
    this.storage = Storage.get(storageName);
  }

  public List<String> getContainers() {
    // Slots are loaded lazily, and only for token storages. Any other storage gets back the
    // current field, which is null unless an earlier call created the list. An empty list is
    // reloaded on the next call, while a non-empty one is kept.
    if ((containers == null || containers.isEmpty()) && storage != null && storage.isToken()) {
      if (containers == null) {
        containers = new ArrayList<>();
      }
      try {
        for (String slotName : KeyStoreUtil.loadSlotList(storage)) {
          containers.add(slotName);
        }
      } catch (ProviderUtilException | KalkanException | CardException e) {
        // Failures are logged and not rethrown, so callers get an empty or partly filled list
        // instead of an exception.
        BundleLog.LOG.error(e.getMessage(), e);
      }
    }
    return containers;
  }

  public String getAlias() {
    return alias;
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }

  public Storage getStorage() {
    return storage;
  }

  public void setStorage(Storage storage) {
    this.storage = storage;
  }

  public void setKeyStore(KeyStore keyStore) {
    this.keyStore = keyStore;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public String getContainer() {
    return container;
  }

  public void setContainer(String container) {
    this.container = container;
  }

  public char[] getPassword() {
    // toCharArray returns a new array on each call, so clearing that array leaves the stored
    // password unchanged.
    return password != null ? password.toCharArray() : null;
  }

  public void setPassword(String password) {
    // Surrounding whitespace is removed on entry, so " secret " is stored as "secret".
    this.password = password != null ? password.trim() : null;
  }
}
