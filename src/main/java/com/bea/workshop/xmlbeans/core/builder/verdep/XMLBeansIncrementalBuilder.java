/*
 * Drives an incremental XMLBeans build from an Eclipse resource delta. visit is called for each
 * added, changed or removed resource. It skips anything off the source path or under the generated
 * roots, then sorts files by extension. Schemas, WSDLs and adaptable files are turned into
 * SchemaDocuments queued in fSchemaDocs, and removals are queued as empty schemas at the front.
 * .xsdconfig and .java changes update the shared XMLBeansState. needToExecute later reads the
 * state's config-changed flag to choose between a clean full rebuild and compiling the queued
 * documents. The inner checker applies the same filters but only records whether anything relevant
 * changed, so hasRelevantChanges can decide whether a build is worth starting.
 */
package com.bea.workshop.xmlbeans.core.builder.verdep;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.IContentAdapter;
import com.bea.workshop.xmlbeans.core.IXMLBeansUtil;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;
import com.bea.workshop.xmlbeans.core.builder.ContentAdapterRegistry;
import com.bea.workshop.xmlbeans.core.builder.IXMLBeansIncrementalBuilder;
import com.bea.workshop.xmlbeans.core.builder.XMLBeansBuilder;

import java.io.File;
import java.util.List;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.xb.xmlconfig.ConfigDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public final class XMLBeansIncrementalBuilder extends XMLBeansProcessor 
        implements IXMLBeansIncrementalBuilder
{
    /**
     * One checker instance is reused for every delta; hasRelevantChanges resets it before each
     * walk so an earlier result cannot leak into the next.
     */
    private final ResourceDeltaChecker deltaChecker;
    
    public XMLBeansIncrementalBuilder(XMLBeansBuilder builder, IXMLBeansUtil util) {
        super(builder, util);
        
        // The checker keeps the prefs captured here, while visit re-reads fBuilder.getPrefs() on
        // every call.
        deltaChecker = new ResourceDeltaChecker(builder.getPrefs());
    }

    public String getBeginResource() {
        return XMLBeansBuilderPlugin.getResourceString("incremental-build");
    }
    
    public boolean visit(IResourceDelta delta) throws CoreException {
        // Cancellation is checked on every delta node, before any filtering, so a cancel request
        // stops a long walk at the next resource.
        fBuilder.checkCancel(fMonitor, true);
        
        int kind = delta.getKind();
        
        // Phantom and other delta kinds are pruned; returning false also stops the visitor from
        // descending into their children.
        if (kind != IResourceDelta.ADDED && kind != IResourceDelta.CHANGED
                && kind != IResourceDelta.REMOVED)
            return false;
        
        IResource resource = delta.getResource();
        
        XMLBeansPrefs xbeansPrefs = fBuilder.getPrefs();
        XMLBeansState xbeansState = (XMLBeansState) fBuilder.getState();
        IPath fullPath = resource.getFullPath();
        
        // Always descend into directories.
        if (resource instanceof IContainer)
            return true;          
        
        // If the resource is not on the source path or lies in the generated
        // directories, then do not create a schema doc for it.
        if (!xbeansPrefs.isOnSourcePath(resource) ||
                xbeansPrefs.getGenClassRoot().isPrefixOf(fullPath) ||
                xbeansPrefs.getGenRoot().isPrefixOf(fullPath))
            return false;
                          
        // Containers have already returned above, so whatever reaches here is handled as a file.
        IFile file = (IFile) resource;
        String extension = file.getFileExtension();

        if (extension == null)
        {
            // For now if there is no file extension it's a file that's not
            // considered to be relevant to XMLBeans
            return false;
        }
        else if (extension.equalsIgnoreCase("xsd"))
        {
            // A removed schema is not parsed; handleRemovedDoc queues an empty schema carrying the
            // file's source name in its place.
            if (kind == IResourceDelta.REMOVED)
                handleRemovedDoc(file, "processing-deleted-xsd");
            else
            {
                subTask("processing-new-modified-xsd", file);

                // A null result marks the whole build unsuccessful, but the walk continues so the
                // other changed files are still processed.
                SchemaDocument schemaDoc = processXSD(file);
                
                if (schemaDoc != null)
                    fSchemaDocs.add(schemaDoc);
                else
                {
                    LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(),
                        "Failed to create a SchemaDocument for " + file.getName());
                    
                    // successful is only ever set to false here, so one failing file keeps the
                    // build marked failed even if later files succeed.
                    successful = false;
                }
            }

            return false;
        }
        else if (extension.equalsIgnoreCase("wsdl"))
        {
            if (kind == IResourceDelta.REMOVED)
                handleRemovedDoc(file, "processing-deleted-wsdl");
            else
            {
                subTask("processing-new-modified-wsdl", file);

                // processWSDL adds the WSDL's schemas to fSchemaDocs itself; only its outcome is
                // checked here.
                if (!processWSDL(file))
                {
                    LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(),
                        "Failed to create a SchemaDocument for " + file.getName());
                    
                    successful = false;
                }
            }

            return false;
        }
        else if (extension.equalsIgnoreCase("xsdconfig"))
        {
            if (kind == IResourceDelta.REMOVED)
            {
                subTask("processing-deleted-xsdconfig", file);              
                // Dropping the cached config and raising the flag means needToExecute will later
                // clean and run a full build instead of an incremental compile.
                xbeansState.getConfigCache().remove(file);
                
                // TODO attempt incremental build
               xbeansState.setConfigChanged(true);
            }
            else
            {
                subTask("processing-new-modified-xsdconfig", file);
    
                ConfigDocument configDoc = processXsdConfig(file);
        
                if (configDoc != null)
                {
                    // The cache is keyed by file, so a modified .xsdconfig replaces its earlier
                    // Config rather than adding a second one.
                    xbeansState.getConfigCache().put(file, configDoc.getConfig());

                    xbeansState.setConfigChanged(true);
                }
                else
                    successful = false;
            }
            
            return false;
        }
        else if (extension.equalsIgnoreCase("java"))
        {
            // Set semantics make a repeated add of the same file harmless; no schema work is done
            // for Java sources here.
            if (kind == IResourceDelta.REMOVED)
                xbeansState.getJavaFileSet().remove(file);
            else
                xbeansState.getJavaFileSet().add(file);
            
            return false;
        }
        else 
        {
            ContentAdapterRegistry registry = 
                    XMLBeansBuilder.getContentAdapterRegistry();
            
            // TODO now that it should be extendable remove this check and have
            // the extension point registry determine for me
            
            IContentAdapter adapter = 
                    registry.getAdapterForFileExtension(extension);
            
            // A null adapter means the extension is not handled by any registered content adapter,
            // and the file is ignored.
            if (adapter != null)
            {
                if (kind == IResourceDelta.REMOVED)
                {
                    handleRemovedDoc(file, 
                        "processing-deleted-adaptable-file");
                    // Besides queuing the empty schema, the removed file's adapter mapping is
                    // dropped.
                    xbeansState.getAdaptablesMap().remove(file); // TODO useless?
                }
                else
                {
                    subTask("processing-new-modified-adaptable-file", file);

                    SchemaDocument schemaDoc = processAdaptableFile(file, adapter);

                    if (schemaDoc != null)
                        fSchemaDocs.add(schemaDoc);
                    else
                    {
                        LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(),
                            "Failed to create a SchemaDocument for " + file.getName());
                        
                        successful = false;
                    }
                }
            }
            
            // Unlike the other branches, this one returns true.
            return true;
        }
    }

    /**
     * Resetting first matters because the checker only ever sets its flag to true; accept then
     * walks the whole delta tree with it.
     */
    public boolean hasRelevantChanges(IResourceDelta delta) throws CoreException {
        deltaChecker.resetRelevantChanges();
        delta.accept(deltaChecker);
        return deltaChecker.hasRelevantChanges();
    }
    
    /**
     * Builds a progress and debug message from the given resource key and the file name, then
     * queues a removal marker for the file.
     */
    private void handleRemovedDoc(IFile file, String resourceName)
    {
        String msg = XMLBeansBuilderPlugin.getString(resourceName, new Object[]{file.getName()});
        fMonitor.subTask(msg);
        LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), msg);
                       
        SchemaDocument schemaDoc = SchemaDocument.Factory.newInstance();
        schemaDoc.addNewSchema();
        
        // Signal that the file was removed by specifying an empty Schema tag.
        
        String sourceName = XMLBeansBuilderPlugin.sourceNameFromFile(file);
        LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), 
        	"Deleting source name: " + sourceName);
        // Tagging the empty schema with the file's source name is what ties the removal signal to
        // that particular file.
        schemaDoc.documentProperties().setSourceName(sourceName);
		
		// Put removed schema docs at the front of the schema docs to be
		// processed, ahead of the added and modified ones.
		fSchemaDocs.add(0, schemaDoc);
    }    
    
    /**
     * Runs only if there is at least one schema document to compile. A
     * changed .xsdconfig instead triggers a clean and a full rebuild.
     */
    @Override
    protected boolean needToExecute(XmlObject schemaDocs[], ConfigDocument.Config configs[], File javaFiles[]) throws CoreException
    {
        // The configs and javaFiles arguments are not consulted; the decision rests only on the
        // config flag and the number of schema documents.
        boolean needToExecute;        
        XMLBeansState xbeansState = (XMLBeansState) fBuilder.getState();
 
        // The flag is cleared before the clean and full build, so any later call, including one
        // made while the full build runs, takes the normal branch instead of cleaning again.
        if (xbeansState.configChanged())
        {
            // Code-gen must be rebuilt.
            xbeansState.setConfigChanged(false);
            fBuilder.getCleaner().clean(null);
            fBuilder.fullBuild(null);
            // The full build has already done the work, so the incremental compile is skipped;
            // e.g. a changed .xsdconfig plus three queued schemas still returns false.
            needToExecute = false;
        }
        else
            needToExecute = schemaDocs.length > 0;
        
        return needToExecute;
    }
    
    
    /**
     * Mirrors the filtering in the outer visit but parses nothing and touches no build state; it
     * only raises hasRelevantChanges. Finding a relevant node prunes that branch, but sibling
     * branches are still walked.
     */
    private class ResourceDeltaChecker implements IResourceDeltaVisitor
    {
        private boolean hasRelevantChanges = false;
        private final XMLBeansPrefs xbeansPrefs;
        
        ResourceDeltaChecker(XMLBeansPrefs prefs)
        {
            this.xbeansPrefs = prefs;
        }
        
        public void resetRelevantChanges()
        {
            hasRelevantChanges = false;
        }
        
        public boolean hasRelevantChanges()
        {
            return hasRelevantChanges;
        }
        
        public boolean visit(IResourceDelta delta) throws CoreException {
            int kind = delta.getKind();
            
            if (kind != IResourceDelta.ADDED && kind != IResourceDelta.CHANGED
                    && kind != IResourceDelta.REMOVED)
                return false;
            
            IResource resource = delta.getResource();
            IPath fullPath = resource.getFullPath();
            
            // If the resource is a directory, determine if it is on the source
            // path. If it is, there must have been a change, else how 
            // would we be visiting it (assuming that empty leaf directories
            // are never added to the delta tree)
            if (resource instanceof IContainer)
            {
                // Any change under such a folder counts, even one to a file XMLBeans would ignore,
                // such as a plain text file inside a source folder.
                if (xbeansPrefs.isOnSourcePath(resource))
                {
                    hasRelevantChanges = true;
                    return false;
                }
                else
                    return true;
            }             
            
            // If the resource is not on the source path or lies in the
            // generated directories, then ignore it.
            if (!xbeansPrefs.isOnSourcePath(resource) ||
                    xbeansPrefs.getGenClassRoot().isPrefixOf(fullPath) ||
                    xbeansPrefs.getGenRoot().isPrefixOf(fullPath))
                return false;
                          
            IFile file = (IFile) resource;
            String extension = file.getFileExtension();

            // A .java file has no branch of its own here; it falls through to the adapter lookup
            // below.
            if (extension == null)
                return false;
            else if (extension.equalsIgnoreCase("xsd"))
            {
                hasRelevantChanges = true;
                return false;
            }
            else if (extension.equalsIgnoreCase("wsdl"))
            {
                hasRelevantChanges = true;
                return false;
            }
            else if (extension.equalsIgnoreCase("xsdconfig"))
            {
                hasRelevantChanges = true;
                return false;
            }
            else 
            {
                ContentAdapterRegistry registry = 
                        XMLBeansBuilder.getContentAdapterRegistry();
                
                // TODO now that it should be extendable remove this check and have
                // the extension point registry determine for me
                
                IContentAdapter adapter = 
                        registry.getAdapterForFileExtension(extension);
                
                if (adapter != null)
                {
                    hasRelevantChanges = true;
                    return false;
                }
                
                return true;
            }
        }
        
    }
}
