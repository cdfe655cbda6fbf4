package com.bea.workshop.xmlbeans.core;

import org.eclipse.core.resources.IProject;

public final class XMLBeansFacet {

    private XMLBeansFacet() {
    }

    /**
     * @return The id of the bundle whose Bundle-ClassPath holds the XMLBeans jars for the project:
     *         this plug-in carries them.
     */
    public static String getLibraryBundleID(IProject project) {
        return XMLBeansBuilderPlugin.PLUGIN_ID;
    }
}
