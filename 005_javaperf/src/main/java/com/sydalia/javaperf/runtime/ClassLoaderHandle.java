package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stands for one class loader in the tree of class loaders that the {@link HandleManager}
 * follows, and holds the class instance handles of the classes that it loads, by class name.
 * Its unique ID, "L:" + the parent's ID + ";" + the loader's own name, stays the same from one
 * run to the next.
 */
public final class ClassLoaderHandle
{
  /**
   * The ID is built from the parent chain. The bootstrap root has no parent and gets
   * "L:;bootstrap". A child of it whose loader is of class a.B gets "L:L:;bootstrap;a.B#0". The ID
   * repeats across runs only if loaders are made under the same parents in the same order.
   */
  ClassLoaderHandle(ClassLoader classLoader, ClassLoaderHandle parentClassLoaderHandle)
  {
    this.classLoader = classLoader;
    this.parentClassLoaderHandle = parentClassLoaderHandle;
    String name = classLoader != null ? classLoader.getClass().getName() : "bootstrap";
    // Only children are numbered. The number tells apart sibling loaders of one class, so two a.B
    // loaders under one parent get a.B#0 and a.B#1.
    if (parentClassLoaderHandle != null)
      name = name + "#" + parentClassLoaderHandle.countChildren(name);
    this.uniqueID = "L:" + (parentClassLoaderHandle != null ? parentClassLoaderHandle.uniqueID : "") + ";" + name;
  }

  /**
   * Used when reading a saved handle back. The ID is taken as saved, not rebuilt, so it matches
   * the one written whatever children the parent now has.
   */
  ClassLoaderHandle(ClassLoader classLoader, ClassLoaderHandle parentClassLoaderHandle, SerialData data)
  {
    this.classLoader = classLoader;
    this.parentClassLoaderHandle = parentClassLoaderHandle;
    this.uniqueID = data.getUniqueID();
  }

  public String getUniqueID()
  {
    return uniqueID;
  }

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public ClassLoaderHandle getParentClassLoaderHandle()
  {
    return parentClassLoaderHandle;
  }

  // ===========================================================
  // the tree of class loader handles
  // ===========================================================

  /**
   * Makes and adds the handle of a class loader whose parent this handle stands for.
   */
  synchronized ClassLoaderHandle createClassLoaderHandle(ClassLoader classLoader)
  {
    // countChildren runs under this same lock, so no other thread can take the chosen number
    // before the child is added.
    return addClassLoaderHandle(new ClassLoaderHandle(classLoader, this));
  }

  /**
   * Adds a child handle; a child with the same unique ID already there is kept and returned.
   */
  synchronized ClassLoaderHandle addClassLoaderHandle(ClassLoaderHandle classLoaderHandle)
  {
    // Matched by ID, not by loader, so a handle read back meets a live one made earlier. Callers
    // must go on with the returned handle.
    for (Iterator ichild = children.iterator(); ichild.hasNext();)
    {
      ClassLoaderHandle child = (ClassLoaderHandle)ichild.next();
      if (child.uniqueID.equals(classLoaderHandle.uniqueID))
        return child;
    }
    children.add(classLoaderHandle);
    return classLoaderHandle;
  }

  /**
   * Removes the handle from this handle's subtree.
   */
  synchronized void purgeClassLoaderHandle(ClassLoaderHandle classLoaderHandle)
  {
    // Searches the whole subtree. Removing a handle drops its own children with it. Locks are
    // taken from parent down to child.
    if (!children.remove(classLoaderHandle))
    {
      for (Iterator ichild = children.iterator(); ichild.hasNext();)
        ((ClassLoaderHandle)ichild.next()).purgeClassLoaderHandle(classLoaderHandle);
    }
  }

  /**
   * Returns the smallest n for which no child's own name, the part after its last ';', is name#n.
   * With children a.B#0 and a.B#2 this gives 1. The scan restarts after each hit, since the child
   * holding the next number may already have been passed.
   */
  private synchronized int countChildren(String name)
  {
    int count = 0;
    for (Iterator ichild = children.iterator(); ichild.hasNext();)
    {
      String id = ((ClassLoaderHandle)ichild.next()).uniqueID;
      if (id.substring(id.lastIndexOf(';') + 1).equals(name + "#" + count))
      {
        count++;
        ichild = children.iterator();
      }
    }
    return count;
  }

  // ===========================================================
  // class instance handles
  // ===========================================================

  public ClassInstanceHandle getClassInstanceHandle(String className)
  {
    return getClassInstanceHandle(className, true, null, null);
  }

  public ClassInstanceHandle getClassInstanceHandle(String className, boolean add)
  {
    return getClassInstanceHandle(className, add, null, null);
  }

  public ClassInstanceHandle getClassInstanceHandle(String className, ByteCode byteCode)
  {
    return getClassInstanceHandle(className, true, byteCode, null);
  }

  public ClassInstanceHandle getClassInstanceHandle(String className, ByteCode[] byteCodeHolder)
  {
    return getClassInstanceHandle(className, true, null, byteCodeHolder);
  }

