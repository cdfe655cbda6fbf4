package com.bea.workshop.xmlbeans.core.builder.verdep;

import com.bea.workshop.xmlbeans.core.IContentAdapter;
import com.bea.workshop.xmlbeans.core.IXMLBeansUtil;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;
import com.bea.workshop.xmlbeans.core.builder.XMLBeansBuilder;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.BindingConfig;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.xb.substwsdl.DefinitionsDocument;
import org.apache.xmlbeans.impl.xb.xmlconfig.ConfigDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * What the full and the incremental builder share: parsing the files they visit into
 * fSchemaDocs, and the compile that both end with.
 */
public abstract class XMLBeansProcessor {

    /**
     * The type of the problem markers that a build puts on files.
     */
    public static final String MARKER = XMLBeansBuilderPlugin.PLUGIN_ID + ".problem";

    /**
     * Marker attribute: the problem came from the compile, not from parsing the file.
     */
    private static final String COMPILE_PROBLEM = "compileProblem";

    protected final XMLBeansBuilder fBuilder;

    protected final IXMLBeansUtil util;

    protected IProgressMonitor fMonitor;

    /**
     * The schemas to compile; removed files come first.
     */
    protected final List<XmlObject> fSchemaDocs = new ArrayList<XmlObject>();

    protected boolean successful;

    protected XMLBeansProcessor(XMLBeansBuilder builder, IXMLBeansUtil util) {
        this.fBuilder = builder;
        this.util = util;
    }

    /**
     * Starts a walk over the project or its delta.
     */
    public void begin(String task, IProgressMonitor monitor) {
        fMonitor = monitor != null ? monitor : new NullProgressMonitor();
        fMonitor.subTask(task);
        fSchemaDocs.clear();
        successful = true;
    }

    protected void subTask(String key, IFile file) {
        fMonitor.subTask(XMLBeansBuilderPlugin.getString(key, new Object[]{file.getName()}));
    }

    protected SchemaDocument processXSD(IFile file) {
        return (SchemaDocument) parse(file, SchemaDocument.type, new XmlOptions());
    }

    /**
     * Adds the schemas inside the WSDL's types to fSchemaDocs.
     */
    protected boolean processWSDL(IFile file) {
        XmlOptions options = new XmlOptions().setLoadSubstituteNamespaces(Collections.singletonMap(
            "http://schemas.xmlsoap.org/wsdl/", "http://www.apache.org/internal/xmlbeans/wsdlsubst"));
        DefinitionsDocument wsdl = (DefinitionsDocument) parse(file, DefinitionsDocument.type, options);
        if (wsdl == null) {
            return false;
        }
        for (XmlObject types : wsdl.getDefinitions().getTypesArray()) {
            Collections.addAll(fSchemaDocs,
                types.selectPath("declare namespace xs='http://www.w3.org/2001/XMLSchema' xs:schema"));
        }
        return true;
    }

    protected ConfigDocument processXsdConfig(IFile file) {
        return (ConfigDocument) parse(file, ConfigDocument.type, new XmlOptions());
    }

    protected SchemaDocument processAdaptableFile(IFile file, IContentAdapter adapter) {
        try {
            file.deleteMarkers(MARKER, false, IResource.DEPTH_ZERO);
            SchemaDocument schemaDoc = adapter.getSchemaDocument(file);
            schemaDoc.documentProperties().setSourceName(XMLBeansBuilderPlugin.sourceNameFromFile(file));
            ((XMLBeansState) fBuilder.getState()).getAdaptablesMap().put(file, adapter);
            return schemaDoc;
        }
        catch (CoreException e) {
            mark(file, e.getMessage(), -1, false);
            return null;
        }
    }

    /**
     * @return The file as a document of the type, with the file's source name; null, and a
     *         marker with XMLBeans' message on the file, when it does not parse.
     */
    private XmlObject parse(IFile file, SchemaType type, XmlOptions options) {
        try {
            file.deleteMarkers(MARKER, false, IResource.DEPTH_ZERO);
            options.setLoadLineNumbers().setDocumentSourceName(XMLBeansBuilderPlugin.sourceNameFromFile(file));
            return XmlBeans.getContextTypeLoader().parse(file.getLocation().toFile(), type, options);
        }
        catch (XmlException e) {
            mark(file, e.getError().getMessage(), e.getError().getLine(), false);
        }
        catch (Exception e) {
            mark(file, e.getMessage(), -1, false);
        }
        return null;
    }

