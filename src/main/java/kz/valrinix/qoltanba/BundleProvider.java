/*
 * Picks, among the java.security.Provider services in the OSGi registry, the one whose getName()
 * equals the constant's name, and keeps it for getProvider. discoverProviderService must succeed
 * first; until then getProvider returns null.
 */
package kz.valrinix.qoltanba;

import java.security.Provider;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The JCE provider that the host registers as a java.security.Provider service; each constant is
 * the provider of that name.
 */
public enum BundleProvider {

    KALKAN;

    private Provider provider;

    public void discoverProviderService() throws InvalidSyntaxException {
        BundleContext context = FrameworkUtil.getBundle(BundleProvider.class).getBundleContext();
        // A null filter lists every Provider reference; null services and other names are skipped,
        // and the first match wins.
        for (ServiceReference<Provider> reference : context.getServiceReferences(Provider.class, null)) {
            Provider service = context.getService(reference);
            if (service != null && name().equals(service.getName())) {
                provider = service;
                return;
            }
        }
        // A missing provider fails discovery here instead of leaving a null for later callers.
        throw new IllegalStateException("Provider service " + name() + " not found");
    }

    public Provider getProvider() {
        return provider;
    }
}
