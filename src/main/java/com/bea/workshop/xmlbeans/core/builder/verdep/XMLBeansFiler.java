package com.bea.workshop.xmlbeans.core.builder.verdep;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.IXMLBeansUtil;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansEnabler;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;
import com.bea.workshop.xmlbeans.core.builder.XMLBeansBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.xmlbeans.Filer;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;

/**
 * Filer passed to XMLBeans used to create XML Beans or configurations.
 * 
 */
public class XMLBeansFiler implements Filer {

    // A reference to the builder
    private final XMLBeansBuilder fBuilder;

    // Our utility
    private final IXMLBeansUtil util;

    // Get access to the state
    private final XMLBeansState state;

    // Get access to the prefs
    private final XMLBeansPrefs prefs;

    // The workspace root
    private final IWorkspaceRoot wsRoot;

    // Copy of the full build monitor
    private IProgressMonitor fMonitor;

    // We need to track our genFiles in the state as they get generated, so we
    // need to be able to check it to see if a generated file needs to be updated.
    private Map<IFile, Long> priorGenFiles;

    // The folder where generated src goes
    private IFolder genSrcFolder;

    // The folder where generated class files go
    private IFolder genClassFolder;

    // The package fragment root of the generated source folder
    private IPackageFragmentRoot pfRoot;

    static {
        // If file.encoding is unset or names an unsupported charset, CHARSET stays null and
        // IncrFileWriter falls back to the platform default.
        Charset temp = null;
        try {
            temp = Charset.forName(System.getProperty("file.encoding"));
        }
        catch (Exception e) {
            // IGNORE
        }
        CHARSET = temp;
    }

    // A charset constant used by the IncrFileWriter
    private static final Charset CHARSET;

    /**
     * Constructor XMLBeansFiler
     * 
     * @param builder The builder that we're working for.
     * 
     * @param util Our utility.
     */
    public XMLBeansFiler(XMLBeansBuilder builder, IXMLBeansUtil util) {
        this.fBuilder = builder;
        this.util = util;
        this.state = (XMLBeansState) builder.getState();
        this.prefs = builder.getPrefs();
        this.wsRoot = ResourcesPlugin.getWorkspace().getRoot();
    }

    /**
     * Initialize the filer for this build.
     */
    protected IStatus initializeForBuild(IProgressMonitor monitor, Map<IFile, Long> priorGenFiles) {

        // Must run before createBinaryFile or createSourceFile in each build, since both rely on
        // the monitor, the prior CRC map and the folders set here.
        this.fMonitor = monitor;
        this.priorGenFiles = priorGenFiles;

        genSrcFolder = wsRoot.getFolder(prefs.getGenRoot());
        genClassFolder = wsRoot.getFolder(prefs.getGenClassRoot());

        // JavaCore.create returns null when the folder cannot be a Java element. The build is then
        // refused with an error status.
        pfRoot = (IPackageFragmentRoot) JavaCore.create(genSrcFolder);
        if (pfRoot == null) {
            return new Status(
                IStatus.ERROR, "com.bea.workshop.xmlbeans.core", 0, XMLBeansBuilderPlugin.getString(
                    "gen-src-folder-not-java-dir", new Object[]{genSrcFolder}), null);
        }

        return Status.OK_STATUS;
    }

    /**
     * @see org.apache.xmlbeans.Filer#createBinaryFile(java.lang.String)
     */
    public OutputStream createBinaryFile(String typename) throws IOException {

        fBuilder.checkCancel(fMonitor, true);

        // typename is used as a path relative to genClassFolder.
        IFile genPath = genClassFolder.getFile(typename);
        // Record the genPath into genFiles before the file is actually created.
        state.addGenFile(genPath, null);

        File genFile = genPath.getLocation().toFile();

        // Before we try to write the class, make sure all of the parent folders are in place.
        try {

            createParentFolders(genPath);
        }
        catch (CoreException ce) {

            String msg = getCreationErrorMsg(
                ce, "error-creating-parent-folders", genPath.getLocation());
            throw new IOException(msg);
        }

        // An existing file is compared against the prior CRC map, so unchanged output is not
        // rewritten. A file that did not exist is always written.
        if (genFile.exists()) {
            return new IncrBinaryWriter(genPath, genFile, priorGenFiles, state.getGenFiles());
        }
        else {
            return new IncrBinaryWriter(genPath, genFile, state.getGenFiles());
        }
    }