    private static void mark(IResource resource, String message, int line, boolean compileProblem) {
        try {
            IMarker marker = resource.createMarker(MARKER);
            marker.setAttribute(IMarker.MESSAGE, message);
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(COMPILE_PROBLEM, compileProblem);
            if (line > 0) {
                marker.setAttribute(IMarker.LINE_NUMBER, line);
            }
        }
        catch (CoreException e) {
            // the resource is gone: nothing to show the problem on
        }
    }

    /**
     * Decides whether the compile runs.
     */
    protected abstract boolean needToExecute(XmlObject[] schemaDocs, ConfigDocument.Config[] configs,
        File[] javaFiles) throws CoreException;

    /**
     * Compiles fSchemaDocs, incrementally when the state holds an earlier type system, into the
     * generated roots. Output that no longer exists afterwards is deleted; a problem is shown on
     * its file.
     */
    public void compile() throws CoreException {
        XMLBeansState state = (XMLBeansState) fBuilder.getState();
        XMLBeansPrefs prefs = fBuilder.getPrefs();
        IProject project = fBuilder.getProject();

        XmlObject[] schemaDocs = fSchemaDocs.toArray(new XmlObject[0]);
        ConfigDocument.Config[] configs = state.getConfigs().toArray(new ConfigDocument.Config[0]);
        File[] javaFiles = state.getJavaFiles();
        File[] classpath = state.resetClasspath(prefs);
        if (!needToExecute(schemaDocs, configs, javaFiles)) {
            return;
        }

        Map<IFile, Long> priorGenFiles = state.getGenFiles();
        state.createNewGenFiles();
        XMLBeansFiler filer = (XMLBeansFiler) fBuilder.getFiler();
        IStatus status = filer.initializeForBuild(fMonitor, priorGenFiles);
        if (!status.isOK()) {
            state.getGenFiles().putAll(priorGenFiles);
            throw new CoreException(status);
        }

        for (IMarker marker : project.findMarkers(MARKER, false, IResource.DEPTH_INFINITE)) {
            if (marker.getAttribute(COMPILE_PROBLEM, false)) {
                marker.delete();
            }
        }
        List<XmlError> errors = new ArrayList<XmlError>();
        SchemaTypeSystem sts = null;
        try {
            BindingConfig config = BindingConfigUtil.createBindingConfig(project, configs, javaFiles, classpath);
            // A name of its own for the project's type system keeps unchanged output the same.
            sts = XmlBeans.compileXmlBeans("s" + Integer.toHexString(project.getName().hashCode()),
                state.getSchemaTypeSystem(), schemaDocs, config, state.getSchemaTypeLoader(prefs), filer,
                new XmlOptions().setErrorListener(errors));
        }
        catch (XmlException e) {
            if (errors.isEmpty()) {
                errors.add(e.getError());
            }
        }
        finally {
            if (sts == null) {
                state.getGenFiles().putAll(priorGenFiles);
            }
        }
        for (XmlError error : errors) {
            if (error.getSeverity() == XmlError.SEVERITY_ERROR) {
                mark(fileOf(project, error.getSourceName()), error.getMessage(), error.getLine(), true);
            }
        }
        if (sts == null) {
            successful = false;
            return;
        }

        for (IPath root : new IPath[]{prefs.getGenRoot(), prefs.getGenClassRoot()}) {
            prefs.getContainerForPath(root).refreshLocal(IResource.DEPTH_INFINITE, null);
        }
        // Schemas that define nothing, as when every schema was removed, leave no output.
        if (sts.globalTypes().length + sts.documentTypes().length + sts.attributeTypes().length == 0) {
            state.getGenFiles().putAll(priorGenFiles);
            fBuilder.getCleaner().clean(null);
            return;
        }
        state.setSchemaTypeSystem(sts);
        for (IFile file : priorGenFiles.keySet()) {
            if (!state.getGenFiles().containsKey(file) && file.exists()) {
                file.delete(true, null);
            }
        }
        for (IFile file : state.getGenFiles().keySet()) {
            if (file.exists() && !file.isDerived()) {
                file.setDerived(true, null);
            }
        }
        for (IFolder folder : state.getFolders()) {
            if (folder.exists() && !folder.isDerived()) {
                folder.setDerived(true, null);
            }
        }
    }

    /**
     * @return The project's file whose source name XMLBeans reports, else the project.
     */
    private static IResource fileOf(IProject project, String sourceName) {
        try {
            for (IFile file : project.getWorkspace().getRoot().findFilesForLocationURI(new URI(sourceName))) {
                return file;
            }
        }
        catch (Exception e) {
            // no source name, or not a URI
        }
        return project;
    }
}
