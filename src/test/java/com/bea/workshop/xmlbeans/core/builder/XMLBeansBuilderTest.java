/*
 * Runs the XMLBeans builder through full, incremental and clean builds on fresh copies of the
 * example project inside one headless Equinox that all tests share. The tests then check the
 * generated sources and classes on disk, the workspace's view of them and the builder's problem
 * markers. The host is booted once per class with auto-building off, so a build happens only when
 * a test calls build. Each test creates its project through project(), which copies the example,
 * renames it, overlays the test's own files and opens it. Since every project lives in the same
 * workspace and temporary folder, each test must use a project name that no other test uses.
 */
package com.bea.workshop.xmlbeans.core.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.xmlbeans.core.builder.verdep.XMLBeansProcessor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import workbench.EclipseHost;

/**
 * The builder in a real headless Eclipse (stubs/: EclipseHost), on copies of the example project.
 */
public class XMLBeansBuilderTest {

    /**
     * One temporary folder serves the whole class and holds the workspace and every project
     * folder; as a class rule it is deleted only after shutdown has stopped the host.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    @BeforeClass
    public static void boot() throws Exception {
        // The workspace is made inside TMP, so nothing from an earlier run carries over.
        EclipseHost.start(TMP.newFolder("workspace"));
        // install relies on the bundle context that start sets, so this line must come after the
        // host is started.
        EclipseHost.install(new File("src/test/adapter")).start(); // contributes a content adapter for .dtdx
    }

    @AfterClass
    public static void shutdown() throws Exception {
        // stop saves the workspace and shuts Equinox down; it does nothing if the host was never
        // started.
        EclipseHost.stop();
    }

    /**
     * @param files Pairs of a path in the project and its content, written over the example's.
     */
    private static IProject project(String name, String... files) throws Exception {
        // TemporaryFolder.newFolder throws when the name is already in use, and the same name
        // becomes the workspace project's name, so every call needs a name of its own.
        Path dir = TMP.newFolder(name).toPath();
        Path example = Paths.get("example");
        // Only these four files are copied as they are; .project is copied separately because it
        // carries the project's name.
        for (String path : new String[]{".classpath", ".settings/org.eclipse.core.resources.prefs",
            "src/order.xsd", "src/address.xsd"}) {
            write(dir.resolve(path), new String(Files.readAllBytes(example.resolve(path)), "UTF-8"));
        }
        // The example's .project names the project "example", and one workspace cannot hold two
        // projects with the same name, so project("full") gives a project named full located at
        // TMP/full.
        write(dir.resolve(".project"), new String(Files.readAllBytes(example.resolve(".project")), "UTF-8")
            .replace("<name>example</name>", "<name>" + name + "</name>"));
        // files is read as pairs of path and content, and an odd count would fail on files[i + 1].
        // The overlays are written after the copies, so a pair can replace a copied file such as
        // .classpath or a schema.
        for (int i = 0; i < files.length; i += 2) {
            write(dir.resolve(files[i]), files[i + 1]);
        }
        // openProject creates the project at dir on first use, together with any missing source
        // folders named in .classpath, and then opens it.
        return EclipseHost.openProject(dir.toFile());
    }

    private static void write(Path path, String content) throws Exception {
        // The parent folders are created first so that nested paths such as .settings/... or
        // xbean_src/com/example/user.txt can be written.
        Files.createDirectories(path.getParent());
        Files.write(path, content.getBytes("UTF-8"));
    }

    /** Writes the file on disk, as an editor outside Eclipse would, and builds the project. */
    private static void editAndBuild(IProject project, String path, String content, int kind) throws Exception {
        // The write goes through the file's location on disk, bypassing the workspace, so the
        // workspace tree is stale until it is refreshed.
        write(file(project, path).toPath(), content);
        // Without this refresh, the change would not be in the resource tree, and an incremental
        // build would get no delta for the edited file.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        project.build(kind, null);
    }

    private static File file(IProject project, String path) {
        // A java.io.File looks at the disk directly, whether or not the workspace has been
        // refreshed; IResource.exists() looks only at the workspace tree.
        return project.getFile(path).getLocation().toFile();
    }

