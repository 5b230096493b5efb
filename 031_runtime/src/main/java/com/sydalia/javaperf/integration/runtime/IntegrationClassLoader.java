package com.sydalia.javaperf.integration.runtime;

import com.sydalia.javaperf.plugin.NonInstrumentableClassLoader;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.util.URLClassPath;
import com.sydalia.javaperf.util.URLClassPath.Resource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * i3 URL classloader implementation.
 *
 * Respects "java" packages.
 *
 */
public abstract class IntegrationClassLoader extends URLClassLoader implements NonInstrumentableClassLoader {
	/**
	 * URL class path object to get class bytes.
	 */
	private final URLClassPath urlClassPath;
	/**
	 * Packages defined by this class loader, by package name.
	 */
	private final Map packages = new HashMap();
	/**
	 * Flag used to indicate that we are defining a package, so any call to {@link #getPackage(String)}
	 * to get parent package information may return incompatible information.
	 */
	private boolean definePackage;
	/**
	 * ClassLoader.findBootstrapClass reflection method object to call directly to bypass
	 * URL class loader loading if needed.
	 */
	private static final Method findBootstrapClass = findBootstrapClass();
	/**
	 * Set only when the method is found on the JRockit class, whose method is static and so is
	 * invoked with a null target.
	 */
	private static boolean findBootstrapIsStatic = false;

	/**
	 * Collection of registered listeners
	 */
	private static final List listeners = new LinkedList();

	/**
	 * Collection of initialized listeners.
	 */
	private static final Set initialized = new HashSet();

	/**
	 * Lazily filled caches of looked-up classes; each is filled on first use through classForName.
	 */
	static Class urlClassLoaderClass;
	static Class stringClass;
	static Class classLoaderClass;