    /**
     * @see org.apache.xmlbeans.Filer#createSourceFile(java.lang.String)
     */
    public Writer createSourceFile(String typename) throws IOException {

        fBuilder.checkCancel(fMonitor, true);

        // For a nested type, keep the package and use the part after the '$'
        // as the type name.
        if (typename.indexOf('$') > 0) {
            // Example: a.b.Outer$Inner becomes a.b.Inner. Only the first '$' counts, so
            // a.b.Outer$Mid$Inner becomes a.b.Mid$Inner.
            typename = typename.substring(0, typename.lastIndexOf('.'))
                + '.' + typename.substring(typename.indexOf('$') + 1);
        }

        // Requires a package-qualified name. A name with no '.' makes lastIndexOf return -1, and
        // substring then throws.
        String pkgName = typename.substring(0, typename.lastIndexOf('.'));
        // Example: a.b.Inner maps to a/b/Inner.java under genSrcFolder.
        String filename = typename.replace('.', File.separatorChar) + ".java";
        IFile sourcePath = genSrcFolder.getFile(filename);
        File file = sourcePath.getLocation().toFile();

        // Record the sourcePath into genFiles before the file is actually created.
        state.addGenFile(sourcePath, null);

        // Package folders are set up only when the source file is absent, since an existing file
        // implies its folders exist.
        if (!sourcePath.exists()) {
            try {

                createPackageFragment(pfRoot, pkgName, genSrcFolder);
            }
            catch (CoreException ce) {

                String msg = getCreationErrorMsg(
                    ce, "error-creating-parent-folders", sourcePath.getLocation());
                throw new IOException(msg);
            }
        }

        if (file.exists()) {
            return new IncrFileWriter(sourcePath, file, priorGenFiles, state.getGenFiles());
        }
        else {
            return new IncrFileWriter(sourcePath, file, state.getGenFiles());
        }
    }

    /**
     * A helper method for creating all necessary package fragments, returning the final package fragment that should be
     * the parent for the file we are about to create
     * 
     * @param pfRoot The root package fragment.
     * 
     * @param pkgName The fully qualified package name.
     * 
     * @param genRootFolder The genSrc root folder.
     * 
     * @return The package fragment that represents the fully qualified package.
     * 
     * @throws CoreException if an error occurrs.
     */
    private IPackageFragment createPackageFragment(
        IPackageFragmentRoot pfRoot, String pkgName, IFolder genRootFolder)
        throws CoreException {

        // Returns the fragment for pkgName, creating it if needed and recording any folders
        // created or found along the way in the state.
        IPackageFragment pkgFragment = pfRoot.getPackageFragment(pkgName);

        if (pkgFragment.exists()) {

            // Even though the package fragment exists, the underlying resource might not yet exist depending on the
            // timing of things. This code will create the resource if necessary and add the new folders into our state.
            IResource resource = pkgFragment.getResource();
            if (!resource.exists() && (resource instanceof IFolder)) {
                XMLBeansEnabler.createFolder((IFolder) resource, state);
            }

            return pkgFragment;
        }

        pkgFragment = pfRoot.createPackageFragment(pkgName, true, fMonitor);
        if (pkgFragment == null) {

            String msg = XMLBeansBuilderPlugin.getResourceString("error-creating-package-fragment");
            throw new CoreException(new Status(IStatus.ERROR, "com.bea.workshop.xmlbeans.core", 0, msg, null));
        }

        // A newly created fragment whose folder already exists has that folder and its ancestors,
        // up to the gen root, added to the state.
        IResource resource = pkgFragment.getResource();
        if (resource.exists()) {

            if (resource instanceof IContainer) {
                addFolderToState((IContainer) resource, genRootFolder);
            }
        }
        else if (resource instanceof IFolder) {
            XMLBeansEnabler.createFolder((IFolder) resource, state);
        }

        return pkgFragment;
    }

