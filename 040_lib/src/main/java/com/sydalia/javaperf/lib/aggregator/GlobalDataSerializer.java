package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.util.Utilities;

import java.io.IOException;

/**
 * This class is responsible for serialization of the {@link GlobalData} object.
 */
public abstract class GlobalDataSerializer {
  /**
   * Created lazily on first call, with no locking, so concurrent first calls may each build an
   * instance and the last assignment wins. The implementation is looked up by name through the
   * class loader of this class.
   */
  public static GlobalDataSerializer instance() {
    if (instance == null) {
    	instance =  (GlobalDataSerializer)Utilities.getJava15ClassInstance("com.sydalia.javaperf.lib.aggregator.ProtocolBuffersSerializer", (globalDataSerializerClass == null ? (globalDataSerializerClass = loadClass("com.sydalia.javaperf.lib.aggregator.GlobalDataSerializer")) : globalDataSerializerClass).getClassLoader());    
    }
    return instance;
  }
  
  /**
   * Protected so that only subclasses, such as the one loaded by instance(), can be created.
   */
  protected GlobalDataSerializer(){
  }

  /**
   * Serializes the {@link GlobalData}
   * @param globalData the object to serialize
   * @return the bytes of the serialized {@link GlobalData}
   * @throws IOException In case of error during serialization
   */
  public abstract byte[] serializeData(GlobalData globalData) throws IOException;

  /**
   * Deserializes the {@link GlobalData}
   * @param data the {@link GlobalData} byte array
   * @param maxDepth Maximum depth to deserialize
   * @return the deserialized {@link GlobalData}
   * @throws IOException In case of error while deserializing
   */
  public abstract GlobalData deserializeData(byte[] data, String maxDepth) throws IOException;
  private static GlobalDataSerializer instance = null;
  static Class globalDataSerializerClass;

  /**
   * Resolves a class by name. A missing class surfaces as NoClassDefFoundError (with the
   * ClassNotFoundException as its cause) instead of a checked exception.
   */
  static Class loadClass(String x0)
  {
    try
    {
      try
      {
        return Class.forName(x0);
      }
      catch (ClassNotFoundException x1)
      {
        throw new NoClassDefFoundError().initCause(x1);
      }
    }
    catch (Throwable undeclared)
    {
      throw rethrow(undeclared);
    }
  }

  /**
   * Throws the given Throwable unchanged while letting the compiler treat it as unchecked. It
   * never actually returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable x0)
  throws T
  {
    throw (T)x0;
  }
}
