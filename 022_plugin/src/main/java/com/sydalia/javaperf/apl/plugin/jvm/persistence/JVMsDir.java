/*
 * Keeps an index of JVM descriptions under a directory, one subdirectory per JVM whose name starts
 * with java-vm- and contains lib/rt.jar. load(dir, file) handles one directory entry and skips any
 * name already indexed, so a repeated scan adds only new entries. getJVMs loads the directory and
 * collects the JVM from each registered file. createJVMXMLFile registers a new entry under a
 * freshly generated ID. The list keeps registration order and the map keys the same wrappers by
 * name, and every path that registers an entry updates both.
 */
package com.sydalia.javaperf.apl.plugin.jvm.persistence;

import com.sydalia.javaperf.apl.plugin.APLPlugIn;
import com.sydalia.javaperf.apl.plugin.jvm.JVM;
import com.sydalia.javaperf.apl.plugin.lib.persistence.DirBasedPersistentObject;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.UniqueIDGenerator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JVMsDir extends DirBasedPersistentObject {

  public JVMsDir(final FileHandle dir) {
    this.dir = dir;
  }

  protected FileHandle getDir() {
    return (dir);
  }

  /**
   * The name map makes this idempotent per entry name. An entry is accepted only if its name has
   * the prefix and lib/rt.jar exists as a file, and the entry name doubles as the JVM ID. A
   * failure while building the wrapper is logged as a warning and leaves the entry unregistered,
   * so the next scan tries it again.
   */
  protected void load(final FileHandle dir, final String file) throws IOException {
    if (jvmXMLFileByName.containsKey(file)) {
      return;
    }

    if (file.startsWith("java-vm-") //$NON-NLS-1$
        && new FileHandle(new FileHandle(new FileHandle(dir, file), "lib"), //$NON-NLS-1$
            "rt.jar").isFile()) { //$NON-NLS-1$
      try {
        final JVMXMLFile jvmXMLFile = new JVMXMLFile(new FileHandle(
            new FileHandle(new FileHandle(dir, file), "lib"), "rt.jar"), //$NON-NLS-1$ //$NON-NLS-2$
            file);

        jvmXMLFiles.add(jvmXMLFile);
        jvmXMLFileByName.put(file, jvmXMLFile);
      } catch (final Throwable cause) {
        Trace.getInstance(getClass()).log(TraceLevel.WARNING, this,
            "Could not load file.", cause, new Object[] { //$NON-NLS-1$
                new FileHandle(dir, file) });
      }
    }
  }

  /**
   * Returns a new list on every call, in registration order. A file that yields no JVM is left
   * out, and one that throws is logged and skipped rather than failing the whole call.
   */
  public List getJVMs() {
    final List jvms = new LinkedList();

    try {
      lock();

      load();

      final Iterator jvmXMLFileIterator = jvmXMLFiles.iterator();
      while (jvmXMLFileIterator.hasNext()) {
        final JVMXMLFile jvmXMLFile = (JVMXMLFile)jvmXMLFileIterator.next();

        try {
          final JVM jvm = jvmXMLFile.getJVM();
          if (jvm != null) {
            jvms.add(jvm);
          }
        } catch (final Throwable cause) {
          Trace.getInstance(getClass()).log(TraceLevel.WARNING, this,
              "Could not load file.", cause, new Object[] { //$NON-NLS-1$
                  jvmXMLFile.getFileHandle() });
        }
      }
    } finally {
      unlock();
    }

    return (jvms);
  }

  /**
   * The ID combines the java-vm- prefix, the current time in milliseconds and the apl.process.id
   * property (0 when unset), with any '$' replaced by '-'. The wrapper points to <id>/lib/rt.jar
   * under the directory. It is registered under the ID, so a later scan that finds that
   * subdirectory skips it instead of adding a second wrapper.
   */
  public JVMXMLFile createJVMXMLFile() {
    JVMXMLFile jvmXMLFile = null;

    try {
      lock();

      load();

      final long timestamp = System.currentTimeMillis();

      final APLPlugIn aplPlugIn = (APLPlugIn)APLPlugIn.getInstance();
      final String jvmID = UniqueIDGenerator.toJavaIdentifier("java-vm-", //$NON-NLS-1$
          timestamp, aplPlugIn.getIntProperty("apl.process.id", 0)) //$NON-NLS-1$
      .replace('$', '-');
      final String file = jvmID + FileHandle.separatorChar + "lib" //$NON-NLS-1$
      + FileHandle.separatorChar + "rt.jar"; //$NON-NLS-1$

      jvmXMLFile = new JVMXMLFile(new FileHandle(dir, file), jvmID);

      jvmXMLFiles.add(jvmXMLFile);
      jvmXMLFileByName.put(jvmID, jvmXMLFile);
    } finally {
      unlock();
    }

    return (jvmXMLFile);
  }

  private final FileHandle dir;

  private final List jvmXMLFiles = new LinkedList();

  private final Map jvmXMLFileByName = new HashMap();

}
