package com.bea.workshop.xmlbeans.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * A project's XMLBeans settings, read from its project-scope preferences
 * (.settings/com.bea.workshop.xmlbeans.core.prefs) on every call.
 */
public class XMLBeansPrefs {

    public static final String GEN_SRC_FOLDER = "gen-src-folder";
    public static final String GEN_CLASS_FOLDER = "gen-class-folder";
    public static final String INCLUDE_CLASSPATH_CONTRIBUTIONS = "include-classpath-contributions";

    private final IProject fProject;

    public XMLBeansPrefs(IProject project) {
        fProject = project;
    }

    private IEclipsePreferences node() {
        return new ProjectScope(fProject).getNode(XMLBeansBuilderPlugin.PLUGIN_ID);
    }

    /**
     * @return The full path of the folder for generated .java files: a source folder of the
     *         project's Java build path.
     */
    public IPath getGenRoot() {
        return fProject.getFolder(node().get(GEN_SRC_FOLDER, "xbean_src")).getFullPath();
    }

    /**
     * @return The full path of the folder for generated .xsb files.
     */
    public IPath getGenClassRoot() {
        return fProject.getFolder(node().get(GEN_CLASS_FOLDER, "xbean_classes")).getFullPath();
    }

    public boolean includeClasspathContributions() {
        return node().getBoolean(INCLUDE_CLASSPATH_CONTRIBUTIONS, false);
    }

    /**
     * @return True when the resource lies in one of the project's Java source folders.
     */
    public boolean isOnSourcePath(IResource resource) {
        try {
            for (IClasspathEntry entry : JavaCore.create(fProject).getRawClasspath()) {
                if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE
                    && entry.getPath().isPrefixOf(resource.getFullPath())) {
                    return true;
                }
            }
        }
        catch (JavaModelException e) {
            // no Java build path: nothing is on it
        }
        return false;
    }

    public IContainer getContainerForPath(IPath path) {
        return fProject.getWorkspace().getRoot().getFolder(path);
    }

    /**
     * @return The project's resolved Java class path as files: its libraries and the output
     *         folders of the project and of the projects it needs.
     */
    public static File[] getClasspath(XMLBeansPrefs prefs) throws JavaModelException {
        IJavaProject javaProject = JavaCore.create(prefs.fProject);
        IWorkspaceRoot root = prefs.fProject.getWorkspace().getRoot();
        List<File> files = new ArrayList<File>();
        files.add(toFile(root, javaProject.getOutputLocation()));
        for (IClasspathEntry entry : javaProject.getResolvedClasspath(true)) {
            if (entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY) {
                files.add(toFile(root, entry.getPath()));
            }
            else if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && entry.getOutputLocation() != null) {
                files.add(toFile(root, entry.getOutputLocation()));
            }
            else if (entry.getEntryKind() == IClasspathEntry.CPE_PROJECT) {
                IProject project = root.getProject(entry.getPath().lastSegment());
                files.add(toFile(root, JavaCore.create(project).getOutputLocation()));
            }
        }
        return files.toArray(new File[0]);
    }

    private static File toFile(IWorkspaceRoot root, IPath path) {
        IResource resource = root.findMember(path);
        return resource != null ? resource.getLocation().toFile() : path.toFile();
    }
}
