/*
 * Loads BindingConfigImpl in a separate class loader and calls its forConfigDocuments method
 * reflectively, turning xsdconfig configs, Java files and a classpath into a BindingConfig. The
 * class loader is built from the jars of the project's library bundle plus a tools.jar. The loader
 * and the method are cached in static fields and are rebuilt when the method is null or the
 * project's library bundle ID differs from the cached one. createBindingConfig switches the
 * thread's context class loader to this loader for the call and then restores the original.
 */
package com.bea.workshop.xmlbeans.core.builder.verdep;

import com.bea.workshop.common.util.classloader.ClassLoaderThatDoesntCacheAndLockJars;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansFacet;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.BindingConfig;
import org.apache.xmlbeans.impl.xb.xmlconfig.ConfigDocument;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public final class BindingConfigUtil {
	/**
	 * Both are set up on the first call that finds forConfigDocuments null, and set up again when a
	 * project names another library bundle than the one they were made from.
	 */
	private static ClassLoader	bindingConfigClassLoader	= null;
	private static Method		forConfigDocuments			= null;
	private static String		bindingConfigLibraryBundleID	= null;

	protected static BindingConfig createBindingConfig(IProject project, ConfigDocument.Config[] configs,
			File[] javaFiles, File[] classpath) throws CoreException {

		// first we need to stuff the tools.jar into the classloader
		Thread thread = Thread.currentThread();
		ClassLoader threadClassLoader = thread.getContextClassLoader();
		BindingConfig config = null;
		try {
			initializeBindingConfigClassLoader(project);
			thread.setContextClassLoader(bindingConfigClassLoader);
			// forConfigDocuments is static, so the invoke target is null and the three arrays are
			// passed as its arguments in this order.
			config = (BindingConfig) forConfigDocuments.invoke(null, configs, javaFiles, classpath);

		} catch (Exception e) {
			throw new CoreException(new Status(Status.ERROR, "com.bea.workshop.xmlbeans.core", 0, XMLBeansBuilderPlugin
					.getResourceString("error-bindingconfig"), e));
		} finally {
			// Because this runs in finally, the caller's context loader is restored even when
			// initialization or the invoke throws.
			thread.setContextClassLoader(threadClassLoader);
		}
		return config;
	}

	protected static void initializeBindingConfigClassLoader(IProject project) throws CoreException {
		String libraryBundleID = XMLBeansFacet.getLibraryBundleID(project);
		if (forConfigDocuments == null || !libraryBundleID.equals(bindingConfigLibraryBundleID)) {
			try {
				// Cleared first, and the bundle ID is only stored after success, so a failed
				// rebuild leaves the cache invalid and the next call tries again instead of
				// reusing a method from the old bundle.
				forConfigDocuments = null;
				List<URL> urls = new ArrayList<URL>();
				urls.addAll(collectPluginJars(libraryBundleID));
				urls.add(findToolsJar());

				bindingConfigClassLoader = new ClassLoaderThatDoesntCacheAndLockJars(urls
						.toArray(new URL[0]), XMLBeansProcessor.class.getClassLoader()) {
					@Override
					public Class<?> loadClass(String name) throws ClassNotFoundException {
						// Classes in these two packages are loaded child-first from this loader's
						// own jars, so they come from the selected library bundle rather than the
						// parent loader. Every other class is delegated normally.
						if (name.startsWith("org.apache.xmlbeans.impl.config")
								|| name.startsWith("org.apache.xmlbeans.impl.jam")) {
							Class c = findLoadedClass(name);
							if (c == null)
								c = findClass(name);
							return c;
						}
						return super.loadClass(name);
					}
				};

				Class bindingConfigImpl = bindingConfigClassLoader.loadClass(
						"org.apache.xmlbeans.impl.config.BindingConfigImpl");

				// Takes the first public method named forConfigDocuments. If no such method is
				// found, the field stays null and the next call rebuilds the loader.
				Method[] methods = bindingConfigImpl.getMethods();
				for (Method method: methods) {
					if (method.getName().equals("forConfigDocuments")) {
						forConfigDocuments = method;
						break;
					}
				}
				bindingConfigLibraryBundleID = libraryBundleID;
			} catch (Exception e) {
				throw new CoreException(new Status(Status.ERROR, "com.bea.workshop.xmlbeans.core", 0, XMLBeansBuilderPlugin
						.getResourceString("error-getting-binding-config-classloader"), e));
			}
		}
	}

	private static URL findToolsJar() throws IOException {
		//get the suntools bundle
		Bundle bundle = Platform.getBundle("com.bea.workshop.thirdparty.suntools");

		//get the tools.jar entry
		URL url = bundle.getEntry("tools.jar");
		return Platform.asLocalURL(url);
	}

	private static List<URL> collectPluginJars(String pluginId) throws IOException {
		List<URL> ret = new ArrayList<URL>();
		Bundle bundle = Platform.getBundle(pluginId);
		// Bundle-ClassPath is a comma-separated list of paths inside the bundle. Entries that
		// cannot be found are skipped, and the ones found are converted to local file URLs the
		// class loader can open.
		String cp = bundle.getHeaders().get("Bundle-ClassPath").toString();
		String[] entries = cp.split(",");
		for (String entry: entries) {
			URL url = Platform.find(bundle, new Path(entry.trim()));
			if (url != null) {
				url = Platform.asLocalURL(url);
				ret.add(url);
			}
		}
		return ret;
	}


}
