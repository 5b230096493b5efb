/*
 * Defines classes whose names contain the package prefix itself, from class files found on the
 * system class path. Other names, and any name given to addIgnoreClass, are delegated to the
 * parent, which is the loader that loaded this class. Classes defined here are cached per
 * instance, so repeated requests for a name return the same Class.
 */
package com.sydalia.infra.thin.core.client;

import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * load com.sydalia classes locally
 */
public class ThinServiceClassLoader extends ClassLoader {

  private java.util.Hashtable<String, Class<?>> m_classes;
  private boolean m_debug;
  private HashSet<String> m_ignore;

  private static Class classThinServiceClassLoader;

  /**
   * constructor for the class
   */
  public ThinServiceClassLoader(boolean debug) {
    super(loaderOfThinServiceClassLoader());
    m_classes = new Hashtable<String,Class<?>>();
    m_debug = debug;
    m_ignore = new HashSet<String>();
  }


  private static ClassLoader loaderOfThinServiceClassLoader() {
    Class clazz;
    if (classThinServiceClassLoader == null) {
      classThinServiceClassLoader = (new ThinServiceClassLoader[0]).getClass().getComponentType();
    }
    clazz = classThinServiceClassLoader;
    
    return clazz.getClassLoader();
  }
  
  
  public void addIgnoreClass(String name) {
    m_ignore.add(name);
  }


  /**
   * A name under the prefix becomes a resource path by replacing dots with slashes and adding
   * ".class"; for example, "com.sydalia.x.Y" becomes "com/sydalia/x/Y.class".
   */
  public Class<?> loadClass(String name) throws ClassNotFoundException {
    // Any name containing "com.sydalia." is loaded by this loader unless it is ignored; all other
    // names go to the parent.
    if (!name.contains("com.sydalia.") || m_ignore.contains(name)) {
      debug("parent load: " + name);
      return super.loadClass(name);
    }
    Class<?> result = m_classes.get(name);
    if (result != null) return result;

    debug("self loaded: " + name);

    String classNameSlashes = name.replace('.', '/') + ".class";

    // A missing resource gives a null URL; the resulting exception is caught below and reported as
    // ClassNotFoundException.
    URL url = ClassLoader.getSystemResource(classNameSlashes);
    byte[] classByte;
    try {
      InputStream in = url.openStream();
      classByte = new EnhancedInputStream(in).loadToBuffer();
    } catch (Exception ee) {
      throw new ClassNotFoundException("load class failed: " + classNameSlashes, ee);
    }
    result = defineClass(name, classByte, 0, classByte.length);
    m_classes.put(name, result);

    return result;
  }


  /**
   * debug messages
   * @param message to write to output steam
   */
  private void debug(String message) {
    // Prints only when the constructor flag is true.
    if (!m_debug) return;
    System.out.println(this + " " + message);
    System.out.flush();
  }


}
