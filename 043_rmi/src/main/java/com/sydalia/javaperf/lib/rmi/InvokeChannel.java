package com.sydalia.javaperf.lib.rmi;

import com.sydalia.javaperf.lib.event.SerializedEventTransport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The InvokeChannel implements a communications channel that allows a
 * client to call a static method on the target process.
 */
public final class InvokeChannel
{
  private final Channel             channel;
  private final ObjectOutputStream  out;
  private final ObjectInputStream   in;

  /**
   * Create an InvokeChannel.
   * <P>
   * @param channel          The channel.
   * @exception IOException  An I/O error occurred.
   */
  public InvokeChannel(Channel channel) throws IOException
  {
    this.channel = channel;
    this.out = new ObjectOutputStream(channel.getOutputStream());
    this.in = SerializedEventTransport.createObjectInputStream(channel.getInputStream());
  }

  /**
   * Invoke a remote method.
   * <P>
   * @param on               The target of the invocation.
   *                         Specify <CODE>null</CODE> for static
   *                         methods.
   * @param clazz            The class containing the method.
   * @param methodName       The name of the method.
   * @param parameterTypes   The parameter types of the method.
   * @param params           The parameters of the method invocation.
   * @exception IOException  An I/O error occurred.
   */
  public Object invoke(ObjectName on, Class clazz, String methodName,
                       Class[] parameterTypes, Object[] params)
    throws IOException
  {
    synchronized (channel) {
      out.writeBoolean(on != null);
      if (on != null) {
        on.write(out);
      }
      out.writeObject(clazz);
      out.writeUTF(methodName);
      int n = (parameterTypes != null) ? parameterTypes.length : 0;
      out.writeInt(n);
      for(int i = 0; i < n; i++) {
        char type = 'L';

        if (boolean.class.equals(parameterTypes[i])) {
          type = 'Z';
        }
        else if (byte.class.equals(parameterTypes[i])) {
          type = 'B';
        }
        else if (char.class.equals(parameterTypes[i])) {
          type = 'C';
        }
        else if (double.class.equals(parameterTypes[i])) {
          type = 'D';
        }
        else if (float.class.equals(parameterTypes[i])) {
          type = 'F';
        }
        else if (int.class.equals(parameterTypes[i])) {
          type = 'I';
        }
        else if (long.class.equals(parameterTypes[i])) {
          type = 'J';
        }
        else if (short.class.equals(parameterTypes[i])) {
          type = 'S';
        }
        else if (void.class.equals(parameterTypes[i])) {
          type = 'V';
        }
        out.writeChar(type);
        if (type == 'L' || type == '[') {
          out.writeObject(parameterTypes[i]);
        }
      }
      out.writeObject(params);

      Object result;

      try {
        result = in.readObject();
      }
      catch(ClassNotFoundException cause) {
        result = null;
      }
      return result;
    }
  }

  /**
   * Invoke a remote method that returns a boolean value.
   * <P>
   * @param on               The target of the invocation.
   *                         Specify <CODE>null</CODE> for static
   *                         methods.
   * @param clazz            The class containing the method.
   * @param methodName       The name of the method.
   * @param parameterTypes   The parameter types of the method.
   * @param params           The parameters of the method invocation.
   * @exception IOException  An I/O error occurred.
   */
  public boolean invokeBoolean(ObjectName on, Class clazz, String methodName,
                               Class[] parameterTypes, Object[] params)
    throws IOException
  {
    Boolean result = (Boolean)invoke(on, clazz, methodName,
                                     parameterTypes, params);
    return result.booleanValue();
  }

  /**
   * Invoke a remote method that returns a byte value.
   * <P>
   * @param on               The target of the invocation.
   *                         Specify <CODE>null</CODE> for static
   *                         methods.
   * @param clazz            The class containing the method.
   * @param methodName       The name of the method.
   * @param parameterTypes   The parameter types of the method.
   * @param params           The parameters of the method invocation.
   * @exception IOException  An I/O error occurred.
   */
  public byte invokeByte(ObjectName on, Class clazz, String methodName,
                         Class[] parameterTypes, Object[] params)
    throws IOException
  {
    Byte result = (Byte)invoke(on, clazz, methodName, parameterTypes, params);
    return result.byteValue();
  }

  /**
   * Invoke a remote method that returns a char value.
   * <P>
   * @param on               The target of the invocation.
   *                         Specify <CODE>null</CODE> for static
   *                         methods.
   * @param clazz            The class containing the method.
   * @param methodName       The name of the method.
   * @param parameterTypes   The parameter types of the method.
   * @param params           The parameters of the method invocation.
   * @exception IOException  An I/O error occurred.
   */
  public char invokeChar(ObjectName on, Class clazz, String methodName,
                         Class[] parameterTypes, Object[] params)
    throws IOException
  {
    Character result;

    result = (Character)invoke(on, clazz, methodName, parameterTypes, params);
    return result.charValue();
  }

  /**
   * Invoke a remote method that returns a double value.
   * <P>
   * @param on               The target of the invocation.
   *                         Specify <CODE>null</CODE> for static
   *                         methods.
   * @param clazz            The class containing the method.
   * @param methodName       The name of the method.
   * @param parameterTypes   The parameter types of the method.
   * @param params           The parameters of the method invocation.
   * @exception IOException  An I/O error occurred.
   */
  public double invokeDouble(ObjectName on, Class clazz, String methodName,
                             Class[] parameterTypes, Object[] params)
    throws IOException
  {
    Double result;

    result = (Double)invoke(on, clazz, methodName, parameterTypes, params);
    return result.doubleValue();
  }

