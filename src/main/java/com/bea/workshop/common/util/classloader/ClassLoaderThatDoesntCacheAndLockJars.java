package com.bea.workshop.common.util.classloader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads classes and resources from jars (or class folders) given as file URLs. Each read opens
 * the jar, copies the entry and closes the jar again, so no jar stays open, locked or cached and
 * a library jar can be replaced while the workbench runs. The parent is asked first.
 */
public class ClassLoaderThatDoesntCacheAndLockJars extends ClassLoader {

    private final File[] fJars;

    public ClassLoaderThatDoesntCacheAndLockJars(URL[] urls, ClassLoader parent) {
        super(parent);
        fJars = new File[urls.length];
        for (int i = 0; i < urls.length; i++) {
            try {
                fJars[i] = new File(urls[i].toURI());
            }
            catch (URISyntaxException | IllegalArgumentException e) {
                fJars[i] = new File(urls[i].getPath());
            }
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String entry = name.replace('.', '/') + ".class";
        for (File jar : fJars) {
            byte[] bytes = read(jar, entry);
            if (bytes != null) {
                return defineClass(name, bytes, 0, bytes.length);
            }
        }
        throw new ClassNotFoundException(name);
    }

    @Override
    protected URL findResource(String name) {
        for (File jar : fJars) {
            URL url = resource(jar, name);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) {
        List<URL> urls = new ArrayList<URL>();
        for (File jar : fJars) {
            URL url = resource(jar, name);
            if (url != null) {
                urls.add(url);
            }
        }
        return Collections.enumeration(urls);
    }

    /**
     * @return A URL that serves the entry's bytes as read now, so opening it touches no jar; null
     *         when the jar or folder does not hold the entry.
     */
    private static URL resource(File jar, String name) {
        final byte[] bytes = read(jar, name);
        if (bytes == null) {
            return null;
        }
        try {
            return new URL(null, "jar:" + jar.toURI() + "!/" + name, new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) {
                    return new URLConnection(u) {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public InputStream getInputStream() {
                            return new ByteArrayInputStream(bytes);
                        }
                    };
                }
            });
        }
        catch (IOException e) {
            // not a URL we can make: skip it
            return null;
        }
    }

    /**
     * @return The entry's bytes, or null when the jar or folder does not hold it.
     */
    private static byte[] read(File jar, String name) {
        try {
            if (jar.isDirectory()) {
                File file = new File(jar, name);
                return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            }
            try (ZipFile zip = new ZipFile(jar)) {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) {
                    return null;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    return in.readAllBytes();
                }
            }
        }
        catch (IOException e) {
            return null;
        }
    }
}
