package com.sydalia.javaperf.launcher;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import com.sydalia.javaperf.util.URLClassPath;

/**
 * Class loader that is injected above an application class loader: it takes
 * over the application loader's class path and becomes its parent, so that
 * application classes are found and loaded (and instrumented) here, while
 * resource lookup is still done against the application class path.
 */
public class PreciseLoader extends PreciseURLClassLoader
{      
	
	//
	// Class to load application classes
	//
	private URLClassLoader appLoader;

	//
	// Class to load resources
	//
	private URLClassLoader resLdr = (URLClassLoader)PreciseLoader.class.getClassLoader();

	//
	// Trace support
	//
	private static final Trace trace = Trace.getInstance(PreciseLoader.class);
	/**
	 * Cached copy of the DIAGNOSTIC check, so loadClass pays for no level lookup on each call; the
	 * listener keeps it current when trace levels change.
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
	// Constructor used to inject the agent above the application 
	// class loader.
	//
	public PreciseLoader(ClassLoader app_ldr) throws Exception
	{
		// Takes the application loader's own parent, so this loader can sit between that parent
		// and the application loader without a delegation loop.
		super(app_ldr.getParent());
		appLoader = (URLClassLoader)app_ldr;
		injectAboveAppLdr();
	}

	public void initialize()
	{
		trace.log(TraceLevel.INFO, this, "Using launcher version 7.");
		
		LauncherPlugIn.getInstance();
	}
	
	public String toString()
	{
		return super.toString() + "[version 7]";
	}

	//
	//	Set up the agent class loader to work
	//
	private void injectAboveAppLdr() throws Exception
	{
		// force URLClassPath initialization
		getURLs();
		// Reflects on the JDK-private ucp field, so this only works on runtimes whose
		// URLClassLoader has that field.
		java.lang.reflect.Field f = URLClassLoader.class.getDeclaredField("ucp");
		f.setAccessible(true);
		// Need to force a change to the parent classloader to ourselves.
		java.lang.reflect.Field parentField = ClassLoader.class.getDeclaredField("parent");
		parentField.setAccessible(true);
		/* Handle the resources lookup with a loader over the application
		loader's class path and parent.
		*/
		resLdr = new URLClassLoader(appLoader.getURLs(), appLoader.getParent());
		
		// get ucp from the app class loader, give it an empty ucp taken from a bogus
		// class loader and keep the original ucp for ourself.
		URLClassLoader app_dup = new URLClassLoader(new URL[0], null);
		// Order matters: take the application loader's class path before swapping in the empty
		// one, or it would be lost.
		this.urlClassPath = new URLClassPath(appLoader.getURLs());
		// With an empty class path the application loader can find nothing itself, so any class it
		// does not get from its parent, now this loader, fails there.
		f.set(appLoader, f.get(app_dup));
		// Delegation from the application loader now always reaches this loader first, which
		// defines and instrumented-loads the application classes.
		parentField.set(appLoader, this);
	}


	public URL[] getURLs()
	{					
		// Reports the parent's URLs, not the taken-over class path; before injection this loader's
		// own URL list is empty.
		return ((URLClassLoader)getParent()).getURLs(); 
	}

	public InputStream getResourceAsStream(String name)
	{								
		// Resources go through resLdr, which still holds the application URLs, since the
		// application loader's own class path is now empty.
		return resLdr.getResourceAsStream(name);
	}

	public URL getResource(String name)
	{					
		return resLdr.getResource(name);
	}

	public Enumeration findResources(String name) throws IOException
	{			
		return resLdr.getResources(name);
	}

	public Class loadClass(String className) throws ClassNotFoundException
	{
		// Fast path with no tracing; the traced path returns the same class.
		if (!debug) return super.loadClass(className);
		trace.log(TraceLevel.DEBUG, this, "load_class", className);
		Class cl = super.loadClass(className);
		trace.log(TraceLevel.VERBOSE, this, "class_loader", cl.getClassLoader());
		return cl;
	}

	/**
	 * This method is called by java.lang.ClassLoader.loadClass(String).
	 */
	protected Class loadClass(String className, boolean resolveIt) throws ClassNotFoundException
	{
		if (!debug) return super.loadClass(className, resolveIt);
		trace.log(TraceLevel.DEBUG, this, "load_class", className);
		Class cl = super.loadClass(className, resolveIt);
		trace.log(TraceLevel.VERBOSE, this, "class_loader", cl.getClassLoader());
		return cl;
	}

}
