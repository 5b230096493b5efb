/*
 * Implements IOJNI0 by forwarding each public method to a private static native method of the same
 * name with a 0 suffix. The two open overloads differ in arity and result: the three-argument one
 * returns an int, and the two-argument one returns a long descriptor that lock and close take.
 * setFilePermissions has no native method of its own; it goes through the generic call0
 * dispatcher.
 */
package com.sydalia.javaperf.apl.plugin;

import com.sydalia.javaperf.lib.io.IOJNI0;

public class APLJNI0 implements IOJNI0 
{
  public int open(String name, int mode, int permissions)
  {
    return open0(name, mode, permissions);
  }
  
  private static native int open0(String name, int mode, int permissions);

  public void execute(Execute execute)
  {
    execute0(execute);
  }
  
  private static native void execute0(Execute execute);
  
  public Object call(String method, String signature, Object[] arguments)
  {
    return call0(method, signature, arguments);
  }
  
  private static native Object call0(String method, String signature, Object[] arguments);

  public long open(String fileName, int oflag)
  {
    return open0(fileName, oflag);
  }
  
  private static native long open0(String fileName, int oflag);

  public long create(String fileName, int mode)
  {
    return create0(fileName, mode);
  }
  
  private static native long create0(String fileName, int mode);
  
  public boolean lock(long fd, long offset, long size)
  {
    return lock0(fd, offset, size);
  }
  
  private static native boolean lock0(long fd, long offset, long size);
  
  public void close(long fd)
  {
    close0(fd);
  }
  
  private static native void close0(long fd);

  public void setFilePermissions(String fileName, int permissions)
  {
    // The signature describes one String and one int returning void, so the array must hold the
    // file name and the permissions boxed as an Integer, in that order.
    call0("chmod", "(Ljava/lang/String;I)V", new Object[] {fileName, new Integer(permissions)});
  }

}