  public ClassInstanceHandle getClassInstanceHandle(String className, boolean add, ByteCode[] byteCodeHolder)
  {
    return getClassInstanceHandle(className, add, null, byteCodeHolder);
  }

  /**
   * The handle of the class of that name that this loader loads. Without one, and with add, the
   * handle is made from the given byte code, or from the class file that the loader finds; the
   * byte code read is handed back through the holder. Null when the class file cannot be read.
   */
  private ClassInstanceHandle getClassInstanceHandle(String className, boolean add, ByteCode byteCode,
                                                     ByteCode[] byteCodeHolder)
  {
    if (className == null)
      return null;
    // With '/' turned into '.', "a/b/C" and "a.b.C" share one map entry.
    className = className.replace('/', '.');
    synchronized (classInstanceHandles)
    {
      ClassInstanceHandle handle = (ClassInstanceHandle)classInstanceHandles.get(className);
      if (handle != null || !add)
        return handle;
    }
    // Reading and handle making run outside the lock, so two threads may both make a handle. The
    // second check below keeps the one stored first.
    try
    {
      if (byteCode == null)
        byteCode = getByteCode(className);
    }
    catch (IOException ignored)
    {
      // A read failure counts as no class file, so null is returned.
      trace.log(TraceLevel.DEBUG, this, "ignored", ignored, className);
    }
    if (byteCode == null)
      return null;
    // The holder gets the byte code read here even when another thread's handle is returned below.
    if (byteCodeHolder != null && byteCodeHolder.length > 0)
      byteCodeHolder[0] = byteCode;
    ClassInstanceHandle handle = HandleManager.getInstance().getClassHandle(className).getClassInstanceHandle(byteCode, this);
    if (handle == null)
      return null;
    synchronized (classInstanceHandles)
    {
      ClassInstanceHandle existing = (ClassInstanceHandle)classInstanceHandles.get(className);
      if (existing != null)
        return existing;
      handle.setClassLoaderHandle(this);
      classInstanceHandles.put(className, handle);
    }
    return handle;
  }

  void removeClassInstanceHandle(ClassInstanceHandle classInstanceHandle)
  {
    synchronized (classInstanceHandles)
    {
      classInstanceHandles.values().remove(classInstanceHandle);
    }
  }

  /**
   * Lets go of the class instance handles of this loader's classes.
   */
  void releaseClassInstanceHandles()
  {
    synchronized (classInstanceHandles)
    {
      classInstanceHandles.clear();
    }
  }

  public int getClassInstanceHandleMapSize()
  {
    synchronized (classInstanceHandles)
    {
      return classInstanceHandles.size();
    }
  }

  /**
   * Reads the class file of the class that this loader finds by that name; null when there is
   * none.
   */
  public ByteCode getByteCode(String className) throws IOException
  {
    String resourceName = className.replace('.', '/') + ".class";
    Resource resource = null;
    // A null loader is the bootstrap one, looked up through the system resources.
    if (classLoader != null)
      resource = ResourceLoader.getResourceLoader().getResource(resourceName, classLoader);
    else if (ClassLoader.getSystemResource(resourceName) != null)
      resource = ResourceLoader.getResourceLoader().getResource(ClassLoader.getSystemResource(resourceName));
    if (resource == null)
      return null;
    InputStream in = resource.getInputStream();
    if (in == null)
      return null;
    // The stream is closed even when ByteCode fails on it.
    try
    {
      return new ByteCode(in);
    }
    finally
    {
      in.close();
    }
  }

  /**
   * The serialized form of a class loader handle carries its unique ID, which the constructor
   * takes.
   */
  void readObject(SerialData data)
  {
  }

  /**
   * Each child is indented two more spaces and followed by ";". No newline follows the closing
   * brace; the caller ends the line.
   */
  public void dumpOn(PrintWriter out, String indent)
  {
    String nindent = indent + "  ";
    out.print("ClassLoaderHandle ");
    out.print(uniqueID);
    out.println(" {");
    synchronized (this)
    {
      for (Iterator ichild = children.iterator(); ichild.hasNext();)
      {
        out.print(nindent);
        ((ClassLoaderHandle)ichild.next()).dumpOn(out, nindent);
        out.println(";");
      }
    }
    out.print(indent);
    out.print("}");
  }

  public String toString()
  {
    return "ClassLoaderHandle[" + uniqueID + "]";
  }

  /**
   * The serialized form of a class loader handle.
   */
  public static final class SerialData implements Serializable
  {
    private static final long serialVersionUID = 1L;

    public SerialData(ClassLoaderHandle classLoaderHandle)
    {
      this.uniqueID = classLoaderHandle.getUniqueID();
    }

    public String getUniqueID()
    {
      return uniqueID;
    }

    private final String uniqueID;
  }

  private final ClassLoader classLoader;

  private final ClassLoaderHandle parentClassLoaderHandle;

  private final String uniqueID;

  /**
   * Guarded by this handle's lock.
   */
  private final List children = new ArrayList();

  /**
   * Keyed by dotted class name and guarded by the map itself, not by this handle, so lookups never
   * wait on tree changes.
   */
  private final Map classInstanceHandles = new HashMap();

  private static final Trace trace = Trace.getInstance(ClassLoaderHandle.class);
}
