/*
 * Reads the application configuration, puts its classpath ahead of the current ClassFinder
 * classpath, and passes each listed file to one shared FileInstrumenter. After the file loop it
 * serializes the HandleManager singleton into a jar named after the server id. The classpath must
 * be set before any file is instrumented. A failure on one file is logged and skipped, while a
 * failure writing the jar ends the run. main checks that the application file exists, runs
 * instrument, and always closes the instrumenter it created.
 */
package com.sydalia.javaperf.instrument.file;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.conf.Application;
import com.sydalia.javaperf.runtime.HandleManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.util.io.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * ApplicationInstrumenter iterates over the files in the configurations for instrumentation.
 */
public class ApplicationInstrumenter {
	
	/**
	 * One instance serves every file in the loop and is released only through close().
	 */
	private FileInstrumenter fileInstrumenter = new FileInstrumenter();
	
	/**
	 * Iterates over the list of files in the configuration and instruments them.
	 */
	public void instrument() throws Exception {

		trace.log(TraceLevel.INFO, "\nInstrumenting application: '" + ConfigManager.getApplicationXMLFileName() + "'...\n");
		
		Application application = InstrumentConfiguration.getInstance().readApplication();
		
		// Runs before the file loop so that classes on the supplied classpath can be found while
		// files are instrumented.
		setApplicationClasspath(application);
		
		
		Enumeration fileIter = application.enumerateFile();
		while (fileIter.hasMoreElements()) {
			// Catching Throwable per file lets the loop go on to the next file; only the message
			// is logged, without the stack trace.
			try {
				String fileName = (String) fileIter.nextElement();

				// Trimming drops whitespace that surrounds file names in the configuration.
				fileInstrumenter.instrumentFile(fileName.trim());
			}
			catch (Throwable ie) {
				trace.log(TraceLevel.WARNING, ie.getMessage());
			}
		}
		
		String serverId = ConfigManager.getServerId();
        trace.log(TraceLevel.INFO, "Generating "+ serverId + ".jar...");
		// The jar is written after every file is instrumented, so it holds the handle state built
		// up by all of them; a write failure is logged and rethrown to the caller.
		try {
        	File i4j2eeJAR = generateI4J2EEJAR(serverId);
			trace.log(TraceLevel.INFO, "\n ***\n ***\n *** IMPORTANT\n ***\n\nThe generated " + serverId
					+ ".jar (" + i4j2eeJAR
					+ ") MUST be added to the classpath of the instrumented application.  "
					+ "It contains information that is required at runtime for "
					+ "Adaptive and conditional instrumentation to function properly.\n ***\n "
					+ "***\n ***\n\n");
        } catch (IOException cause) {
            trace.log(TraceLevel.WARNING, "cause", cause);
            throw cause;
        }

	}
	
	
	private File generateI4J2EEJAR(String serverId) throws IOException {
	    FileOutputStream file = null;
	    JarOutputStream jar = null;
	    
	    try {
    	    // The ".." step is resolved by getCanonicalFile, so a config directory /opt/jp/conf
    	    // gives /opt/jp/servers.
    	    File serversHome = new File(new File(ConfigManager.getGlobalConfigDirectoryName(), ".."), "servers").getCanonicalFile();
    	    // Continuing that example, server id s1 gives /opt/jp/servers/s1/lib/s1.jar.
    	    File path = new File(new File(new File(serversHome, serverId), "lib"), serverId + ".jar");
    	    
    	    // The mkdirs result is not checked, so a directory that cannot be made shows up as an
    	    // exception from FileOutputStream.
    	    path.getParentFile().mkdirs();
    	    
    	    file = new FileOutputStream(path);
    	    jar = new JarOutputStream(file);
    
    	    jar.putNextEntry(new JarEntry("com/sydalia/javaperf/runtime/HandleManagerData.ser"));
    	    try {
        	    // Closing the object stream only closes the jar entry, not the jar itself
        	    ObjectOutputStream out = new ObjectOutputStream(new FilterOutputStream(jar) {
                   public void close() throws IOException {
                       ((JarOutputStream) this.out).closeEntry();
                   }
               });
        	    out.writeObject(HandleManager.getInstance());
        	    out.close();
    	    } finally {
    	        // This also ends the entry when writeObject throws. After out.close() has already
    	        // closed it, ZipOutputStream does nothing on the second call because no entry is
    	        // open.
    	        jar.closeEntry();
    	    }
    	    
    	    return path;
	    } finally {
	        // The jar is closed before its underlying file. Close errors are swallowed so they
	        // cannot replace an exception from the try block.
	        if (jar != null) {
	            try { jar.close(); } catch (IOException ignored) {}
	        }
	        
	        if (file != null) {
	            try { file.close(); } catch (IOException ignored) {}
	        }
	    }
	}

