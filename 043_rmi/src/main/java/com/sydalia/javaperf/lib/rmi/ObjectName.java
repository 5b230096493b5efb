package com.sydalia.javaperf.lib.rmi;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * An object name capable of uniquely identifying a remote object.
 * The structure of this name is not defined by this class, and
 * specific subclasses must be used in order to reach this goal.
 * <P>
 */
public abstract class ObjectName
{
  private static final long serialVersionUID = 1;

  /**
   * Read instances of ObjectName.
   * <P>
   * @param in      the DataInput.
   * @return the instance, or null if it could not be created.
   */
  public static ObjectName read(DataInput in) throws IOException
  {
    // The version byte is read and ignored. write always sends 0.
    in.readByte();   // version
    String className = in.readUTF();
    ObjectName on = null;
    try {
      // The class is resolved through ObjectName's class loader without initialising it.
      // Non-ObjectName classes are rejected before any constructor runs.
      Class on_class = Class.forName(className, false, ObjectName.class.getClassLoader());
      if(!ObjectName.class.isAssignableFrom(on_class)) {
        return null;
      }
      // Subclasses must declare a public constructor taking DataInput that reads back what write0
      // wrote.
      Constructor c = on_class.getConstructor(new Class[] {
          DataInput.class
        });
      on = (ObjectName)c.newInstance(new Object[] {in});
    }
    catch(Throwable cause) {
      // Unknown or unusable class: return null.
    }
    return on;
  }

  /**
   * Protected constructor.
   * <P>
   */
  protected ObjectName()
  {
  }

  /**
   * Protected constructor from a DataInput.
   * <P>
   * @param in      the DataInput.
   */
  protected ObjectName(DataInput in) throws IOException
  {
  }

  /**
   * Write instances of ObjectName.
   * <P>
   * @param out      the DataOutput.
   */
  public final void write(DataOutput out) throws IOException
  {
    // The layout is a version byte, the class name in modified UTF-8, then the subclass data. read
    // expects this order.
    out.writeByte(0);   // version
    out.writeUTF(getClass().getName());
    write0(out);
  }

  /**
   * Write subclass data.
   * <P>
   * @param out      the DataOutput.
   */
  public abstract void write0(DataOutput out) throws IOException;
}
