package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.IContentAdapter;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The content adapters that plug-ins contribute through the extension point
 * com.bea.workshop.xmlbeans.core.contentAdapters, one for each file extension.
 */
public class ContentAdapterRegistry {

    public static final String EXTENSION_POINT = XMLBeansBuilderPlugin.PLUGIN_ID + ".contentAdapters";

    /**
     * Key: file extension in lower case, Value: its adapter.
     */
    private final Map<String, IContentAdapter> fAdapters = new HashMap<String, IContentAdapter>();

    public ContentAdapterRegistry() {
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
            try {
                fAdapters.put(element.getAttribute("fileExtension").toLowerCase(),
                    (IContentAdapter) element.createExecutableExtension("class"));
            }
            catch (CoreException e) {
                LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), e, e.getMessage());
            }
        }
    }

    /**
     * @return The adapter for the extension, null when none is contributed.
     */
    public IContentAdapter getAdapterForFileExtension(String extension) {
        return fAdapters.get(extension.toLowerCase());
    }
}
