package com.bea.workshop.xmlbeans.core;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the bundle com.bea.workshop.xmlbeans.core.
 */
public class XMLBeansBuilderPlugin extends Plugin {

    public static final String PLUGIN_ID = "com.bea.workshop.xmlbeans.core";

    private static final ResourceBundle RESOURCES =
        ResourceBundle.getBundle("com.bea.workshop.xmlbeans.core.XMLBeansBuilderPluginResources");

    private static XMLBeansBuilderPlugin plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static XMLBeansBuilderPlugin getDefault() {
        return plugin;
    }

    /**
     * @return The message under the key, or the key itself when the resources lack it.
     */
    public static String getResourceString(String key) {
        try {
            return RESOURCES.getString(key);
        }
        catch (MissingResourceException e) {
            return key;
        }
    }

    public static String getString(String key, Object[] args) {
        return MessageFormat.format(getResourceString(key), args);
    }

    /**
     * @return The source name that XMLBeans records for the file's schemas: its location URI, the
     *         same on every build, and the base against which its relative imports resolve.
     */
    public static String sourceNameFromFile(IFile file) {
        return file.getLocationURI().toString();
    }
}
