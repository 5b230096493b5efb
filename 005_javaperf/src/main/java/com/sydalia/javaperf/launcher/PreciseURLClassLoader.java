/*
 * Defines classes by reading their bytes straight from a URLClassPath, passing them through
 * Instrumenter.instrument, then calling defineClass with a CodeSource built from the resource's
 * URL and certificates. findClass runs findClassImpl in a privileged block. findClassImpl rejects
 * a reentrant load of the same path, takes bytes from a small one-shot cache or fetches them with
 * fetchResource, and defines the package with sealing checks. It keeps the original bytes if
 * instrumentation throws or returns null. A null parent is replaced by a BootstrapClassLoader, and
 * static helpers write the private ClassLoader parent and URLClassLoader acc fields by reflection.
 */
package com.sydalia.javaperf.launcher;

import com.sydalia.javaperf.instrumenter.Instrumenter;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import com.sydalia.javaperf.util.URLClassPath;
import com.sydalia.javaperf.util.URLClassPath.Resource;

/**
 * URLClassLoader that fetches class resources directly from its URLClassPath
 * and passes the class bytes through the instrumenter before defining them.
 */
public class PreciseURLClassLoader extends URLClassLoader
{
	
	/**
	 * Class: BootstrapClassLoader
	 * Desc:  Stand-in for the bootstrap class loader; classes of the agent's
	 *        boot jar or classes directory are loaded by the system class loader.
	 */
	private static final class BootstrapClassLoader extends URLClassLoader
	{
		/**
		 * Captured at construction; used to find and load the classes that are redirected away
		 * from the empty bootstrap-level path.
		 */
		private final ClassLoader systemClassLoader = getSystemClassLoader();
		
		BootstrapClassLoader()
		{
			// Empty URL list and null parent, so super.loadClass only finds what the bootstrap
			// loader holds.
			super(new URL[0], null);
		}

		protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			// For example "a.b.C" becomes "a/b/C.class".
			String resourceName = name.replace('.', '/').concat(".class");

			String resource_url = null;
			// getResource returns null when the class is not on the system class path; the
			// resulting exception is swallowed and resource_url stays null.
			try
			{
				resource_url = systemClassLoader.getResource(resourceName).toString();
			}
			catch (Throwable t)
			{
			}

