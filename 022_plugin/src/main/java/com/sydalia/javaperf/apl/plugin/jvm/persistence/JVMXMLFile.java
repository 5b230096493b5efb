/*
 * Lazily loads one JVM description from an XML entry at a fixed path inside a jar and caches it.
 * getJVM takes the lock, calls load(true) and returns the jvm field. That field is set by
 * load(FileHandle, XPath) from the document's first java-vm element, and the element is tagged
 * with this file's JVM ID.
 */
package com.sydalia.javaperf.apl.plugin.jvm.persistence;

import com.sydalia.javaperf.apl.plugin.jvm.JVM;
import com.sydalia.javaperf.apl.plugin.lib.persistence.PersistenceException;
import com.sydalia.javaperf.apl.plugin.lib.persistence.PersistenceIOException;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLFileBasedPersistentObject;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JVMXMLFile extends XMLFileBasedPersistentObject {

  public JVMXMLFile(final FileHandle fileHandle, final String jvmID) {
    super(fileHandle);

    this.jvmID = jvmID;
  }

  public String getJVMID() {
    return (jvmID);
  }

  public FileHandle getFileHandle() throws PersistenceException {
    return (super.getFileHandle());
  }

  /**
   * Failures are normalised to persistence exceptions. A PersistenceException passes through
   * unchanged, an IOException is wrapped as a PersistenceIOException, and anything else becomes a
   * PersistenceException. The finally closes the stream and then the jar, and it swallows any
   * error from closing the jar so that error cannot replace the original exception.
   */
  protected void load(final FileHandle fileHandle) throws PersistenceException {
    JarFile jar = null;
    InputStream in = null;

    try {
      jar = new JarFile(fileHandle);

      final JarEntry entry = jar.getJarEntry("com/sydalia/javaperf/apl/plugin/jvm/rt.xml"); //$NON-NLS-1$

      in = jar.getInputStream(entry);

      load(fileHandle, in);
    } catch (final PersistenceException cause) {
      throw cause;
    } catch (final IOException cause) {
      throw new PersistenceIOException(cause);
    } catch (final Throwable cause) {
      throw new PersistenceException(cause);
    } finally {
      close(in);

      if (jar != null) {
        try {
          jar.close();
        } catch (final Throwable ignored) {
          ;
        }
      }
    }
  }

  /**
   * Only the first java-vm element is used. If there is none, jvm keeps its previous value, which
   * is null until some load has set it.
   */
  protected void load(final FileHandle fileHandle, final XPath documentXPath) throws IOException {
    final Iterator jvmXPathIterator = documentXPath
        .getIterator("java-vm"); //$NON-NLS-1$

    if (jvmXPathIterator.hasNext()) {
      final XPath jvmXPath = (XPath)jvmXPathIterator.next();

      jvm = new JVM(new XMLPath(fileHandle, "java-vm"), jvmID, jvmXPath); //$NON-NLS-1$
    }
  }

  /**
   * The lock is held across the load and the read of jvm, and unlock runs even if load throws.
   */
  public JVM getJVM() {
    try {
      lock();

      load(true);

      return (jvm);
    } finally {
      unlock();
    }
  }

  private final String jvmID;
  private JVM jvm;

}
