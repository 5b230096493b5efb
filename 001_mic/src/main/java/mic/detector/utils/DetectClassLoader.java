package mic.detector.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads classes from the class path and from added sources, skipping JDK and shared library
 * archives.
 */
public class DetectClassLoader extends ClassLoader implements DetectorProperties {

	// All class path sources (directories and archives), kept as keys
	Hashtable all_sources = new Hashtable();
  
	/**
	 * Name prefixes left to the parent or system loader so these types stay shared with the
	 * caller. "org.w3c" has no trailing dot and so also matches longer package names.
	 */
	String[] system_cl = {
		"java.",
		"sun.",
		"org.apache.",
		"org.xml.",
		"org.w3c",
		"mic.webserver.",
		"mic.detector.utils.",
		"talvinex.",
	};

	public DetectClassLoader() {
		initDetectClassLoader();
	}

  /**
   * Duplicate sources are ignored; a null lib throws from Hashtable.
   */
  public void addSource(String lib) {
    if (all_sources.get(lib) != null) {
    	return;
    }
		if (DEBUG_CL)
      System.out.println("Add Source: " + lib);
    all_sources.put(lib, "");
  }

  /**
   * Reads the whole stream into memory, since defineClass needs a byte array. The stream is not
   * closed here.
   */
  private Class defineClass(String name, InputStream in) throws IOException {
    byte[] b = new byte[1024];
    int cnt;
    ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
    while ((cnt = in.read(b)) != -1) {
      byteArr.write(b, 0, cnt);
    }
    b = byteArr.toByteArray();
    return defineClass(name, b, 0, b.length);
  }

  /**
   * Tries each source in turn and returns the first class found.
   */
  protected Class findClass(String name) throws ClassNotFoundException {
    for (Enumeration e = all_sources.keys(); e.hasMoreElements(); ) {
  	  try {
  	    String curr_lib = (String)e.nextElement();
  	    return(loadClassFromSource(name, curr_lib));
  	  }
      catch (ClassNotFoundException cnfe) {
      }
    }
    throw new ClassNotFoundException(name + "[DetectClassLoader]");
  }

	/**
	 * Matches on a separator plus the file name, so "myrt.jar" is not skipped.
	 */
	private boolean ignoreArchive(String arch) {
  	return (
	    		(arch.endsWith(File.separator + "rt.jar")) ||
		    	(arch.endsWith(File.separator + "classes.jar")) ||
		    	(arch.endsWith(File.separator + "i18n.jar")) ||
		    	(arch.endsWith(File.separator + "xerces.jar")) ||
		    	(arch.endsWith(File.separator + "cloudscape.jar")) ||
		    	(arch.endsWith(File.separator + "lib" + File.separator + "classes.zip")) ||
		    	(arch.endsWith(File.separator + "lib" + File.separator + "tools.jar"))
    		);
	}

 /**
  * Absolute paths make sources independent of later changes to the working directory.
  */
 public void initDetectClassLoader() {
    String pathSepar = System.getProperty("path.separator");
    String myClassPath = System.getProperty("java.class.path");

    StringTokenizer strTok = new StringTokenizer(myClassPath, pathSepar);
		while (strTok.hasMoreTokens()) {
 	    String next_dir = strTok.nextToken();
 	    String cp = (new File(next_dir)).getAbsolutePath();
 	    if (!ignoreArchive(cp)) {
        addSource(cp);
     	}
    }
  }
  
  public boolean isSystem(String name) {
  	for (int i = 0; i < system_cl.length; i++) {
  		if (name.startsWith(system_cl[i]))
  	  	return true;
  	}
  	return false;
  }

  /**
   * Registers source_name permanently even when the class turns out to be found elsewhere.
   */
  public Class loadClass(String name, String source_name) throws ClassNotFoundException {
    addSource(source_name);
    
    try {
      return(super.loadClass(name));
    }
    catch (ClassNotFoundException e) {
      // Ok
    }
    return(loadClassFromSource(name, source_name));    
  }

  /**
   * Returns null rather than throwing on read or define errors; loadClassFromSource turns that
   * null into ClassNotFoundException.
   */
  private Class loadClassFromArchive(String name, String archive_name) throws ClassNotFoundException {
    Class class_obj = null;
    try {
      ZipFile zf = new ZipFile(archive_name);
      ZipEntry ze = null;
      if ((ze = zf.getEntry(name.replace('.', '/') + ".class")) == null) {
        throw (new ClassNotFoundException("Class "+ name + " was not found in archive: " + archive_name + " [DetectClassLoader]"));
      }
      class_obj = defineClass(name, zf.getInputStream(ze));
    }
    catch (ClassNotFoundException cnfe) {
      throw (cnfe);
    }
    catch (Exception e) {
      System.out.println("DetectClassLoader.loadClassFromArchive: Exception was raised while reading class: " + name + " from source: " + archive_name );
      e.printStackTrace();
      return(null);
    }
  
    if (class_obj == null)
      return(class_obj);

    if (DEBUG_CL) {
      System.out.println("Class " + name + " loaded from " + archive_name + " [DetectClassLoader]");
    }
    return(class_obj);
  }

  private Class loadClassFromDir(String name, String dir_name) throws ClassNotFoundException {
    Class class_obj = null;
    
    try {
    	String full_name =
    			dir_name + File.separatorChar + name.replace('.', File.separatorChar) + ".class";
      File f = new File(full_name);
      if (f.exists()) {
      	FileInputStream fis = new FileInputStream(f);
        class_obj = defineClass(name, fis);
      }
      else {
        throw (new ClassNotFoundException("Class "+ full_name + " [DetectClassLoader]"));
      }
    }
    catch (ClassNotFoundException cnfe) {
      throw (cnfe);
    }
    catch (Exception e) {
      System.out.println("DetectClassLoader.loadClassFromDir: Exception was raised while reading class: " + name + " from source: " + dir_name );
      e.printStackTrace();
      return(null);
    }
    
    if (class_obj == null)
      return(class_obj);

    if (DEBUG_CL) {
      System.out.println("Class " + name + " loaded from " + dir_name + " [DetectClassLoader]");
    }
    return(class_obj);    
  }

  /**
   * Chooses the archive or directory loader by extension, case-insensitively.
   */
  private Class loadClassFromSource(String name, String source_name) throws ClassNotFoundException {
    Class class_obj = null;
  
		String snm = source_name.toLowerCase();
		try {
  		if (snm.endsWith(".zip") || 
  	  		snm.endsWith(".jar")) {
				// Class should be under source_name and name must contain full path
		  	if (ignoreArchive(snm))
		    	return(null);
		  
		    class_obj = loadClassFromArchive(name, source_name);
			}
			else {
    		class_obj = loadClassFromDir(name, source_name);
			}
		}
		catch (ClassNotFoundException cnfe) {
		}
		if (class_obj == null) {
  		throw new ClassNotFoundException(name);
    }
  	return(class_obj);
	}


  public void printSources() {
    System.out.println("DetectClassLoader SOURCES:");
    for (Enumeration e = all_sources.keys(); e.hasMoreElements();) {
      System.out.println(" - " + e.nextElement());
    }
    System.out.println("");
  }

}
