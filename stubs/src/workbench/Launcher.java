/*
 * STAND-IN for the Eclipse workbench's user interface: the program's start. Opens a project folder
 * in a workspace folder inside the headless host (EclipseHost) and reads typed commands:
 * build, clean, quit. Not part of the plug-in.
 */
package workbench;

import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Launcher PROJECT_FOLDER WORKSPACE_FOLDER");
            System.exit(2);
        }
        EclipseHost.start(new File(args[1]).getAbsoluteFile());
        IProject project = EclipseHost.openProject(new File(args[0]).getAbsoluteFile());
        System.out.println("Project " + project.getName() + " open. Commands: build, clean, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
            try {
                project.refreshLocal(IResource.DEPTH_INFINITE, null);
                if (line.trim().equals("build")) {
                    project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
                }
                else if (line.trim().equals("clean")) {
                    project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
                    project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
                }
                else {
                    System.out.println("Commands: build, clean, quit");
                    continue;
                }
            }
            catch (CoreException e) {
                print(e.getStatus(), "");
            }
            report(project);
        }
        EclipseHost.stop();
    }

    private static void print(IStatus status, String indent) {
        System.out.println(indent + "BUILD FAILED: " + status.getMessage());
        for (IStatus child : status.getChildren()) {
            print(child, indent + "  ");
        }
    }

    /** Prints the files under the generated roots and the project's problem markers. */
    private static void report(IProject project) throws CoreException {
        XMLBeansPrefs prefs = new XMLBeansPrefs(project);
        for (IPath root : new IPath[]{prefs.getGenRoot(), prefs.getGenClassRoot()}) {
            IContainer folder = prefs.getContainerForPath(root);
            if (folder.exists()) {
                folder.accept(resource -> {
                    if (resource instanceof IFile) {
                        System.out.println("generated " + resource.getProjectRelativePath());
                    }
                    return true;
                });
            }
        }
        for (IMarker marker : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
            System.out.println("problem " + marker.getResource().getProjectRelativePath() + ":"
                + marker.getAttribute(IMarker.LINE_NUMBER, 0) + ": " + marker.getAttribute(IMarker.MESSAGE, ""));
        }
        System.out.println("done");
    }
}
