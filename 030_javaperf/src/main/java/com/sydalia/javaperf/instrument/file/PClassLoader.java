/*
 * Loads classes from its URLs and the bootstrap loader, with fallback lookups for resources stored
 * under a different path. findResource stores the URL of a fallback hit in the static tempURL and
 * clears it on a direct hit. When normal lookup fails, findClass reads that URL's bytes. The
 * static fields are shared by all instances, so findClass uses whatever lookup ran last.
 */
package com.sydalia.javaperf.instrument.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

public class PClassLoader extends URLClassLoader {
	static URL tempURL;
	static File canonicalFile;

	public PClassLoader(URL [] urls) {
		// The null parent means lookups skip the application class loader.
		super(urls, null);
	}
	
	public URL findResource(String name) {
		URL url = null;

		url = super.findResource(name);

		if (url != null) tempURL = null;

		if (url == null) {
			String tempString = name;

			// Cuts everything up to the last '/' or platform separator, so
			// org/apache/jsp/index_jsp.class becomes index_jsp.class.
			int i = Math.max (tempString.lastIndexOf ('/'), tempString.lastIndexOf (File.separator)) + 1;
			tempString = tempString.substring(i, tempString.length());

			url = super.findResource(tempString);
			tempURL = url;
		}

		if (url == null) {
			String tempString = name;

			int i = Math.max (tempString.lastIndexOf ('/'), tempString.lastIndexOf (File.separator)) + 1;
			tempString = tempString.substring(i, tempString.length());
			
			// Cuts from the first _jsp and re-adds .class, so index_jsp.class is tried as
			// index.class.
			i = tempString.indexOf ("_jsp");

			if (i != -1) {
				tempString = tempString.substring (0, i);
			}
			
			tempString = tempString + ".class";

			url = super.findResource(tempString);
			tempURL = url;
		}

		return url;
	}
	
	public Class findClass(String name) throws ClassNotFoundException 
	{
		Class cls = null;

		try {
			cls = super.findClass (name);
		}
		catch (ClassNotFoundException e) {
			if (tempURL != null) {

				try {
					String f = tempURL.getFile();
					canonicalFile = new File (f);
					FileInputStream fis = new FileInputStream(f);
					DataInputStream dis = new DataInputStream(fis);
					byte[] classBytes = new byte[(int)(canonicalFile.length())];
					dis.readFully(classBytes, 0, classBytes.length);
					// The binary name is passed as given, with its dots.
					cls = this.defineClass (name, classBytes, 0, classBytes.length);
				}
				catch (IOException ioe) {
					// After a read failure cls stays null, and null is returned instead of an
					// exception.
					ioe.printStackTrace();
				}
			}
		}

		return cls;
	}

	public String formatClass(String name) {
		// For example, a.b.C becomes a/b/C.
		return name.replace('.', '/');
	}
	
}