	protected void setApplicationClasspath(Application application)
	{
		String classpath = application.getClasspath();
		// A missing classpath leaves the ClassFinder classpath unchanged.
		if (classpath != null) {
			validateClasspath(classpath.trim());
			ClasspathBuilder builder = new ClasspathBuilder();

			// Supplied classpath comes before the current one
			builder.addClasspath(classpath.trim());
			builder.addClasspath(ClassFinder.getClasspath());

			ClassFinder.setClasspath(builder.buildClasspath());
		}
	}
	
	protected void validateClasspath(String classpath)
	{
		trace.log(TraceLevel.INFO, "\nValidating application classpath...");
		// StringTokenizer splits on the platform separator and skips empty elements, so "a.jar::b"
		// yields two elements.
		StringTokenizer tokenizer = new StringTokenizer(classpath, File.pathSeparator);
		while (tokenizer.hasMoreTokens()) {
			String element = tokenizer.nextToken();
			File f = new File(element);
			// Problems are only warned about; every element is still added to the classpath by the
			// caller.
			if (!f.exists()) {
				trace.log(TraceLevel.WARNING, "\t'" + element + "' " + "does not exist.");
			} else if (!f.isDirectory()
					&& !StringUtilities.lower(element).endsWith(".jar")
					&& !StringUtilities.lower(element).endsWith(".zip")) {
				trace.log(TraceLevel.WARNING, "\t'" + element + "' " + "is not valid.");
			}
		}
	}
	
	public void close()
	{
		fileInstrumenter.close();
	}
	
	/**
	 * Prints to standard error and then exits the JVM with status 1, so it never returns.
	 */
	protected void usage(String message)	{
		if (message != null) {
			System.err.println("\n" + message);
		}
		
		String baseUsage = "\t" + this.getClass().getName() + " ";
		
		System.err.println("");
		System.err.println("usage: ");
		System.err.println(baseUsage + "<application file>");
		System.err.println(baseUsage + "-deinstrument");
		System.err.println("");
		System.err.println("examples: ");
		System.err.println(baseUsage + "/export/home/myapplication.xml");
		System.exit(1);
	}

	
	public static void main(String[] args) throws Exception {
		ApplicationInstrumenter i = null;

		try {
			// Check that the application file exists
			Path appFile = new Path(ConfigManager.getApplicationXMLFileName());
			if (!appFile.exists()) {
				throw new IOException("\n"
						+ "Unable to instrument using \n'" + ConfigManager.getApplicationXMLFileName() + "':\n"
								+ "(Refer to the samples directory for example application.xml files.)" + "\n");
			}
			i = new ApplicationInstrumenter();
			i.instrument();
		} catch (Throwable e) {
			e.printStackTrace();
			// Every failure, including a missing application file, is printed and then rethrown as
			// an IOException that carries only the message. The finally block closes the
			// instrumenter only if it was constructed.
			throw new IOException(e.getMessage());
		} finally {
			if (i != null) {
				i.close();
			}
		}
	}
	
	static Class applicationInstrumenterClass;

    /**
     * The class is resolved once through loadClass and cached in the static field before the Trace
     * is fetched.
     */
    private static final Trace
        trace = Trace.getInstance(applicationInstrumenterClass == null ? (applicationInstrumenterClass = ApplicationInstrumenter.loadClass("com.sydalia.javaperf.instrument.file.ApplicationInstrumenter")) : applicationInstrumenterClass);

	static Class loadClass(final java.lang.String className)
	{
		try
		{
			try
			{
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				// A missing class is reported as an error with the lookup failure as its cause.
				throw new NoClassDefFoundError().initCause(e);
			}
		}
		catch(final Throwable t)
		{
			// rethrow always throws, so the return statement only satisfies the compiler.
			throw rethrow(t); // NOT REACHED!
		}
	}

	/**
	 * Because of erasure, the cast to T is never checked, which lets any Throwable escape without
	 * a throws clause.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable>RuntimeException rethrow(Throwable t) throws T
	{
		throw (T)t;
	}
	
}