			// Only classes whose URL contains one of these two path fragments go to the system
			// class loader; every other class goes to the bootstrap path through super.
			if ((resource_url != null) &&
				((resource_url.indexOf("/indepthj2eeboot.jar!") >= 0) ||
				 (resource_url.indexOf("/products/j2ee/classes/") >= 0)) )
			{
				Class cl = systemClassLoader.loadClass(name);
				if (resolve) resolveClass(cl);
				return cl;
			}
			return super.loadClass(name, resolve);
		}
	}

	/**
	 * Set lazily by fetchResource when still null; subclasses may assign it directly.
	 */
	protected URLClassPath urlClassPath;
	/**
	 * Maps a resource path to Object[4] {bytes, CodeSource, code source URL, Manifest};
	 * findClassImpl removes each entry when it uses it.
	 */
	private Map cachedResources = new HashMap();
	/**
	 * Resource paths of classes currently being defined, used to catch a class whose definition
	 * asks for itself again.
	 */
	private Set pendingPaths = new HashSet();

	//
	// Trace support
	//

	private static final Trace trace = Trace.getInstance(PreciseURLClassLoader.class);
	/**
	 * Refreshed by the listener below whenever the trace configuration changes.
	 */
	private static boolean debug = false;
	static
	{
		debug = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
		trace.addTraceListener(
			new TraceListener() 
				{ 
					public void traceChanged(Trace t) 
					{ 
						debug = t.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC); 
					} 
				}
		);
	}

	//
	// Reflective access to the private ClassLoader parent field.
	//
	private static final Field parent;
	static
	{
		Field pfield = null;
		try
		{
			pfield = ClassLoader.class.getDeclaredField("parent");
			pfield.setAccessible(true);
		}
		catch (Throwable t)
		{
			trace.log(TraceLevel.ERROR, "unexpected", t);
		}
		parent = pfield;
	}

	private static final Field acc;
	static
	{
		Field afield = null;
		try
		{
			// URLClassLoader's private acc field; newInstance overwrites it with the caller's
			// AccessControlContext.
			afield = URLClassLoader.class.getDeclaredField("acc");
			afield.setAccessible(true);
		}
		catch (Throwable t)
		{
			trace.log(TraceLevel.ERROR, "unexpected", t);
		}
		acc = afield;
	}


	PreciseURLClassLoader(ClassLoader parent)
	{
		// Starts with no URLs; classes are then found only through urlClassPath, which a subclass
		// assigns or fetchResource builds.
		super(new URL[0], getParentClassLoader(parent));
	}

	public PreciseURLClassLoader(URL[] urls)
	{
		super(urls);
	}

	public PreciseURLClassLoader(URL[] urls, ClassLoader parent)
	{
		super(urls, getParentClassLoader(parent));
	}

	public PreciseURLClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory)
	{
		super(urls, getParentClassLoader(parent), factory);
	}

	private static ClassLoader getParentClassLoader(ClassLoader cl)
	{
		// A null parent means the bootstrap loader in the ClassLoader API; a new
		// BootstrapClassLoader is created on each call.
		return (cl != null)? cl : new BootstrapClassLoader();
	}

	/**
	 * Returns null for a null loader, which makes fetchResource report the resource as missing.
	 */
	URLClassPath fetchURLClassPath(final URLClassLoader loader)
	{
		// The loader's own class path, without its parent's.
		return loader != null ? new URLClassPath(loader) : null;
	}

	//
	// Override of URLClassLoader.findClass() so that resources are fetched with
	// URLClassPath.getResource(name, false) and class bytes are instrumented.
	//
	protected Class findClass(final String name) throws ClassNotFoundException
	{
		try
		{
			// Runs the lookup with this class's own privileges instead of those of the calling
			// code.
			return (Class)AccessController.doPrivileged(
				new PrivilegedExceptionAction()
				{
					public Object run() throws Exception
					{
						return findClassImpl(name);
					}
				}
			);
		}
		catch (PrivilegedActionException e)
		{
			// Unwraps the cause: ClassNotFoundException, runtime exceptions and errors are
			// rethrown as they are, and any other checked exception is printed and turned into a
			// LinkageError.
			final Throwable t = e.getException();
			if (t instanceof ClassNotFoundException) throw (ClassNotFoundException)t;
			if (t instanceof RuntimeException) throw (RuntimeException)t;
			if (t instanceof Error) throw (Error)t;
			t.printStackTrace();
			throw new LinkageError();
		}
	}

	private Class findClassImpl(String className) throws ClassNotFoundException
	{
		trace.log(TraceLevel.DEBUG, this, "find_class", className);

		// For example "p.Q$1" becomes "p/Q$1.class".
		String resourcePath = className.replace('.', '/').concat(".class");
		Resource resource = null;
		Manifest manifest = null;

		byte[] classBytes = null;
		CodeSource codesource = null;
		URL codesourceURL = null;

		try
		{
			// A second entry for the same path before the first one finishes is reported as
			// ClassCircularityError; the finally block removes the path on every exit, including
			// failures.
			if (pendingPaths.contains(resourcePath))
				throw new ClassCircularityError(className);
			pendingPaths.add(resourcePath);

			synchronized (cachedResources)
			{
				// remove rather than get, so each cached entry serves exactly one definition.
				Object[] cache = (Object[])cachedResources.remove(resourcePath);
				if (cache != null)
				{
					classBytes = (byte[])cache[0];
					codesource = (CodeSource)cache[1];
					codesourceURL = (URL)cache[2];
					manifest = (Manifest)cache[3];
				}
				else
				{
					resource = fetchResource(resourcePath);
					if (resource == null) throw new ClassNotFoundException(className);
					classBytes = resource.getBytes();

					// Get (class)code source.

					codesourceURL = resource.getCodeSourceURL();
					codesource = new CodeSource(codesourceURL, resource.getCertificates());
				}
			}

			// Pre-cache the SecurityManager's inner classes when the SecurityManager itself is loaded.
			if ("com.ibm.ws.security.core.SecurityManager".equals(className))
			{
				synchronized (cachedResources)
				{
					// Fetches the two inner classes' bytes while the outer class is being defined,
					// so their later findClassImpl calls read them from cachedResources instead of
					// the class path.
					cacheClass("com.ibm.ws.security.core.SecurityManager$1");
					cacheClass("com.ibm.ws.security.core.SecurityManager$2");
				}
			}

			trace.log(TraceLevel.DEBUG, this, "codesource", codesource);

			// On a cache hit resource is null, so definePackage has only the cached URL and
			// manifest to work with.
			definePackage(className, resource, codesourceURL, manifest);

			byte[] instrumentedBytes = null;

			try
			{
				// Gets this loader, the class name and the full byte range; a throw is logged and
				// the class is still defined.
				instrumentedBytes = Instrumenter.instrument(this, className, classBytes, 0, classBytes.length, null);
			}
			catch (Throwable t)
			{
				trace.log(TraceLevel.ERROR, this, "unexpected", t);
			}

			// A null result leaves the uninstrumented bytes in place.
			if (instrumentedBytes != null) classBytes = instrumentedBytes;

			return defineClass(className, classBytes, 0, classBytes.length, codesource);
		}
		catch (IOException e)
		{
			// A failure while reading the class is reported as a missing class, with the cause
			// attached.
			throw new ClassNotFoundException(className, e);
		}
		finally
		{
			pendingPaths.remove(resourcePath);
		}
	}

	Resource fetchResource(String path)
	{
		// Returns null for a null path or when no class path can be built; only this loader's own
		// URLClassPath is searched.
		if (path == null) return null;

		if (urlClassPath == null)
		{
			urlClassPath = fetchURLClassPath(this);
			if (urlClassPath == null) return null;
		}

		return urlClassPath.getResource(path, false);
	}

	private void cacheClass(String className)
	{
		cacheResource(className.replace('.', '/').concat(".class"));
	}

	private void cacheResource(String path)
	{
		// An IOException from getBytes means no entry is stored, so findClassImpl later fetches
		// that class from the class path as usual.
		try
		{
			Resource resource = fetchResource(path);
			if (resource == null) return;

			// The slot order must match the reads in findClassImpl: 0 bytes, 1 CodeSource, 2 code
			// source URL, 3 manifest.
			Object[] cache = new Object[4];

			cache[0] = resource.getBytes();

			cache[1] = new CodeSource(resource.getCodeSourceURL(), resource.getCertificates());

			// A failure here or on the manifest leaves that slot null, and the entry is still
			// stored.
			try { cache[2] = resource.getCodeSourceURL(); }
			catch (Throwable t) {}

			try { cache[3] = resource.getManifest(); }
			catch (Throwable t) {}

			cachedResources.put(path, cache);
		}
		catch (IOException e)
		{
		}
	}

	private void definePackage(String className, Resource resource, URL codesourceURL, Manifest manifest) throws IOException
	{
		int i = className.lastIndexOf('.');
		// Classes in the default package, with no dot in the name, need no package.
		if (i < 0) return;

		// For example "a.b.C" gives "a.b".
		String packageName = className.substring(0, i);

		if ((codesourceURL == null) && (resource != null)) codesourceURL = resource.getCodeSourceURL();

		Package pack = getPackage(packageName);

		if (pack != null)  // Package is already defined.
		{
			if (pack.isSealed())
			{
				// A sealed package accepts further classes only from the URL it was sealed with;
				// any other URL raises SecurityException.
				if (!pack.isSealed(codesourceURL)) throw new SecurityException(
					"sealing violation: package " + packageName + " is sealed");
			}
			else
			{
				if ((manifest == null) && (resource != null)) manifest = resource.getManifest();
				// An unsealed package that is already defined cannot be sealed by a later class
				// whose manifest asks for sealing.
				if ((manifest != null) && isSealed(packageName, manifest)) throw new SecurityException(
					"sealing violation: can't seal package " + packageName + ": already loaded");
			}
		}
		else
		{
			// Package to be defined.

			if ((manifest == null) && (resource != null)) manifest = resource.getManifest();

			if (manifest != null)
			{
				// URLClassLoader reads the version attributes and sealing from the manifest here.
				definePackage(packageName, manifest, codesourceURL);
			}
			else
			{
				// With no manifest, the package gets no version information and is not sealed.
				definePackage(packageName, null, null, null, null, null, null, null);
			}
		}
	}

	private boolean isSealed(String packageName, Manifest manifest)
	{
		String pathSpec = packageName.replace('.', '/').concat("/");
		Attributes attr = null;
		String sealedSpec = null;

		// Per-entry attributes for the path, such as "a/b/" for package "a.b", win over the main
		// section, which is read only when the entry has no Sealed value. Only "true", in any
		// case, counts as sealed; a missing value means not sealed.
		if ((attr = manifest.getAttributes(pathSpec)) != null) sealedSpec = attr.getValue(Attributes.Name.SEALED);
		if ((sealedSpec == null) && ((attr = manifest.getMainAttributes()) != null)) sealedSpec = attr.getValue(Attributes.Name.SEALED);
		return "true".equalsIgnoreCase(sealedSpec);
	}

	//
	// Method to set our parent classloader if the current parent is null.
	//
	public static void setParent(ClassLoader cl)
	{
		try
		{
			// Only a null parent is replaced; an existing parent is left unchanged.
			Object loader = parent.get(cl);
			if (loader == null)
			{
				parent.set(cl, new BootstrapClassLoader());
			}
		}
		catch (Throwable t)
		{
			trace.log(TraceLevel.ERROR, "unexpected", t);
		}
	}

	public static URLClassLoader newInstance(final URL[] urls)
	{
		// Captured before doPrivileged, so the loader keeps the caller's context and not the
		// privileged one.
		AccessControlContext acc = AccessController.getContext();
		final URLClassLoader l = (URLClassLoader)AccessController.doPrivileged(
			new PrivilegedAction() 
				{
					public Object run() 
					{
						return new PreciseURLClassLoader(urls);
					}
				}
		);
		// If setting the field fails, the error is logged and the loader is still returned.
		setAccessControlContext(l, acc);
		return l;
	}

	public static URLClassLoader newInstance(final URL[] urls, final ClassLoader parent)
	{
		AccessControlContext acc = AccessController.getContext();
		final URLClassLoader l = (URLClassLoader)AccessController.doPrivileged(
			new PrivilegedAction()
				{
					public Object run()
					{
						return new PreciseURLClassLoader(urls, parent);
					}
				}
		);
		setAccessControlContext(l, acc);
		return l;
	}

	private static void setAccessControlContext(URLClassLoader loader, AccessControlContext control)
	{
		try
		{
			acc.set(loader, control);
		}
		catch (Throwable t)
		{
			trace.log(TraceLevel.ERROR, "unexpected", t);
		}
	}
}