	/**
	 * Adds an integration class loader listener.
	 *
	 * @param listener integration class loader listener to add if not already added.
	 */
	public static void addIntegrationClassLoaderListener(IntegrationClassLoaderListener listener) {
		// The listener is notified at once if configuration is already initialized; otherwise it
		// waits for fireClassLoadersAvailable. The initialized set keeps either path from
		// notifying a listener twice.
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
			if (RuntimeConfiguration.getInstance().isInitialized() && !initialized.contains(listener)) {
				initialized.add(listener);
				listener.classLoadersAvailable();
			}
		}
	}

	/**
	 * Removes an integration class loader listener.
	 *
	 * @param listener integration class loader listener to remove.
	 */
	public static void removeIntegrationClassLoaderListener(IntegrationClassLoaderListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
			initialized.remove(listener);
		}
	}

	/**
	 * Notifies all listeners about newly available i3 class loaders.
	 */
	static void fireClassLoadersAvailable() {
		synchronized (listeners) {
			// Iterates over a copy so a listener that registers or removes listeners from its
			// callback does not break the iteration.
			Iterator listenerIterator = new ArrayList(listeners).iterator();
			while (listenerIterator.hasNext()) {
				IntegrationClassLoaderListener listener = (IntegrationClassLoaderListener) listenerIterator.next();
				if (initialized.contains(listener)) {
					continue;
				}
				// Marked before the call, so a listener that throws is still treated as notified
				// and is not called again.
				initialized.add(listener);
				try {
					listener.classLoadersAvailable();
				} catch (Throwable ignored) {
					TraceTrace.ignored(null, ignored);
				}
			}
		}
	}

	/**
	 * Constructs class loader instance.
	 *
	 * @param parent parent classloader.
	 */
	IntegrationClassLoader(ClassLoader parent) {
		// Starts with no URLs; entries are added later through the addExtension methods.
		super(new URL[0], parent);
		// This loader's own class path, so that loadClass0 can define classes straight from it.
		urlClassPath = new URLClassPath(this);
	}

	protected void addExtensionDirs(File[] extensionDirs) {
		if (extensionDirs == null)
			return;
		// Snapshot of current URLs, so repeated directories or files are not added twice within
		// one call.
		Set urls = new HashSet(Arrays.asList(getURLs()));
		Iterator extensionDirIterator = Arrays.asList(extensionDirs).iterator();
		while (extensionDirIterator.hasNext()) {
			File extensionDir = (File) extensionDirIterator.next();
			addExtensionDir(extensionDir, urls);
		}
	}

	protected void addExtensionDir(File extensionDir) {
		if (extensionDir == null)
			return;
		Set urls = new HashSet(Arrays.asList(getURLs()));
		addExtensionDir(extensionDir, urls);
	}

	protected void addExtensionDir(File extensionDir, Set urls) {
		// listFiles returns null when the path is not a directory or cannot be read; nothing is
		// added then.
		File files[] = extensionDir.listFiles();
		if (files == null)
			return;
		Iterator fileIterator = Arrays.asList(files).iterator();
		while (fileIterator.hasNext()) {
			File file = (File) fileIterator.next();
			addExtension(file, urls);
		}
	}

	protected void addExtension(File dir, String name) {
		File file = new File(dir, name);
		addExtension(file);
	}

	protected void addExtension(File extension) {
		Set urls = new HashSet(Arrays.asList(getURLs()));
		addExtension(extension, urls);
	}

	private void addExtension(File extension, Set urls) {
		try {
			// Each directory entry becomes a separate class path URL, for example lib/ext/a.jar.
			// Failures are traced and skipped so that one bad entry does not stop the rest.
			URL url = extension.toURL();
			if (!urls.contains(url)) {
				urls.add(url);
				addURL(url);
			}
		} catch (Throwable unexpected) {
			TraceTrace.unexpected(this, unexpected);
		}
	}

	protected void addExtension(URL url) {
		Set urls = new HashSet(Arrays.asList(getURLs()));
		if (!urls.contains(url)) {
			urls.add(url);
			addURL(url);
		}
	}

	/**
	 * Delegates to the runtime configuration, so every instance reports the same state.
	 */
	public boolean isInitialized() {
		return RuntimeConfiguration.getInstance().isInitialized();
	}

	/**
	 * This method enables child class loader to define its own packages "re-defining" packages from parent
	 * class loader.
	 *
	 * @param packageName package name
	 * @return the package, or <code>null</code> if not found.
	 */
	protected Package getPackage(String packageName) {
		synchronized (packages) {
			// While a package is being defined here, lookups see only this loader's own packages.
			// This lets a child define a package already defined by a parent loader.
			if (definePackage) {
				return (Package) packages.get(packageName);
			} else {
				return super.getPackage(packageName);
			}
		}
	}

	/**
	 * Overrides package definition accepting full set of package attributes.
	 *
	 * @param packageName			package name
	 * @param specificationTitle 	specification title
	 * @param specificationVersion	specification version
	 * @param specificationVendor	specification vendor
	 * @param implementationTitle	implementation title
	 * @param implementationVersion	implementation version
	 * @param implementationVendor	implementation vendor
	 * @param sealBase				seal base
	 * @return defined package.
	 */
	protected Package definePackage(
		String packageName,
		String specificationTitle,
		String specificationVersion,
		String specificationVendor,
		String implementationTitle,
		String implementationVersion,
		String implementationVendor,
		URL sealBase) {
		synchronized (packages) {
			// The previous flag value is restored, not cleared, because defineClass may already
			// have it set when this runs re-entrantly.
			boolean definePackageOld = definePackage;
			definePackage = true;
			try {
				Package pkg = super.definePackage(packageName, specificationTitle, specificationVersion, specificationVendor, implementationTitle, implementationVersion, implementationVendor, sealBase);
				packages.put(packageName, pkg);
				return pkg;
			} finally {
				definePackage = definePackageOld;
			}
		}
	}

	/**
	 * Constructs list of URLs of the entries of the i3cache "ps" directory.
	 *
	 * @return URLs of the i3cache "ps" directory contents.
	 */
	protected URL[] getI3PSCacheURLs() {
		File i3CacheDir = new File(getI3CacheDir(), "ps");
		// Only logs an invalid directory; listFiles then returns null and an empty array results.
		if (i3CacheDir == null || !i3CacheDir.isDirectory()) {
			TraceTrace.log(new StringBuffer().append("i3cache dir is invalid: ").append(System.getProperty("indepth.j2ee.home")).toString());
		}
		List javaCacheURLs = new ArrayList();
		File files[] = i3CacheDir.listFiles();
		// A null listing yields length 0, so the result is empty, never null.
		for (int length = files != null ? files.length : 0, i = 0; i < length; i++) {
			try {
				javaCacheURLs.add(files[i].toURL());
			} catch (MalformedURLException unexpected) {
				//Should never happen.
				TraceTrace.unexpected(this, unexpected);
			}
		}
		return (URL[]) javaCacheURLs.toArray(new URL[0]);
	}

	protected URL[] getI3LIBCacheURLs() {
		File i3CacheDir = new File(getI3CacheDir(), "lib");
		if (i3CacheDir == null || !i3CacheDir.isDirectory()) {
			TraceTrace.log(new StringBuffer().append("i3cache dir is invalid: ").append(System.getProperty("indepth.j2ee.home")).toString());
		}
		List javaCacheURLs = new ArrayList();
		File files[] = i3CacheDir.listFiles();
		for (int length = files != null ? files.length : 0, i = 0; i < length; i++) {
			try {
				javaCacheURLs.add(files[i].toURL());
			} catch (MalformedURLException unexpected) {
				//Should never happen.
				TraceTrace.unexpected(this, unexpected);
			}
		}
		return (URL[]) javaCacheURLs.toArray(new URL[0]);
	}


	/**
	 * Returns null on failure; new File(null, "ps") then resolves relative to the working
	 * directory.
	 */
	protected File getI3CacheDir() {
		try {
			return I3CacheManager.getI3CacheDir();
		} catch (Exception e) {
			TraceTrace.unexpected(this, e);
		}
		return null;
	}

	/**
	 * Public access to loadClass (resolve == false).
	 *
	 * @param className class name to load.
	 * @return loaded class object.
	 * @throws ClassNotFoundException in case class was not loaded.
	 */
	public Class loadClass(String className) throws ClassNotFoundException {
		return loadClass(className, false);
	}

	/**
	 * Loads class given class name.
	 *
	 * @param className the name of class.
	 * @return the class object.
	 */
	protected synchronized Class loadClass(final String className, boolean resolve) throws ClassNotFoundException {
		// Lookup order: already loaded, then bootstrap for "java." names, then this loader's URLs,
		// then the parent chain. Classes on this loader's own path therefore win over the
		// parent's.
		Class cls = findLoadedClass(className);
		if (cls != null) {
			if (resolve) {
				resolveClass(cls);
			}
			return cls;
		}
		cls = findBootstrapClass(className);
		if (cls != null) {
			if (resolve) {
				resolveClass(cls);
			}
			return cls;
		}
		try {
			cls = (Class) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					return loadClass0(className);
				}
			});
			if (cls != null) {
				if (resolve) {
					resolveClass(cls);
				}
				return cls;
			}
		} catch (PrivilegedActionException cause) {
			// A ClassNotFoundException is rethrown unchanged; any other exception is wrapped with
			// the class name appended.
			Exception cause0 = cause.getException();
			if (cause0 instanceof ClassNotFoundException) {
				throw (ClassNotFoundException) cause0;
			}
			throw new ClassNotFoundException(new StringBuffer().append(cause.getMessage()).append(" for ").append(className).toString(), cause);
		}
		// Reached only when loadClass0 returns null, meaning the class is not on this loader's own
		// path.
		cls = super.loadClass(className, resolve);
		return cls;
	}

	private Class findBootstrapClass(String className) {
		if (findBootstrapClass != null) {
			// Only "java." classes are sent to the bootstrap lookup, so they are never defined
			// from this loader's URLs.
			if (className.startsWith("java.")) {
				boolean accessible = false;
				boolean setAccessible = false;
				try {
					accessible = findBootstrapClass.isAccessible();
					findBootstrapClass.setAccessible(true);
					setAccessible = true;
					// Invokes on null for the static JRockit method and on this loader otherwise.
					return (Class) (findBootstrapIsStatic ? findBootstrapClass.invoke(null, new String[]{className}) : findBootstrapClass.invoke(this, new String[]{className}));
				} catch (Throwable ignored) {
					TraceTrace.ignored(this, ignored);
					return null;
				} finally {
					if (setAccessible) {
						findBootstrapClass.setAccessible(accessible);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Loads class from this class loader's URL class path.
	 *
	 * @param className the name of class to load.
	 * @return the found class object or <code>null</code> if not found.
	 * @throws ClassNotFoundException if the class failed to call one of {@link ClassLoader} <code>define*Class</code> methods.
	 */
	private Class loadClass0(String className) throws ClassNotFoundException {
		// For example, a.b.C becomes the resource a/b/C.class.
		String resourceName = new StringBuffer().append(className.replace('.', '/')).append(".class").toString();
		if (urlClassPath != null) {
			Resource resource = urlClassPath.getResource(resourceName, true);
			if (resource != null) {
				try {
					return defineClass(className, resource);
				} catch (Throwable cause) {
					TraceTrace.ignored(this, cause);
					// A define failure (linkage or sealing errors) becomes ClassNotFoundException
					// so it passes through the privileged action.
					throw new ClassNotFoundException(new StringBuffer().append(cause.getMessage()).append(" for ").append(className).toString(), cause);
				}
			}
		}
		return null;
	}

	/**
	 * Defines class from resource.
	 *
	 * @param className class name.
	 * @param resource  {@link Resource} object from which to build the loaded class.
	 * @return the class object.
	 */
	private Class defineClass(String className, Resource resource) throws IOException {
		// Classes in the default package skip all package definition and sealing checks.
		int indexOfDot = className.lastIndexOf('.');
		URL url = resource.getCodeSourceURL();
		if (indexOfDot != -1) {
			String packageName = className.substring(0, indexOfDot);


			Package pkg;
			synchronized (packages) {
				boolean definePackageOld = definePackage;
				try {
					definePackage = true;
					// With the flag set, only packages defined by this loader are seen, never the
					// parent's.
					pkg = getPackage(packageName);
				} finally {
					definePackage = definePackageOld;
				}
			}
			Manifest manifest = null;
			if (pkg != null) {
				if (pkg.isSealed()) {
					// A sealed package accepts classes only from its sealing URL.
					if (!pkg.isSealed(url)) {
						throw new SecurityException(new StringBuffer().append("sealing violation: package ").append(packageName).append(" is sealed").toString());
					}
				} else {
					manifest = resource.getManifest();
					if (manifest != null && isSealed(packageName, manifest)) {
						// An already defined, unsealed package cannot become sealed by a later
						// jar.
						throw new SecurityException(new StringBuffer().append("sealing violation: can't seal package ").append(packageName).append(": already loaded").toString());
					}
				}
			} else {
				manifest = resource.getManifest();
				if (manifest != null) {
					definePackage(packageName, manifest, url);
				} else {
					definePackage(packageName, null, null, null, null, null, null, null);
				}
			}
		}
		byte[] bytes = resource.getBytes();
		Certificate certs[] = resource.getCertificates();
		CodeSource codeSource = new CodeSource(url, certs);
		Class cls = defineClass(className, bytes, 0, bytes.length, codeSource);
		return cls;
	}

	private boolean isSealed(String packageName, Manifest manifest) {
		// Per-entry manifest attributes take precedence; for example, package a.b is looked up
		// under "a/b/" before the main attributes are checked.
		String path = packageName.replace('.', '/').concat("/");
		Attributes attributes = manifest.getAttributes(path);
		String sealed = null;
		if (attributes != null) {
			sealed = attributes.getValue(Attributes.Name.SEALED);
		}
		if (sealed == null) {
			if ((attributes = manifest.getMainAttributes()) != null) {
				sealed = attributes.getValue(Attributes.Name.SEALED);
			}
		}
		// A missing or absent value counts as not sealed.
		return "true".equalsIgnoreCase(sealed);
	}

	private static Method findBootstrapClass() {
		Method findBootstrapClass = null;
		boolean methodExists = true;

		try {
			// Tries, in order: ClassLoader.findBootstrapClass, then JRockit's static version, then
			// ClassLoader.findLoadedClass as a fallback.
			findBootstrapClass = (classLoaderClass == null ? (classLoaderClass = classForName("java.lang.ClassLoader")) : classLoaderClass).getDeclaredMethod("findBootstrapClass", (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass));

			if (null != findBootstrapClass)
				return findBootstrapClass;

			if (TraceTrace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				TraceTrace.log(TraceLevel.DEBUG, "Method findBootstrapClass in java.lang.Classloader doesn't exist.");
			}

		} catch (NoSuchMethodException nsme) {
			methodExists = false;
			TraceTrace.log(TraceLevel.DEBUG, "No such method - findBootstrapClass", nsme);
		} catch (Throwable ignored) {
			TraceTrace.log(TraceLevel.DEBUG, "ignored", ignored);
		}


		//for JRockit JVM
		String jrockitClass = "jrockit.vm.Classes";
		// The JRockit lookup is tried only when the method is missing from ClassLoader, not after
		// other errors.
		if ((null == findBootstrapClass) && !methodExists) {
			try {
				Class jrockitClassObject = Class.forName(jrockitClass);
				findBootstrapClass = jrockitClassObject.getDeclaredMethod("findBootstrapClass", (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass));

				if (null != findBootstrapClass) {
					findBootstrapIsStatic = true;
					return findBootstrapClass;
				}

				if (TraceTrace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
					TraceTrace.log(TraceLevel.DEBUG, "Method findBootstrapClass in " + jrockitClass + " doesn't exist.");
				}

			} catch (ClassNotFoundException nfe) {
				if (TraceTrace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
					TraceTrace.log(TraceLevel.DEBUG, "ClassNotFound " + jrockitClass);
				}
			} catch (NoSuchMethodException m2) {
				methodExists = false;
			} catch (Throwable ignored) {
				TraceTrace.log(TraceLevel.DEBUG, "Ignored(2) " + ignored);
			}
		}

		// Still reached only if the JRockit lookup also reported a missing method; a missing
		// JRockit class leaves methodExists true and skips this step.
		if ((null == findBootstrapClass) && !methodExists) {
			try {
				findBootstrapClass = (classLoaderClass == null ? (classLoaderClass = classForName("java.lang.ClassLoader")) : classLoaderClass).getDeclaredMethod("findLoadedClass", (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass));
			} catch (NoSuchMethodException m2) {
				if (TraceTrace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
					TraceTrace.log(TraceLevel.DEBUG, "No such method in java.lang.ClassLoader: findBootstrapClass");
				}
			} catch (Throwable ignored) {
				TraceTrace.log(TraceLevel.DEBUG, "ignored(3)", ignored);
			}
		}
		return findBootstrapClass;
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an error so the lazy field initializers can call
			// this inline.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
