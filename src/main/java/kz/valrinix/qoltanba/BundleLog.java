/*
 * Sends log entries to the framework's LogService once discoverLogService has found one, and
 * prints them to System.err otherwise. The single constant holds the found service, so discovery
 * must run before entries reach the host's log.
 */
package kz.valrinix.qoltanba;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Logs through the host's LogService; until one is found, or when there is none, to System.err.
 */
public enum BundleLog {

    LOG;

    private LogService logService;

    /**
     * Uses this bundle's own context; when no LogService is registered the field keeps its old
     * value.
     */
    public void discoverLogService() {
        BundleContext context = FrameworkUtil.getBundle(BundleLog.class).getBundleContext();
        ServiceReference<LogService> reference = context.getServiceReference(LogService.class);
        if (reference != null) {
            logService = context.getService(reference);
        }
    }

    public void log(int level, String message, Throwable throwable) {
        if (logService != null) {
            logService.log(level, message, throwable);
        } else {
            // The level prints as its number, so an error shows as "[Qoltanba] 1 message",
            // LOG_ERROR being 1.
            System.err.println("[Qoltanba] " + level + " " + message);
            if (throwable != null) {
                throwable.printStackTrace();
            }
        }
    }

    public void error(String message, Throwable throwable) {
        log(LogService.LOG_ERROR, message, throwable);
    }
}