  /**
   * Invoke a remote method that returns a float value.
   * <P>
   * @param on               The target of the invocation.
   *                         Specify <CODE>null</CODE> for static
   *                         methods.
   * @param clazz            The class containing the method.
   * @param methodName       The name of the method.
   * @param parameterTypes   The parameter types of the method.
   * @param params           The parameters of the method invocation.
   * @exception IOException  An I/O error occurred.
   */
  public float invokeFloat(ObjectName on, Class clazz, String methodName,
                           Class[] parameterTypes, Object[] params)
    throws IOException
  {
    Float result;

    result = (Float)invoke(on, clazz, methodName, parameterTypes, params);
    return result.floatValue();
  }

  /**
   * Invoke a remote method that returns a int value.
   * <P>
   * @param on               The target of the invocation.
   *                         Specify <CODE>null</CODE> for static
   *                         methods.
   * @param clazz            The class containing the method.
   * @param methodName       The name of the method.
   * @param parameterTypes   The parameter types of the method.
   * @param params           The parameters of the method invocation.
   * @exception IOException  An I/O error occurred.
   */
  public int invokeInt(ObjectName on, Class clazz, String methodName,
                       Class[] parameterTypes, Object[] params)
    throws IOException
  {
    Integer result;

    result = (Integer)invoke(on, clazz, methodName, parameterTypes, params);
    return result.intValue();
  }

  /**
   * Invoke a remote method that returns a long value.
   * <P>
   * @param on               The target of the invocation.
   *                         Specify <CODE>null</CODE> for static
   *                         methods.
   * @param clazz            The class containing the method.
   * @param methodName       The name of the method.
   * @param parameterTypes   The parameter types of the method.
   * @param params           The parameters of the method invocation.
   * @exception IOException  An I/O error occurred.
   */
  public long invokeLong(ObjectName on, Class clazz, String methodName,
                         Class[] parameterTypes, Object[] params)
    throws IOException
  {
    Long result;

    result = (Long)invoke(on, clazz, methodName, parameterTypes, params);
    return result.longValue();
  }

  /**
   * Invoke a remote method that returns a short value.
   * <P>
   * @param on               The target of the invocation.
   *                         Specify <CODE>null</CODE> for static
   *                         methods.
   * @param clazz            The class containing the method.
   * @param methodName       The name of the method.
   * @param parameterTypes   The parameter types of the method.
   * @param params           The parameters of the method invocation.
   * @exception IOException  An I/O error occurred.
   */
  public long invokeShort(ObjectName on, Class clazz, String methodName,
                          Class[] parameterTypes, Object[] params)
    throws IOException
  {
    Short result;

    result = (Short)invoke(on, clazz, methodName, parameterTypes, params);
    return result.shortValue();
  }

  /**
   * Invoke a remote method that returns void.
   * <P>
   * @param on               The target of the invocation.
   *                         Specify <CODE>null</CODE> for static
   *                         methods.
   * @param clazz            The class containing the method.
   * @param methodName       The name of the method.
   * @param parameterTypes   The parameter types of the method.
   * @param params           The parameters of the method invocation.
   * @exception IOException  An I/O error occurred.
   */
  public void invokeVoid(ObjectName on, Class clazz, String methodName,
                         Class[] parameterTypes, Object[] params)
    throws IOException
  {
    invoke(on, clazz, methodName, parameterTypes, params);
  }

  /**
   * Process one request from a remote client. If there is a failure, the
   * stack trace is printed and a null result is returned.
   * <P>
   * Note that DataInput and DataOutput must be synchronized in case two
   * threads attempt to write data at the same time.
   * <P>
   * @exception IOException  An I/O error occurred.
   */
  public void processOneRequest() throws IOException
  {
    synchronized (channel) {
      try {
        ObjectName on = null;
        if (in.readBoolean()) {
          on = ObjectName.read(in);
        }
        Class clazz = (Class)in.readObject();
        String methodName = in.readUTF();
        int n = in.readInt();
        Class[] parameterTypes = new Class[n];
        for(int i = 0; i < n; i++) {
          char type = in.readChar();
          if (type == 'Z') {
            parameterTypes[i] = boolean.class;
          }
          else if (type == 'B') {
            parameterTypes[i] = byte.class;
          }
          else if (type == 'C') {
            parameterTypes[i] = char.class;
          }
          else if (type == 'D') {
            parameterTypes[i] = double.class;
          }
          else if (type == 'F') {
            parameterTypes[i] = float.class;
          }
          else if (type == 'I') {
            parameterTypes[i] = int.class;
          }
          else if (type == 'J') {
            parameterTypes[i] = long.class;
          }
          else if (type == 'S') {
            parameterTypes[i] = short.class;
          }
          else if (type == 'V') {
            parameterTypes[i] = void.class;
          }
          else {
            parameterTypes[i] = (Class)in.readObject();
          }
        }
        Object[] params = (Object[])in.readObject();

        Object result = null;
        java.lang.reflect.Method method;

        method = clazz.getDeclaredMethod(methodName, parameterTypes);
        result = method.invoke(null, params);
        out.writeObject(result);
      }
      catch(Throwable cause) {
        cause.printStackTrace();
        out.writeObject(null);
      }
    }
  }
}
