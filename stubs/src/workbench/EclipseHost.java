/*
 * STAND-IN for the Eclipse workbench: boots a headless Equinox in this JVM with every bundle of the
 * class path (the Eclipse platform and JDT from Maven Central, target/classes as this plug-in) and
 * the stand-in bundle stubs/suntools, as the tests and the Launcher need it. Not part of the plug-in.
 */
package workbench;

import java.io.File;
import java.io.IOException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

public final class EclipseHost {

    /** Key: the canonical path of a class path entry, Value: the bundle installed from it. */
    private static final Map<String, Bundle> BUNDLES = new HashMap<>();

    private static BundleContext context;

    private EclipseHost() {
    }

    /** Boots Equinox with its workspace in the folder, auto-build off. */
    public static synchronized BundleContext start(File workspace) throws Exception {
        if (context != null) {
            return context;
        }
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Map<String, String> props = new HashMap<>();
        props.put("org.osgi.framework.bootdelegation", "*");
        props.put("osgi.parentClassloader", "app");
        props.put("osgi.instance.area", workspace.toURI().toString());
        props.put("osgi.configuration.area", new File(workspace, ".metadata/.osgi-config").toURI().toString());
        props.put("osgi.clean", "true");
        props.put("osgi.startLevel", "1000");
        props.put("eclipse.ignoreApp", "true");
        props.put("osgi.noShutdown", "true");
        EclipseStarter.setInitialProperties(props);
        context = EclipseStarter.startup(new String[0], null);

        List<File> locations = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            locations.add(new File(entry));
        }
        locations.add(new File("stubs/suntools"));
        List<Bundle> installed = new ArrayList<>();
        for (File location : locations) {
            String name = symbolicName(location);
            if (name != null && !name.startsWith("org.eclipse.osgi;") && !name.equals("org.eclipse.osgi")) {
                Bundle bundle = install(location);
                installed.add(bundle);
            }
        }
        context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(installed);
        // Declarative Services first: the content types that the workspace needs are its components.
        installed.sort(Comparator.comparing(bundle -> !"org.apache.felix.scr".equals(bundle.getSymbolicName())));
        Set<Bundle> visited = new HashSet<>();
        Set<Bundle> ordered = new LinkedHashSet<>();
        for (Bundle bundle : installed) {
            order(bundle, visited, ordered);
        }
        int level = 10;
        for (Bundle bundle : ordered) {
            if ((bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) == 0
                && (bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING)) != 0) {
                bundle.adapt(BundleStartLevel.class).setStartLevel(level++);
                try {
                    bundle.start();
                }
                catch (BundleException e) {
                    System.err.println("not started: " + bundle.getSymbolicName() + ": " + e.getMessage());
                }
            }
        }

        Hashtable<String, String> options = JavaCore.getOptions();
        JavaCore.setComplianceOptions("17", options);
        JavaCore.setOptions(options);
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        IWorkspaceDescription description = ws.getDescription();
        description.setAutoBuilding(false);
        ws.setDescription(description);
        return context;
    }

    /** Installs a bundle from a jar or folder ("reference:"), known to FrameworkUtil by its classes. */
    public static Bundle install(File location) throws BundleException, IOException {
        Bundle bundle = context.installBundle("reference:" + location.toURI());
        BUNDLES.put(location.getCanonicalPath(), bundle);
        return bundle;
    }

    /** Adds the bundle to ordered after the bundles it is wired to. */
    private static void order(Bundle bundle, Set<Bundle> visited, Set<Bundle> ordered) {
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        if (wiring == null || !visited.add(bundle)) {
            return;
        }
        for (BundleWire wire : wiring.getRequiredWires(null)) {
            order(wire.getProvider().getBundle(), visited, ordered);
        }
        ordered.add(bundle);
    }

    private static String symbolicName(File location) {
        try {
            Manifest manifest;
            if (location.isDirectory()) {
                File file = new File(location, "META-INF/MANIFEST.MF");
                if (!file.isFile()) {
                    return null;
                }
                try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                    manifest = new Manifest(in);
                }
            }
            else {
                try (JarFile jar = new JarFile(location)) {
                    manifest = jar.getManifest();
                }
            }
            return manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Opens the project in the folder (its .project and .classpath), creating it when it is new
     * with its missing source folders, as a new Java project is made.
     */
    public static IProject openProject(File folder) throws Exception {
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        IProjectDescription description = ws.loadProjectDescription(new Path(new File(folder, ".project").getAbsolutePath()));
        IProject project = ws.getRoot().getProject(description.getName());
        if (!project.exists()) {
            description.setLocation(new Path(folder.getAbsolutePath()));
            project.create(description, null);
            project.open(null);
            for (IClasspathEntry entry : JavaCore.create(project).getRawClasspath()) {
                IFolder source = ws.getRoot().getFolder(entry.getPath());
                if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && !source.exists()) {
                    source.create(true, true, null);
                }
            }
        }
        project.open(null);
        return project;
    }

    /** Saves the workspace and stops the bundles in the reverse of their start. */
    public static synchronized void stop() throws Exception {
        if (context != null) {
            ResourcesPlugin.getWorkspace().save(true, null);
            EclipseStarter.shutdown();
            context = null;
        }
    }

    /** Tells FrameworkUtil the bundle of a class that the application class loader loaded. */
    public static final class BundleOfClass implements FrameworkUtilHelper {
        @Override
        public Optional<Bundle> getBundle(Class<?> type) {
            try {
                CodeSource source = type.getProtectionDomain().getCodeSource();
                if (source != null) {
                    return Optional.ofNullable(BUNDLES.get(new File(source.getLocation().toURI()).getCanonicalPath()));
                }
            }
            catch (Exception e) {
                // not from a file
            }
            return Optional.empty();
        }
    }
}
