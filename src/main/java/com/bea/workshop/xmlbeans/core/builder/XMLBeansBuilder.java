/*
 * Compiles a project's schemas with XMLBeans, choosing for each build between a pass over the
 * resource delta and a walk of the whole project. Both walkers are also XMLBeansProcessors: begin
 * resets them, the visit collects schemas, and compile runs XMLBeans. The prefs, state, walkers
 * and filer are made once for each builder instance and shared, and the processors reach them
 * through its getters. clean removes the generated output that the state records.
 */
package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.builder.core.IFullBuilder;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;
import com.bea.workshop.xmlbeans.core.builder.verdep.XMLBeansProcessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * The project builder that compiles a Java project's schemas with XMLBeans.
 */
public class XMLBeansBuilder extends IncrementalProjectBuilder {

    /**
     * Shared by every builder instance and made on first request under the class lock, so the
     * extension registry is read once.
     */
    private static ContentAdapterRegistry contentAdapterRegistry;

    private final IXMLBeansBuilderDependencyFactory fFactory = new XMLBeansBuilderDependencyFactory();

    private XMLBeansPrefs fPrefs;

    /**
     * Null until initialize runs; initialize tests this field to run only once.
     */
    private IXMLBeansState fState;

    private IFullBuilder fFullBuilder;

    private IXMLBeansIncrementalBuilder fIncrementalBuilder;

    /**
     * Typed Object here; compile casts it to XMLBeansFiler.
     */
    private Object fFiler;

    public static synchronized ContentAdapterRegistry getContentAdapterRegistry() {
        if (contentAdapterRegistry == null) {
            contentAdapterRegistry = new ContentAdapterRegistry();
        }
        return contentAdapterRegistry;
    }

    public XMLBeansPrefs getPrefs() {
        return fPrefs;
    }

    public IXMLBeansState getState() {
        return fState;
    }

    public Object getFiler() {
        return fFiler;
    }

    /**
     * compile calls clean(null) through this when the compiled schemas define nothing.
     */
    public XMLBeansBuilder getCleaner() {
        return this;
    }

    /**
     * Makes the prefs and the state, whose making scans the generated roots, then the builders and
     * the filer, which read both.
     */
    private void initialize() {
        if (fState == null) {
            fPrefs = new XMLBeansPrefs(getProject());
            fState = fFactory.createXMLBeansState(fPrefs);
            fFullBuilder = fFactory.createXMLBeansFullBuilder(this);
            fIncrementalBuilder = fFactory.createXMLBeansIncrementalBuilder(this);
            fFiler = fFactory.createXMLBeansFiler(this);
        }
    }

    @Override
    protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor)
        throws CoreException {

        initialize();
        IResourceDelta delta;
        // Falls through to a full build when one is asked for, when the state was never built, or
        // when there is no delta, as on the first build after the last built state is forgotten.
        if (kind != FULL_BUILD && fState.hasBeenBuilt() && (delta = getDelta(getProject())) != null) {
            if (!fIncrementalBuilder.hasRelevantChanges(delta)) {
                // Null asks for no deltas of other projects.
                return null;
            }
            // An incremental compile needs the type system of an earlier one.
            if (fState.getSchemaTypeSystem() != null) {
                // The cast holds only while the incremental walker extends XMLBeansProcessor;
                // begin must clear fSchemaDocs before the delta visit fills them.
                XMLBeansProcessor processor = (XMLBeansProcessor) fIncrementalBuilder;
                processor.begin(fIncrementalBuilder.getBeginResource(), monitor);
                delta.accept(fIncrementalBuilder);
                processor.compile();
                return null;
            }
        }
        // Also reached when the delta is relevant but no earlier type system exists.
        fullBuild(monitor);
        return null;
    }

    public void fullBuild(IProgressMonitor monitor) throws CoreException {
        fState.flush(false);
        // Removes both parse and compile markers at every depth, since every file is parsed again.
        getProject().deleteMarkers(XMLBeansProcessor.MARKER, true, IResource.DEPTH_INFINITE);
        XMLBeansProcessor processor = (XMLBeansProcessor) fFullBuilder;
        processor.begin(fFullBuilder.getBeginResource(), monitor);
        getProject().accept(fFullBuilder);
        processor.compile();
        // Reached only when the walk and compile return without throwing.
        fState.setBuilt();
    }

    /**
     * Deletes the generated files and folders that the state records, but for the generated roots
     * and any folder that still holds other files.
     */
    @Override
    public void clean(IProgressMonitor monitor) throws CoreException {
        initialize();
        for (IFile file : fState.getGenFiles().keySet()) {
            if (file.exists()) {
                file.delete(true, monitor);
            }
        }
        List<IFolder> folders = new ArrayList<IFolder>(fState.getFolders());
        // Deepest first, so a folder emptied by deleting a child is seen as empty: /p/gen/a/b
        // (four segments) goes before /p/gen/a (three).
        folders.sort(Comparator.comparingInt((IFolder folder) -> folder.getFullPath().segmentCount()).reversed());
        for (IFolder folder : folders) {
            // Folders that still hold files stay, and so do both generated roots, even when empty.
            if (folder.exists() && folder.members().length == 0
                && !folder.getFullPath().equals(fPrefs.getGenRoot())
                && !folder.getFullPath().equals(fPrefs.getGenClassRoot())) {
                folder.delete(true, monitor);
            }
        }
        fState.flush(true);
    }

    /**
     * Throws OperationCanceledException when the monitor is cancelled.
     *
     * @param forgetState Makes the next build a full one.
     */
    public void checkCancel(IProgressMonitor monitor, boolean forgetState) {
        // A null monitor never cancels.
        if (monitor != null && monitor.isCanceled()) {
            if (forgetState) {
                // After forgetLastBuiltState the next getDelta returns null, so build takes the
                // full path.
                forgetLastBuiltState();
            }
            throw new OperationCanceledException();
        }
    }
}
