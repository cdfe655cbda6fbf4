/*
 * Holds the per-project state that an XMLBeans build keeps between runs. This covers parsed
 * .xsdconfig configs by file, user .java files, files handled through content adapters, generated
 * files with their crc32 values, generated folders, the last compiled SchemaTypeSystem and the
 * resolved classpath. The builder fills these collections while visiting resource deltas and reads
 * them back when compiling. The getters return the live collections, not copies, so callers change
 * this state directly. Construction scans the generated roots and marks them derived; flush clears
 * the caches between builds and can optionally keep the generated-file records.
 */
package com.bea.workshop.xmlbeans.core.builder.verdep;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.IContentAdapter;
import com.bea.workshop.xmlbeans.core.IXMLBeansUtil;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;
import com.bea.workshop.xmlbeans.core.builder.IXMLBeansState;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.xmlbeans.ResourceLoader;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.impl.schema.BuiltinSchemaTypeSystem;
import org.apache.xmlbeans.impl.schema.PathResourceLoader;
import org.apache.xmlbeans.impl.schema.SchemaTypeLoaderImpl;
import org.apache.xmlbeans.impl.xb.xmlconfig.ConfigDocument;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaModelException;

public final class XMLBeansState implements IXMLBeansState
{
    /**
     * Type system instance from the SchemaCompiler.
     */
    private SchemaTypeSystem fSchemaTypeSystem;

    /**
     * Null until resetClasspath runs; the one-argument getSchemaTypeLoader passes whatever value
     * it last set.
     */
    private File classpath[];
    
    /**
     * Map of parsed .xsdconfig files.
     *     Key: IFile, Value: Config
     */
    private final Map<IFile, ConfigDocument.Config> fileToConfig = new HashMap<>();

	/**
	 * Set of user-defined .java files used during compilation.
	 */
	//TODO Can we just have a single set (per component) for this?
	private final Set<IFile> javaFiles = new HashSet<>();
	
    /**
     * Map of generated files.
     *     Key: IFile, Value: Long (crc32 value)
     */
    private Map<IFile, Long> genFiles = new HashMap<>();
    
    /**
     * Set of all generated folders.
     */
    private final Set<IFolder> folders = new HashSet<>();

    /**
     * Map key=IFile value=IContentAdapter used to manage wsdl's, test files, etc...
     */
    private final Map<IFile, IContentAdapter> fAdaptableMap = new HashMap<>();

    /**
     * Neither flag is touched by flush, so both survive a state flush.
     */
    private boolean hasBeenBuilt = false;
    private boolean fConfigChanged = false;
    
    private final IXMLBeansUtil util;
    
    public XMLBeansState(XMLBeansPrefs prefs, IXMLBeansUtil util)
    {
        // Scanning in the constructor means genFiles and folders already reflect what is on disk
        // before the first build.
        initializeGeneratedFiles(prefs);
        
        this.util = util;
    }

    /**
     * Collects the generated files and folders found under the generated
     * class root and the generated source root. These files are removed
     * when the project is clean built.
     */
    public void initializeGeneratedFiles(XMLBeansPrefs prefs)
    {
        initializeGenFiles(prefs.getContainerForPath(prefs.getGenClassRoot()));
        initializeGenFiles(prefs.getContainerForPath(prefs.getGenRoot()));
    }
    
    public boolean configChanged()
    {
        return fConfigChanged; 
    }
    
    public void setConfigChanged(boolean configChanged)
    {
        this.fConfigChanged = configChanged;
    }
    
    public boolean hasBeenBuilt()
    {
        return hasBeenBuilt;
    }
    
    public void setBuilt()
    {
        hasBeenBuilt = true;
    }
    
    /**
     * Records every derived file under root into genFiles and every derived folder into folders; a
     * root that does not exist is skipped silently.
     */
    private void initializeGenFiles(final IContainer root)
    {
        if (!root.exists())
            return;
        
        try
        {
            // If the root was not derived, everything beneath it is forced to derived and
            // recorded. If it already was, any non-derived resource is skipped with its whole
            // subtree, e.g. a user-made folder inside a derived gen root.
            final boolean setDerived = !root.isDerived();
            
            if (setDerived)
            {
                LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), 
                    "XMLBeans root " + root + " is not derived");
                root.setDerived(true);
            }
            
