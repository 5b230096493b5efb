/*
 * Prints the rt.xml resource bundled alongside this class to standard output. main takes the
 * location its own class was loaded from and hands it to showJVMXML. showJVMXML first reads the
 * entry through a jar: URL. If that yields nothing, it resolves the same path relative to the
 * location, which suits a directory on the class path.
 */
package com.sydalia.javaperf.apl.tools.modrt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the APL XML embedded in the modified rt.jar.
 * 
 */
public class RTJarMain {

	public static void main(String[] arguments) throws Exception {
		showJVMXML(((rtJarMainClass != null)? rtJarMainClass : (rtJarMainClass = classForName("com.sydalia.javaperf.apl.tools.modrt.RTJarMain"))).getProtectionDomain().getCodeSource().getLocation());
	}
	
	private static void showJVMXML(URL rtJARURL) throws Exception {
	    InputStream jvmxmlStream = null;
	    
		if (jvmxmlStream == null) {
			jvmxmlStream = getInputStreamFromJAR(rtJARURL);
		}
		
		if (jvmxmlStream == null) {
			jvmxmlStream = getInputStreamFromRelativePath(rtJARURL);
		}
		
		if (jvmxmlStream == null) {
			System.err.println("Could not find com/sydalia/javaperf/apl/plugin/jvm/rt.xml in " + rtJARURL);
			return;
		}
		
		int c;
		// Copies byte by byte, so the file reaches stdout unchanged, with no character decoding.
		while (-1 != (c = jvmxmlStream.read())) {
			System.out.write(c);
		}
		
		System.out.flush();
		jvmxmlStream.close();
	}
	
	private static InputStream getInputStreamFromRelativePath(URL rtJARURL) throws IOException {
		try {
			URL rttxmlURL = new URL(rtJARURL, "com/sydalia/javaperf/apl/plugin/jvm/rt.xml");
			return rttxmlURL.openStream();
		}
		catch (Throwable ignore) {
			return null;
		}
    }

	private static InputStream getInputStreamFromJAR(URL rtJARURL) throws IOException {
	    try {
			URL rttxmlURL = new URL("jar:" + rtJARURL + "!/com/sydalia/javaperf/apl/plugin/jvm/rt.xml");
			return rttxmlURL.openStream();
		}
		catch (Throwable ignore) {
			return null;
		}
    }
	
	static Class rtJarMainClass;
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cause) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
		}
	}
}
