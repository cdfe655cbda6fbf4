/*
 * Walks the project's resources during a full XMLBeans build. It descends into containers and
 * sends each file to a handler by its extension, but only files on the source path that lie
 * outside the generated source and class roots. XSD, WSDL and adapter-handled files produce
 * SchemaDocuments, which are collected in fSchemaDocs. xsdconfig files go into the state's config
 * cache, and java files go into the state's java file set. A failure sets successful to false
 * without stopping the walk. needToExecute then decides whether compilation runs, cleaning up
 * earlier output when there is no schema.
 */
package com.bea.workshop.xmlbeans.core.builder.verdep;

import com.bea.workshop.common.builder.core.IFullBuilder;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.IContentAdapter;
import com.bea.workshop.xmlbeans.core.IXMLBeansUtil;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;
import com.bea.workshop.xmlbeans.core.builder.ContentAdapterRegistry;
import com.bea.workshop.xmlbeans.core.builder.XMLBeansBuilder;

import java.io.File;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.xb.xmlconfig.ConfigDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Full build code for {@link XMLBeansBuilder}.
 * 
 */
public final class XMLBeansFullBuilder
    extends XMLBeansProcessor 
    implements IFullBuilder {

    /**
     * Constructor XMLBeansFullBuilder
     * 
     * @param builder The builder that we work for.
     * 
     * @param util Our utility.
     */
    public XMLBeansFullBuilder(XMLBeansBuilder builder, IXMLBeansUtil util) {
        super(builder, util);
    }

    /**
     * @see com.bea.workshop.common.builder.core.IFullBuilder#getBeginResource()
     */
    public String getBeginResource() {
        return XMLBeansBuilderPlugin.getResourceString("full-build");
    }

    /**
     * @see com.bea.workshop.common.builder.core.IFullBuilder#visit(org.eclipse.core.resources.IResource)
     */
    public boolean visit(IResource resource)
        throws CoreException {

        // Gives the builder a chance to stop on cancellation before each resource is handled.
        fBuilder.checkCancel(fMonitor, true);

        XMLBeansPrefs xbeansPrefs = fBuilder.getPrefs();
        XMLBeansState xbeansState = (XMLBeansState) fBuilder.getState();

        IPath fullPath = resource.getFullPath();

        if (resource instanceof IContainer) {

            // Returning true makes the visitor descend into folders and projects, so only files
            // reach the extension checks below.
            return true;
        }
        else if (xbeansPrefs.isOnSourcePath(resource)
            && !xbeansPrefs.getGenClassRoot().isPrefixOf(fullPath)
            && !xbeansPrefs.getGenRoot().isPrefixOf(fullPath)) {

            // Reaching this point means the resource is on the source path and outside both
            // generated roots, so generated output is never fed back in as input. The cast assumes
            // every non-container here is a file.
            IFile file = (IFile) resource;
            String extension = file.getFileExtension();

            // If no extension then we must ignore the file.
            if (extension == null) {
                // A file such as one named Makefile has no extension and cannot be routed to any
                // handler.
                return false;
            }

            // Extensions are compared case-insensitively, so Foo.XSD is handled the same as
            // foo.xsd.
            if (extension.equalsIgnoreCase("xsd")) {

                subTask("processing-xsd", file);
                SchemaDocument schemaDoc = processXSD(file);
                if (schemaDoc != null) {
                    fSchemaDocs.add(schemaDoc);
                }
                else {
                    LoggingService.logDebug(
                        XMLBeansBuilderPlugin.getDefault(), "Failed to create a SchemaDocument for " + file.getName());
                    
                    // The failure is recorded but the walk continues, so one bad schema does not
                    // hide errors in the other files.
                    successful = false;
                }

                return false;
            }
            else if (extension.equalsIgnoreCase("wsdl")) {

                subTask("processing-wsdl", file);

                if (!processWSDL(file)) {
                    LoggingService.logDebug(
                        XMLBeansBuilderPlugin.getDefault(), "Failed to parse WSDL " + file.getName());

                    successful = false;
                }

                return false;
            }
            else if (extension.equalsIgnoreCase("xsdconfig")) {

                subTask("processing-xsdconfig", file);

                ConfigDocument configDoc = processXsdConfig(file);
                if (configDoc != null) {
                    // Only the Config element is stored, keyed by the xsdconfig file it came from.
                    xbeansState.getConfigCache().put(file, configDoc.getConfig());
                }
                else {
                    successful = false;
                }

                return false;
            }
            else if (extension.equalsIgnoreCase("java")) {

                // Java files are not parsed here. They are only recorded in the state for later
                // use.
                xbeansState.getJavaFileSet().add(file);
                return false;
            }
            else {

                ContentAdapterRegistry registry = XMLBeansBuilder.getContentAdapterRegistry();

                // An extension with no registered adapter is skipped silently and does not affect
                // successful.
                IContentAdapter adapter = registry.getAdapterForFileExtension(extension);
                if (adapter != null) {

                    subTask("processing-adapter", file);

                    SchemaDocument schemaDoc = processAdaptableFile(file, adapter);
                    if (schemaDoc != null) {

                        fSchemaDocs.add(schemaDoc);
                    }
                    else {

                        successful = false;
                        LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Failed to create a SchemaDocument for " + file.getName());
                    }
                }

                // Unlike the other file branches this returns true, but a file has no members, so
                // the value does not change the traversal.
                return true;
            }
        }
        else {

            return false;
        }
    }

    /**
     * Decides whether the schemas need to be compiled: only when there are schema
     * documents. If there are none but files were generated before, the generated
     * files are cleaned up.
     * 
     * @param schemaDocs The SchemaDocuments.
     * 
     * @param configs The configurations.
     * 
     * @param javaFiles Any other java files.
     * 
     * @return True if there are schema documents to process.
     */
    @Override
    protected boolean needToExecute(XmlObject[] schemaDocs, ConfigDocument.Config[] configs, File[] javaFiles) throws CoreException {
        // Only schema documents trigger compilation. For example, 0 schemas with 2 xsdconfig files
        // and some java files still yields false.
        boolean needToExecute = schemaDocs.length > 0;
        // Cleaning runs only when the state still tracks generated files, so a project that never
        // generated anything skips it.
        if (!needToExecute && ((XMLBeansState) fBuilder.getState()).getGenFiles().size() > 0) {
            LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Executing clean during full build");
            // Nothing will be generated in this build, so remove the files generated by earlier builds.
            fBuilder.getCleaner().clean(null);
        }
        return needToExecute;
    }
}
