/*
 * Static helpers for advice code that works on a hooked method's parameters, which arrive as an
 * Object[] of boxed values. Each get/set pair unboxes or boxes a single slot, and the set methods
 * change the array in place and return it so calls can be chained. The preinvoke and postinvoke
 * methods forward unchanged to the AOP instance that AOP.getAOP looks up lazily, so advice can
 * call them without holding that instance itself.
 */
package com.sydalia.javaperf.aop;

import com.sydalia.javaperf.runtime.MetricsClassHandle;

/**
 * Utility class for AOP, aspect based triage
 */
public abstract class Aspects
{
    /**
     * The constructor is protected, so the class cannot be instantiated directly but can still be
     * extended.
     */
    protected Aspects()
    {
    }

    public static byte getByte(Object[] parameters, int index)
    {
        // Throws NullPointerException for a null slot and ArrayIndexOutOfBoundsException for an
        // index outside the array.
        return toByte(parameters[index]);
    }

    public static Object[] setByte(Object[] parameters, int index, byte b)
    {
        // Replaces the slot in the caller's own array rather than in a copy, so the hook sees the
        // new value.
        parameters[index] = toObject(b);
        return parameters;
    }

    public static Object toObject(byte b)
    {
        return new Byte(b);
    }

    public static byte toByte(Object o)
    {
        // Any Number subclass is accepted and narrowed, so an Integer 300 gives 300 - 256 = 44.
        return ((Number) o).byteValue();
    }

    public static boolean getBoolean(Object[] parameters, int index)
    {
        return toBoolean(parameters[index]);
    }

    public static Object[] setBoolean(Object[] parameters, int index, boolean b)
    {
        parameters[index] = toObject(b);
        return parameters;
    }

    public static Object toObject(boolean b)
    {
        // Returns the shared Boolean constants, so no new object is created for this type.
        return b ? Boolean.TRUE : Boolean.FALSE;
    }

    public static boolean toBoolean(Object o)
    {
        // Unlike the numeric converters, this needs an exact Boolean and throws ClassCastException
        // for anything else.
        return ((Boolean) o).booleanValue();
    }

    public static char getChar(Object[] parameters, int index)
    {
        return toChar(parameters[index]);
    }

    public static Object[] setChar(Object[] parameters, int index, char c)
    {
        parameters[index] = toObject(c);
        return parameters;
    }

    public static Object toObject(char c)
    {
        return new Character(c);
    }

    public static char toChar(Object o)
    {
        // Needs an exact Character, because Character is not a Number and cannot go through the
        // widening path used for numbers.
        return ((Character) o).charValue();
    }

    public static double getDouble(Object[] parameters, int index)
    {
        return toDouble(parameters[index]);
    }

    public static Object[] setDouble(Object[] parameters, int index, double d)
    {
        parameters[index] = toObject(d);
        return parameters;
    }

    public static Object toObject(double d)
    {
        return new Double(d);
    }

    public static double toDouble(Object o)
    {
        return ((Number) o).doubleValue();
    }

    public static float getFloat(Object[] parameters, int index)
    {
        return toFloat(parameters[index]);
    }

    public static Object[] setFloat(Object[] parameters, int index, float f)
    {
        parameters[index] = toObject(f);
        return parameters;
    }

    public static Object toObject(float f)
    {
        return new Float(f);
    }

    public static float toFloat(Object o)
    {
        return ((Number) o).floatValue();
    }

    public static int getInt(Object[] parameters, int index)
    {
        return toInt(parameters[index]);
    }

    public static Object[] setInt(Object[] parameters, int index, int i)
    {
        parameters[index] = toObject(i);
        return parameters;
    }

    public static Object toObject(int i)
    {
        return new Integer(i);
    }

    public static int toInt(Object o)
    {
        // A Double 2.9 truncates toward zero to 2, and a Long above Integer.MAX_VALUE keeps only
        // its low 32 bits.
        return ((Number) o).intValue();
    }

    public static long getLong(Object[] parameters, int index)
    {
        return toLong(parameters[index]);
    }

    public static Object[] setLong(Object[] parameters, int index, long l)
    {
        parameters[index] = toObject(l);
        return parameters;
    }

    public static Object toObject(long l)
    {
        return new Long(l);
    }

    public static long toLong(Object o)
    {
        return ((Number) o).longValue();
    }

    public static Object getObject(Object[] parameters, int index)
    {
        // Returns the slot as stored, so a primitive argument comes back still boxed.
        return parameters[index];
    }

    public static Object[] setObject(Object[] parameters, int index, Object o)
    {
        parameters[index] = o;
        return parameters;
    }

    public static short getShort(Object[] parameters, int index)
    {
        return toShort(parameters[index]);
    }

    public static Object[] setShort(Object[] parameters, int index, short s)
    {
        parameters[index] = toObject(s);
        return parameters;
    }

    public static Object toObject(short s)
    {
        return new Short(s);
    }

    public static short toShort(Object o)
    {
        return ((Number) o).shortValue();
    }

    public static void preinvoke(String type, MetricsClassHandle  classmap, int index, Object[] parameters) throws Throwable
    {
        // Each forwarder passes its arguments on in the same order, so the abstract method that
        // matches the arity and last parameter type receives the call.
        AOP.getAOP().preinvoke(type, classmap, index, parameters);
    }

    public static Object postinvoke(String type, MetricsClassHandle  classmap, int index, Object[] parameters, Object retval) throws Throwable
    {
        return AOP.getAOP().postinvoke(type, classmap, index, parameters, retval);
    }

    public static void postinvoke(String type, MetricsClassHandle  classmap, int index, Object[] parameters, Throwable exception) throws Throwable
    {
        AOP.getAOP().postinvoke(type, classmap, index, parameters, exception);
    }

    public static void preinvoke(String type, MetricsClassHandle  classmap, int index, Object[] parameters, int invokeNumber, int invokeIndex, Object[] invokeParams) throws Throwable
    {
        // invokeNumber and invokeIndex go positionally into AOP's invokeHandle and invokeNumber
        // parameters.
        AOP.getAOP().preinvoke(type, classmap, index, parameters, invokeNumber, invokeIndex, invokeParams);
    }

    public static Object postinvoke(String type, MetricsClassHandle  classmap, int index, Object[] parameters, int invokeNumber, int invokeIndex, Object[] invokeParams, Object retval) throws Throwable
    {
        return AOP.getAOP().postinvoke(type, classmap, index, parameters, invokeNumber, invokeIndex, invokeParams, retval);
    }

    public static void postinvoke(String type, MetricsClassHandle  classmap, int index, Object[] parameters, int invokeNumber, int invokeIndex, Object[] invokeParams, Throwable exception) throws Throwable
    {        
        AOP.getAOP().postinvoke(type, classmap, index, parameters, invokeNumber, invokeIndex, invokeParams, exception);
    }
}