    /**
     * This is a helper method that adds the packageFolder into our state's folders, iterating up through the folder
     * ancestors until it reaches the genRootFolder.
     * 
     * @param packageFolder The folder that actually represents the package.
     * 
     * @param genRootFolder The genSrc root folder.
     * 
     * @throws CoreException if an error occurrs.
     */
    private void addFolderToState(IContainer packageFolder, IFolder genRootFolder)
        throws CoreException {

        // Recursion stops at the gen root, at a null parent, or at the first missing or non-folder
        // ancestor. The gen root itself is never added.
        if (packageFolder != null && !packageFolder.equals(genRootFolder)) {

            if (packageFolder.exists() && (packageFolder instanceof IFolder)) {

                state.getFolders().add((IFolder) packageFolder);

                addFolderToState(packageFolder.getParent(), genRootFolder);
            }
        }
    }

    private String getCreationErrorMsg(CoreException ce, String standardMsgResource, IPath path) {

        String msgResource = standardMsgResource;

        // On Windows, a full path of 255 or more characters gets a message
        // indicating the path is too long.
        if (Platform.getOS().equals(Platform.OS_WIN32)
            && path.toOSString().length() >= 255) {
            msgResource = "error-creating-long-file";
        }

        String msg = XMLBeansBuilderPlugin.getString(
            msgResource, new Object[]{path});

        // The original exception is logged here because the caller's IOException carries only the
        // message.
        LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), ce, msg);

        return msg;
    }

    /**
     * We don't just call createResource(... true), because we need to add in the folders created along the way into our
     * state when created.
     * 
     * @param resource The file whose parents will be created.
     * 
     * @throws CoreException if an error occurrs.
     */
    private void createParentFolders(IResource resource)
        throws CoreException {

        // Only the immediate parent's existence is checked.
        IContainer container = resource.getParent();

        // If the parent doesn't exist, then we need to create it.
        if (!container.exists()) {

            if (container instanceof IFolder) {

                XMLBeansEnabler.createFolder((IFolder) container, state);
            }
            else {

                // A missing parent that is not a folder, such as a project, cannot be created
                // here.
                String msg = XMLBeansBuilderPlugin.getResourceString("parent-not-folder");
                throw new CoreException(new Status(IStatus.ERROR, "com.bea.workshop.xmlbeans.core", 0, msg, null));
            }
        }
    }

    /**
     * Retrieve the current CRC32 for the file
     * 
     * @param file The file to get the CRC32 for
     * 
     * @return the CRC32 object
     */
    private static CRC32 getCRC32ForFile(File file)
        throws IOException {

        // Reads in 1024-byte chunks, so memory use does not grow with the file size.
        CRC32 existingCRC32 = new CRC32();

        FileInputStream fis = null;

        try {

            fis = new FileInputStream(file);

            int bytesRead = 0;
            byte[] bytes = new byte[1024];
            while ((bytesRead = fis.read(bytes)) != -1) {

                existingCRC32.update(bytes, 0, bytesRead);
            }
        }
        finally {

            // fis is null only when opening failed, and then there is nothing to close.
            if (fis != null) {
                fis.close();
            }
        }

        return existingCRC32;
    }

    /**
     * Find out if buf differs from the contents on disk, and record the CRC32.
     * 
     * @param buf Buffer containing bytes, must not be null
     * @param count # of bytes valid in buf.
     * @param ifile
     * @param file
     * @param priorGenFiles
     * @param newGenFiles
     * @return True if the CRC32 of buf differs from buf that's in the file.
     */
    private static boolean differsCRC32(byte[] buf, int count, IFile ifile, File file,
        Map<IFile, Long> priorGenFiles, Map<IFile, Long> newGenFiles)
        throws IOException {

        CRC32 newCRC32 = new CRC32();
        newCRC32.update(buf, 0, count);

        long newCRC32Value = newCRC32.getValue();
        // The new CRC is recorded before the comparison, so newGenFiles holds it whether or not
        // the file is written.
        newGenFiles.put(ifile, new Long(newCRC32Value));

        // Check to see if the map has a value in it already. If not, then do the
        // expensive thing and calculate the CRC32 on the file itself.
        long crc32Value;

        Long crc32Long = priorGenFiles.get(ifile);
        // A CRC stored by an earlier build is preferred. The file on disk is read only when none
        // is stored.
        if (crc32Long == null) {
            try {

                crc32Value = getCRC32ForFile(file).getValue();
            }
            catch (IOException ioe) {
                // A file that cannot be read counts as different, so it gets rewritten.
                return true;
            }
        }
        else {

            crc32Value = crc32Long.longValue();
        }

        // Equal CRC values are treated as unchanged content.
        return newCRC32Value != crc32Value;
    }

    /**
     * Writes the contents of buf to file if it's different than the on-disk file, ifile.
     * 
     * @param fileExists True if file exists.
     * @param buf Buffer containing bytes, not null
     * @param count # of bytes valid in buf.
     * @param ifile
     * @param file
     * @param priorGenFiles May be null if the file does not exist.
     * @param newGenFiles
     */
    private static void optionallyWriteFile(boolean fileExists, byte[] buf, int count, IFile ifile,
        File file, Map<IFile, Long> priorGenFiles, Map<IFile, Long> newGenFiles)
        throws IOException {

        boolean write = false;

        // A new file is always written. Its CRC is still recorded so the next build can compare
        // against it.
        if (!fileExists) {

            CRC32 newCRC32 = new CRC32();
            newCRC32.update(buf, 0, count);
            long newCRC32Value = newCRC32.getValue();
            newGenFiles.put(ifile, new Long(newCRC32Value));
            write = true;
        }
        else {
            if (differsCRC32(buf, count, ifile, file, priorGenFiles, newGenFiles)) {
                write = true;
                LoggingService.logDebug(
                    XMLBeansBuilderPlugin.getDefault(), "XMLBeans file " + file + " differs, writing new version");
            }
        }

        if (write) {

            FileOutputStream fos = null;
            try {
                // FileOutputStream truncates the existing content before the bytes are written.
                fos = new FileOutputStream(file);
                fos.write(buf, 0, count);
            }
            finally {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            }
        }
    }

    /** An OutputStream that compares its contents to a file in the FileSystem at the completion of the writing process. */
    static class IncrBinaryWriter extends ByteArrayOutputStream {

        private final IFile _ifile;
        private final File _file;
        private final Map<IFile, Long> _priorGenFiles;
        private final Map<IFile, Long> _newGenFiles;

        /**
         * False only for a file that was absent when the stream was created. In that case the
         * prior map is null and is never read.
         */
        private boolean fileExists = true;

        /**
         * @param file The file on disk
         */
        public IncrBinaryWriter(IFile ifile, File file, Map<IFile, Long> priorGenFiles,
            Map<IFile, Long> newGenFiles) {

            this._ifile = ifile;
            this._file = file;
            this._priorGenFiles = priorGenFiles;
            this._newGenFiles = newGenFiles;
        }

        public IncrBinaryWriter(IFile ifile, File file, Map<IFile, Long> newGenFiles) {
            this(ifile, file, null, newGenFiles);
            this.fileExists = false;
        }

        /**
         * @throws IOException on failed read/write
         */
        @Override
        public void close() throws IOException {
            // Nothing reaches disk until close. A stream that is never closed writes no file and
            // puts no CRC into newGenFiles.
            super.close();
            optionallyWriteFile(fileExists, buf, count, _ifile, _file, _priorGenFiles, _newGenFiles);
        }
    }

    /** A Writer that compares its contents to a file in the FileSystem at the completion of the writing process. */
    static class IncrFileWriter extends StringWriter {
        private final IFile _ifile;
        private final File _file;
        private final Map<IFile, Long> _priorGenFiles;
        private final Map<IFile, Long> _newGenFiles;

        private boolean fileExists = true;

        /**
         * @param file The file on disk
         */
        public IncrFileWriter(IFile ifile, File file, Map<IFile, Long> priorGenFiles,
            Map<IFile, Long> newGenFiles) {

            this._ifile = ifile;
            this._file = file;
            this._priorGenFiles = priorGenFiles;
            this._newGenFiles = newGenFiles;
        }

        public IncrFileWriter(IFile ifile, File file, Map<IFile, Long> newGenFiles) {
            this(ifile, file, null, newGenFiles);
            this.fileExists = false;
        }

        /**
         * @throws IOException on failed read/write
         */
        @Override
        public void close() throws IOException {
            super.close();

            // Encoded with the same charset that is written to disk, so the CRC is computed over
            // exactly the bytes of the file.
            String str = getBuffer().toString();
            byte[] bytes = null;

            if (CHARSET == null) {

                // Fall back to the platform default charset
                bytes = str.getBytes();
            }
            else {

                bytes = str.getBytes(CHARSET.name());
            }

            optionallyWriteFile(fileExists, bytes, bytes.length, _ifile, _file, _priorGenFiles, _newGenFiles);
        }
    }
}
