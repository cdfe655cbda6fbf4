package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes to a plug-in's Eclipse log.
 */
public final class LoggingService {

    private LoggingService() {
    }

    /**
     * Logs the message only while the plug-in is debugging.
     */
    public static void logDebug(Plugin plugin, String message) {
        if (plugin.isDebugging()) {
            plugin.getLog().log(new Status(IStatus.INFO, plugin.getBundle().getSymbolicName(), message));
        }
    }

    public static void logException(Plugin plugin, Throwable t, String message) {
        plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), message, t));
    }
}