    private static IMarker[] markers(IProject project) throws CoreException {
        // Only markers of exactly the builder's type are counted, with subtypes left out, on every
        // resource of the project.
        return project.findMarkers(XMLBeansProcessor.MARKER, false, IResource.DEPTH_INFINITE);
    }

    @Test
    public void fullBuildGeneratesTheTypesOfEverySchema() throws Exception {
        IProject project = project("full");
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);

        // One generated interface is expected for each schema, in a package taken from that
        // schema's namespace.
        assertTrue(file(project, "xbean_src/com/example/order/OrderDocument.java").isFile());
        assertTrue(file(project, "xbean_src/com/example/address/Address.java").isFile());
        // isDerived is read from the workspace, so the generated file must also be known there and
        // flagged as derived.
        assertTrue(project.getFile("xbean_src/com/example/order/OrderDocument.java").isDerived());
        assertTrue(file(project, "xbean_classes/org/apache/xmlbeans/metadata/type/http_3A_2F_2Fexample_2Ecom_2Faddress/Address.xsb").isFile());
        assertEquals(0, markers(project).length);
    }

    @Test
    public void brokenSchemasGetMarkersWithXMLBeansMessage() throws Exception {
        // unparsable.xsd never closes its root element, and unknown.xsd refers on its second line
        // to a type 'nope' that is declared nowhere.
        IProject project = project("broken",
            "src/unparsable.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>",
            "src/unknown.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n<xs:element name='x' type='nope'/></xs:schema>");
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);

        // Exactly one marker is expected for each broken file, and none for the valid example
        // schemas.
        assertEquals(2, markers(project).length);
        // Depth 0 finds the markers on the file itself only.
        IMarker[] unknown = project.getFile("src/unknown.xsd").findMarkers(XMLBeansProcessor.MARKER, false, 0);
        assertEquals("type 'nope' not found.", unknown[0].getAttribute(IMarker.MESSAGE));
        assertEquals(2, unknown[0].getAttribute(IMarker.LINE_NUMBER, 0));
        assertEquals(1, project.getFile("src/unparsable.xsd").findMarkers(XMLBeansProcessor.MARKER, false, 0).length);
        // Even the valid order.xsd gets no output, so one broken schema is expected to block
        // generation for all of them.
        assertFalse(file(project, "xbean_src/com/example/order/OrderDocument.java").exists());
    }

    @Test
    public void aGeneratedSourceRootOffTheBuildPathEndsTheBuild() throws Exception {
        // The prefs file points the generated-source root at "elsewhere", which the example's
        // .classpath does not list as a source entry.
        IProject project = project("offpath",
            ".settings/com.bea.workshop.xmlbeans.core.prefs", "gen-src-folder=elsewhere\n");
        try {
            project.build(IncrementalProjectBuilder.FULL_BUILD, null);
            // This AssertionError is not a CoreException, so it passes the catch below and fails
            // the test if the build succeeds.
            throw new AssertionError("built");
        }
        catch (CoreException e) {
            // Only the status's children are searched, so the failure is expected as a
            // multi-status, with one child naming the folder by its path in the workspace.
            assertTrue(Arrays.stream(e.getStatus().getChildren())
                .anyMatch(status -> status.getMessage().contains("F/offpath/elsewhere is not a source folder")));
        }
    }

    @Test
    public void incrementalBuildRecompilesOnlyWhatChanged() throws Exception {
        IProject project = project("incremental");
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);
        File order = file(project, "xbean_src/com/example/order/OrderDocument.java");
        // Setting an old, fixed time marks the file; if the next build rewrote it, the time would
        // change and the check below would fail.
        assertTrue(order.setLastModified(1000000));

        // A new global element 'note' is inserted just before the closing tag of address.xsd, and
        // only that schema changes.
        editAndBuild(project, "src/address.xsd", new String(Files.readAllBytes(file(project, "src/address.xsd").toPath()), "UTF-8")
            .replace("</xs:schema>", "<xs:element name='note' type='xs:string'/></xs:schema>"), IncrementalProjectBuilder.INCREMENTAL_BUILD);
        assertTrue(file(project, "xbean_src/com/example/address/NoteDocument.java").isFile());
        // order.xsd did not change, so its output must keep the marked time.
        assertEquals(1000000, order.lastModified());

        // Deleting through the workspace API puts the removal into the next delta without any
        // refresh.
        project.getFile("src/order.xsd").delete(true, null);
        project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
        assertFalse(order.exists());
        // This check uses the workspace tree, so the generated impl source must be removed from
        // the workspace, not only from the disk.
        assertFalse(project.getFile("xbean_src/com/example/order/impl/OrderDocumentImpl.java").exists());
        assertTrue(file(project, "xbean_src/com/example/address/NoteDocument.java").isFile());
    }

    @Test
    public void cleanDeletesTheGeneratedFilesThatAnEarlierBuilderLeft() throws Exception {
        IProject project = project("clean");
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);
        // The hand-written file sits inside the generated tree but is not builder output.
        write(file(project, "xbean_src/com/example/user.txt").toPath(), "by hand");
        project.close(null);
        project.open(null); // a new builder, whose state finds the output on disk
        // The refresh brings the output and user.txt into the workspace of the reopened project.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);

        project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
        assertFalse(file(project, "xbean_src/com/example/order/OrderDocument.java").exists());
        // The order package folder is expected to go once it is empty, while com/example stays
        // because user.txt is still in it.
        assertFalse(file(project, "xbean_src/com/example/order").exists());
        assertFalse(file(project, "xbean_classes/org").exists());
        // Clean is expected to remove generated files only and to keep files that the builder did
        // not write.
        assertTrue(file(project, "xbean_src/com/example/user.txt").exists());

        // The output is generated again so the next step starts from a full set of generated
        // files.
        project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
        // In this project src holds only the two copied schemas, so after this loop no schema is
        // left.
        for (IResource schema : project.getFolder("src").members()) {
            schema.delete(true, null);
        }
        project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
        // xbean_classes is expected to be left with no members at all once every schema is gone.
        assertEquals(0, project.getFolder("xbean_classes").members().length);
        assertFalse(file(project, "xbean_src/org").exists());
    }

    @Test
    public void xsdconfigMapsPackagesAndAddsExtensionInterfaces() throws Exception {
        // The config maps the order namespace to package org.acme.orders and gives the generated
        // OrderDocument the interface com.acme.Priced, whose methods are handled by the static
        // handler com.acme.PricedHandler.
        String config = "<xb:config xmlns:xb='http://xml.apache.org/xmlbeans/2004/02/xbean/config'>"
            + "<xb:namespace uri='http://example.com/order'><xb:package>org.acme.orders</xb:package></xb:namespace>"
            + "<xb:extension for='org.acme.orders.OrderDocument'><xb:interface name='com.acme.Priced'>"
            + "<xb:staticHandler>com.acme.PricedHandler</xb:staticHandler></xb:interface></xb:extension></xb:config>";
        // The interface and handler are given as sources in src; the handler's static price takes
        // an XmlObject, which fits the call price(this) expected in the generated impl.
        IProject project = project("config", "src/orders.xsdconfig", config,
            "src/com/acme/Priced.java", "package com.acme; public interface Priced { int price(); }",
            "src/com/acme/PricedHandler.java", "package com.acme; public class PricedHandler {"
                + " public static int price(org.apache.xmlbeans.XmlObject xo) { return 1; } }");
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);
        String order = new String(Files.readAllBytes(file(project, "xbean_src/org/acme/orders/OrderDocument.java").toPath()), "UTF-8");
        assertTrue(order.contains("extends org.apache.xmlbeans.XmlObject, com.acme.Priced"));
        assertTrue(new String(Files.readAllBytes(file(project, "xbean_src/org/acme/orders/impl/OrderDocumentImpl.java").toPath()),
            "UTF-8").contains("return com.acme.PricedHandler.price(this);"));

        // The replace changes both the package mapping and the extension's for target, since both
        // contain org.acme.orders; changing only one would make them disagree.
        editAndBuild(project, "src/orders.xsdconfig", config.replace("org.acme.orders", "org.acme.shop"), IncrementalProjectBuilder.INCREMENTAL_BUILD);
        assertTrue(file(project, "xbean_src/org/acme/shop/OrderDocument.java").isFile());
        // The output of the old package is expected to be gone after the incremental build.
        assertFalse(file(project, "xbean_src/org/acme/orders").exists());
    }

    @Test
    public void schemasInsideWsdlFilesAreCompiled() throws Exception {
        // stock.wsdl embeds a schema in its types section, while bad.wsdl is cut off after its
        // first tag name.
        IProject project = project("wsdl",
            "src/stock.wsdl", "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'><types>"
                + "<schema targetNamespace='http://example.com/stock' xmlns='http://www.w3.org/2001/XMLSchema'>"
                + "<element name='tradePrice' type='float'/></schema></types></definitions>",
            "src/bad.wsdl", "<definitions");
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);

        assertTrue(file(project, "xbean_src/com/example/stock/TradePriceDocument.java").isFile());
        // Output for stock.wsdl is still expected here, even though bad.wsdl fails with one
        // marker.
        assertEquals(1, project.getFile("src/bad.wsdl").findMarkers(XMLBeansProcessor.MARKER, false, 0).length);
    }

    @Test
    public void contributedContentAdaptersTurnTheirFilesIntoSchemas() throws Exception {
        // DtdxAdapter turns "alpha beta" into elements alpha and beta of urn:dtdx, whose generated
        // package is dtdx.
        IProject project = project("adapter", "src/names.dtdx", "alpha beta");
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);
        assertTrue(file(project, "xbean_src/dtdx/BetaDocument.java").isFile());

        editAndBuild(project, "src/names.dtdx", "alpha gamma", IncrementalProjectBuilder.INCREMENTAL_BUILD);
        assertTrue(file(project, "xbean_src/dtdx/GammaDocument.java").isFile());
        // Once "beta" is edited out of the file, its generated type is expected to be removed.
        assertFalse(file(project, "xbean_src/dtdx/BetaDocument.java").exists());
    }

    @Test
    public void schemasMayUseTypesCompiledIntoTheClassPath() throws Exception {
        // A separate project built from the example puts the compiled address types into
        // /library/xbean_classes, which the user project below reads as a library.
        project("library").build(IncrementalProjectBuilder.FULL_BUILD, null);
        String prefs = ".settings/com.bea.workshop.xmlbeans.core.prefs";
        // b.xsd imports the address namespace without a schemaLocation, so a:Address can only be
        // found among the compiled types on the class path, which the prefs line enables.
        IProject project = project("user",
            ".classpath", "<classpath><classpathentry kind='src' path='src'/><classpathentry kind='src' path='xbean_src'/>"
                + "<classpathentry kind='lib' path='/library/xbean_classes'/><classpathentry kind='output' path='bin'/></classpath>",
            prefs, "include-classpath-contributions=true\n",
            "src/b.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:a='http://example.com/address'"
                + " targetNamespace='urn:b'><xs:import namespace='http://example.com/address'/>"
                + "<xs:element name='home' type='a:Address'/></xs:schema>");
        // The copied example schemas are removed so that the address types come only from the
        // library and are not compiled here.
        project.getFile("src/order.xsd").delete(true, null);
        project.getFile("src/address.xsd").delete(true, null);
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);
        assertTrue(file(project, "xbean_src/b/HomeDocument.java").isFile());
        // The imported address types must not be generated again in this project.
        assertFalse(file(project, "xbean_src/com/example/address").exists());
        assertEquals(0, markers(project).length);

        // With class path contributions turned off, a:Address has no source, so one marker is
        // expected on b.xsd.
        editAndBuild(project, prefs, "include-classpath-contributions=false\n", IncrementalProjectBuilder.FULL_BUILD);
        assertEquals(1, project.getFile("src/b.xsd").findMarkers(XMLBeansProcessor.MARKER, false, 0).length);
    }
}