            root.accept(new IResourceVisitor() {
                public boolean visit(IResource resource) throws CoreException {
                    if (!resource.isDerived())
                    {
                        // Skip non-derived resources unless the root itself
                        // had to be marked derived.

                        if (!setDerived)
                            return false;

                        resource.setDerived(true);
                    }
                    
                    if (resource instanceof IFile)
                    {
                        // Put in an initial value of null because we 
                        // don't need it right now.
                        genFiles.put((IFile) resource, null);
                        // Files have no children, so descent stops here.
                        return false;
                    }
                    else if(resource instanceof IFolder)
                        folders.add((IFolder) resource);
                    
                    // The visitor also sees the root itself, so a root that is a folder is added
                    // to folders as well.
                    return true;
                }
            });
        }
        catch (CoreException ce)
        {
            // A failure mid-walk is logged only; whatever was recorded before it stays in genFiles
            // and folders.
            LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), ce, 
                XMLBeansBuilderPlugin.getResourceString("error-retrieving-gen-files"));
        }
    }

    public synchronized SchemaTypeSystem getSchemaTypeSystem()
    {
        return fSchemaTypeSystem;
    }

    /**
     * The argument is cast without checking, so anything other than a SchemaTypeSystem throws
     * ClassCastException; both accessors synchronize on this instance.
     */
    public synchronized void setSchemaTypeSystem(Object schemaTypeSystem)
    {
        fSchemaTypeSystem = (SchemaTypeSystem) schemaTypeSystem;
    }
    
    public File[] resetClasspath(XMLBeansPrefs prefs) throws JavaModelException 
    {
        // An empty array, never null, is stored when classpath contributions are off.
        if (!prefs.includeClasspathContributions())
            classpath = new File[0];
        else
        {
            classpath = XMLBeansPrefs.getClasspath(prefs);
        }
        
        return classpath;
    }
    
    /**
     * Returns the SchemaTypeLoader for the classpath last set by
     * resetClasspath. If the classpath contributions are not included,
     * the context type loader is returned.
     */
    public SchemaTypeLoader getSchemaTypeLoader(XMLBeansPrefs prefs)
    {
        return getSchemaTypeLoader(prefs, classpath);
    }
    
    /**
     * When contributions are off, the classpath argument is ignored entirely. Otherwise the loader
     * searches the builtin types first, then compiled types found through the classpath resources.
     */
    public static SchemaTypeLoader getSchemaTypeLoader(XMLBeansPrefs prefs, File[] classpath)
    {
        if (!prefs.includeClasspathContributions())
            return XmlBeans.getContextTypeLoader();

        // The builtin schema types are always available.
        SchemaTypeLoader[] loaders = { BuiltinSchemaTypeSystem.get() };

        // Resolves compiled schema types from the classpath.
        ResourceLoader cpResourceLoader = new PathResourceLoader(classpath); 

        return SchemaTypeLoaderImpl.build(loaders, cpResourceLoader, null);
    }

    /**
     * Returns a map from IFile to Config instances of the parsed
     * .xsdconfigs in the current project.
     */
    public Map<IFile, ConfigDocument.Config> getConfigCache()
    {
        return fileToConfig;
    }

    /**
     * Returns the org.apache.xmlbeans.impl.xb.xmlconfig.Config
     * objects from which the developers custom preferences can be determined.
     */
    public Collection<ConfigDocument.Config> getConfigs()
    {
        return fileToConfig.values();
    }
    
    /**
     * Returns the set of IFiles that refer to .java files managed by
     * the current project.
     */
    public Set<IFile> getJavaFileSet()
    {
        return javaFiles;
    }
    
	/**
	 * Converts the IFile references in the set of java files
	 * into File objects, since the SchemaCompiler doesn't
	 * know about Workshop.
	 * 
	 * @return an array of JavaFiles used by the SchemaCompiler.
	 */
	public File[] getJavaFiles()
	{
		// The array is sized from the set; its order follows HashSet iteration and is not
		// specified.
		File javaFiles[] = new File[this.javaFiles.size()];

		Iterator<IFile> iter = this.javaFiles.iterator();
		// The index is advanced inside the loop body, once per file.
		for (int i=0; iter.hasNext();)
			javaFiles[i++] = iter.next().getLocation().toFile();

		return javaFiles;
	}
	
    /**
     * @return a Map of IFiles that refer to non-xmlbeans handleable
     *         files. The name Adaptables is derived from the fact
     *         a ContentAdapter is used to "adapt" the XSD in the
     *         input file into an XSD that can be understood by
     *         XMLBeans.
     */
    public Map<IFile, IContentAdapter> getAdaptablesMap()
    {
        return fAdaptableMap;
    }
    
    public Map<IFile, Long> getGenFiles()
    {
        return genFiles;
    }
    
    /**
     * Replaces the null placeholder stored during the initial scan with the real checksum.
     */
    public void addGenFile(IFile genFile, Long crc32)
    {
        genFiles.put(genFile, crc32);
    }
    
    public void addFolder(IFolder folder)
    {
        this.folders.add(folder);
    }
    
    public Set<IFolder> getFolders()
    {
        return folders;
    }
    
    /**
     * Clears the existing map, so maps previously returned by getGenFiles become empty too.
     */
    public void flushGeneratedFiles()
    {
        genFiles.clear();
    }
    
    protected void createNewGenFiles()
    {
        // Unlike flushGeneratedFiles, this swaps in a new map, leaving any map already handed out
        // intact.
        genFiles = new HashMap<>();
    }
    
    /**
     * Flush all state managed by this instance, including generated files.
     */
    public void flush()
    {
        // Equivalent to flush(true), which also drops generated file records and folders.
        flush(true);
    }
    
    /**
     * Flush all state managed by calling clear() on its current reference objects.
     */
    public void flush(boolean flushGeneratedFiles)
    {
        // Clear cached .xsdconfig's.
		fileToConfig.clear();
		
		// Clear cached .java query work.
        javaFiles.clear();

		// Clear cached AdaptableFile query work.
        fAdaptableMap.clear();
       
		// Clear cached generated file work.
		if (flushGeneratedFiles)
		{
            // With false, generated file records and folders survive, while configs, Java files
            // and adaptables are always cleared; the classpath is never reset here.
            flushGeneratedFiles();
            folders.clear();
		}
        
        // Schema type system should always be constructed anew.
        fSchemaTypeSystem = null;
    }
}
