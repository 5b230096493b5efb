/*
 * Maps between serializer class names and Class objects, using its own "java.primitive.*" names
 * for the eight primitive types that Class.forName cannot load. A static initializer fills the
 * lookup tables once, taking the primitive Class objects from the declared types of eight static
 * fields read by reflection. Every public method except getArrayDimensions first checks
 * initFailed, directly or through getClass, and throws the saved exception if setup failed. Other
 * helpers parse values from text, build arrays and read element types out of JVM array names.
 */
package com.sydalia.shared.util.sync.serialize;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * The purpose of this class is to do some utilities on classes (avoiding try/catch exceptions).
 */
public final class ClassUtils {

	/**
	 * nameToClass is checked first, so "java.primitive.int" resolves to int.class. Any other name
	 * goes to Class.forName, which throws ClassNotFoundException when the class cannot be loaded.
	 */
	public static final Class<?> getClass(String className) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}

		Class<?> retVal;

		retVal = nameToClass.get(className);
		if (retVal == null) {
			retVal = Class.forName(className);
		}

		return retVal;
	}


	/**
	 * Reverse of getClass: int.class gives "java.primitive.int", while other classes give their
	 * getName, for example "[I" for an int array.
	 */
	public static final String getClassName(Class<?> clazz) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}

		String retVal;
		retVal = classToName.get(clazz);
		if (retVal == null) {
			retVal = clazz.getName();
		}
		return retVal;
	}

	/**
	 * Maps a primitive name to the wrapper class name used to parse it, for example
	 * "java.primitive.long" to "java.lang.Long". Any other name is returned unchanged.
	 */
	public static final String getParserClassName(String className) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}

		String retVal;

		retVal = primitiveToParserClass.get(className);
		if (retVal == null) {
			retVal = className;
		}
		return retVal;

	}

	/**
	 * True only for the eight "java.primitive.*" keys, not for wrapper class names.
	 */
	public static final boolean isPrimitive(String className) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}
		return primitiveToParserClass.keySet().contains(className);
	}

	/**
	 * True for the fourteen names parsePrimitiveValue handles: the eight wrappers plus BigDecimal,
	 * BigInteger, String, StringBuffer, Date and Timestamp.
	 */
	public static final boolean isPrimitiveClass(String className) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}
		return parserClass.contains(className);
	}

	/**
	 * Expects one of the parserClass names; a "java.primitive.*" name is not among them and
	 * throws, and getParserClassName gives the matching wrapper name.
	 */
	public static final Object parsePrimitiveValue(String className, String classVal) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}
		Object retVal = null;
		ClassNotFoundException exp;

		if (!parserClass.contains(className)) {
			exp = new ClassNotFoundException("Don't know how to parse the value " + classVal + " for class " + className);
			throw exp;
		} else if (className.equals("java.lang.Boolean")) {
			// Boolean is true only for "true" in any letter case; the numeric branches throw
			// NumberFormatException on bad text, for example "12a" for Integer.
			retVal = new Boolean(classVal);
		} else if (className.equals("java.lang.Byte")) {
			retVal = new Byte(classVal);
		} else if (className.equals("java.lang.Character")) {
			char val;
			// Empty text becomes the NUL character; longer text keeps only its first character, so
			// "xyz" gives 'x'.
			if (classVal.length() > 0) {
				val = classVal.charAt(0);
			} else {
				val = '\0';
			}
			retVal = new Character(val);
		} else if (className.equals("java.lang.Long")) {
			retVal = new Long(classVal);
		} else if (className.equals("java.lang.Short")) {
			retVal = new Short(classVal);
		} else if (className.equals("java.lang.Integer")) {
			retVal = new Integer(classVal);
		} else if (className.equals("java.lang.Float")) {
			retVal = new Float(classVal);
		} else if (className.equals("java.lang.Double")) {
			retVal = new Double(classVal);
		} else if (className.equals("java.math.BigDecimal")) {
			retVal = new BigDecimal(classVal);
		} else if (className.equals("java.math.BigInteger")) {
			retVal = new BigInteger(classVal);
		} else if (className.equals("java.lang.String")) {
			retVal = classVal;
		} else if (className.equals("java.lang.StringBuffer")) {
			retVal = new StringBuffer(classVal);
		} else if (className.equals("java.util.Date")) {
			// Date and Timestamp text is read as milliseconds since the epoch, so "0" gives the
			// epoch instant.
			retVal = new Date(Long.parseLong(classVal));
		} else if (className.equals("java.sql.Timestamp")) {
			retVal = new Timestamp(Long.parseLong(classVal));
		}

		return retVal;
	}

	/**
	 * Each loop pass wraps the previous array's class in a new array of numberOfCells, and only
	 * the outermost array is returned. For example ("java.primitive.int", 2, 3) gives an int[][]
	 * of length 3 whose three cells are null. A dimensions value of 0 or 1 gives a one-dimensional
	 * array.
	 */
	public static final Object createArray(String className, int dimentions, int numberOfCells) throws ClassNotFoundException {
		Class<?> itemClass = getClass(className);

		Object retArray = Array.newInstance(itemClass, numberOfCells);
		for (int idx = 1; idx < dimentions; idx++) {
			Class<?> arrayClass = retArray.getClass();
			retArray = Array.newInstance(arrayClass, numberOfCells);
		}

		return retArray;
	}

	/**
	 * Counts the leading '[' of a JVM array name by searching from the current count. For "[[I",
	 * matches at 0 and 1 give 2, and the search from 2 fails. A name without '[' gives 0.
	 */
	public static final int getArrayDimensions(String arrayClassName) {
		int dimensions = 0;
		while (arrayClassName.indexOf("[", dimensions) >= 0) {
			dimensions++;
		}
		return dimensions;
	}

	/**
	 * The character after the brackets is the JVM type code. For example "[[I" with 2 gives
	 * "java.primitive.int", and "[Ljava.lang.String;" with 1 drops the 'L' and the trailing ';' to
	 * give "java.lang.String". A dimensions value of 0 returns the name unchanged. Codes other
	 * than the eight primitives and 'L' throw.
	 */
	public static final String getArrayItemClassName(String arrayClassName, int dimensions) throws ClassNotFoundException {
		if (initFailed) {
			throw toThrow;
		}

		String retName;
		ClassNotFoundException exp;
		if (dimensions == 0) {
			retName = arrayClassName;
		} else {
			String type = arrayClassName.substring(dimensions, dimensions + 1);
			retName = arrayNameToPrimitive.get(type);

			if (retName == null) {
				if (!type.equals("L")) {
					exp = new ClassNotFoundException("Don't know how to get array class name from " + arrayClassName);
					throw exp;
				}
				retName = arrayClassName.substring(dimensions + 1, arrayClassName.length() - 1);
			}
		}

		return retName;
	}

	/**
	 * Not instantiable; all members are static.
	 */
	private ClassUtils() {}

	static final String thisClassName;

	/**
	 * Serializer-only names: they are not loadable class names and resolve only through
	 * nameToClass.
	 */
	static final String booleanName = "java.primitive.boolean";
	static final String byteName = "java.primitive.byte";
	static final String charName = "java.primitive.char";
	static final String longName = "java.primitive.long";
	static final String shortName = "java.primitive.short";
	static final String intName = "java.primitive.int";
	static final String floatName = "java.primitive.float";
	static final String doubleName = "java.primitive.double";
	static final String booleanClassName = "java.lang.Boolean";
	static final String byteClassName = "java.lang.Byte";
	static final String charClassName = "java.lang.Character";
	static final String longClassName = "java.lang.Long";
	static final String shortClassName = "java.lang.Short";
	static final String intClassName = "java.lang.Integer";
	static final String floatClassName = "java.lang.Float";
	static final String doubleClassName = "java.lang.Double";
	static final String bigDecimalClassName = "java.math.BigDecimal";
	static final String bigIntegerClassName = "java.math.BigInteger";
	static final String stringClassName = "java.lang.String";
	static final String stringBufferClassName = "java.lang.StringBuffer";
	static final String dateClassName = "java.util.Date";
	static final String timestampClassName = "java.sql.Timestamp";
	// The following fields are read by name through reflection to obtain the primitive types.
	static final boolean b = false;
	/**
	 * Only the declared types of these fields are used, not their values; renaming any of them
	 * makes getDeclaredField fail and leaves initFailed true.
	 */
	static final byte by = 0;
	static final char c = 'a';
	static final long l = 0;
	static final short s = 0;
	static final int i = 0;
	static final float f = 0.0f;
	static final double d = 0.0;
	/**
	 * Set from those field types, so intClass is int.class and so on.
	 */
	static Class<?> booleanClass;
	static Class<?> byteClass;
	static Class<?> charClass;
	static Class<?> longClass;
	static Class<?> shortClass;
	static Class<?> intClass;
	static Class<?> floatClass;
	static Class<?> doubleClass;
	/**
	 * nameToClass and classToName are kept as exact inverses for the eight primitives.
	 */
	static Hashtable<String, Class<?>> nameToClass = new Hashtable<String, Class<?>>();
	static Hashtable<Class<?>, String> classToName = new Hashtable<Class<?>, String>();
	static Hashtable<String, String> primitiveToParserClass = new Hashtable<String, String>();
	static Hashtable<String, String> parserClassToPrimitive = new Hashtable<String, String>();
	static Hashtable<String, String> arrayNameToPrimitive = new Hashtable<String, String>();
	static HashSet<String> parserClass = new HashSet<String>();

	/**
	 * Starts true so that any failure part-way through the static block leaves every guarded
	 * method throwing.
	 */
	static boolean initFailed = true;
	static ClassNotFoundException cnfeSaved = null;
	static NoSuchFieldException nsfeSaved = null;
	/**
	 * The single instance thrown by every guarded call after a failed setup; cnfeSaved and
	 * nsfeSaved keep the original cause.
	 */
	static ClassNotFoundException toThrow = null;

	static {
		Class<?> thisClass;
		Field f;

		thisClassName = ClassUtils.class.getName();

		try {
			thisClass = Class.forName(thisClassName);

			// getDeclaredField finds these package-private fields, and getType on "i" returns
			// int.class.
			f = thisClass.getDeclaredField("b");
			booleanClass = f.getType();
			f = thisClass.getDeclaredField("by");
			byteClass = f.getType();
			f = thisClass.getDeclaredField("c");
			charClass = f.getType();
			f = thisClass.getDeclaredField("l");
			longClass = f.getType();
			f = thisClass.getDeclaredField("s");
			shortClass = f.getType();
			f = thisClass.getDeclaredField("i");
			intClass = f.getType();
			f = thisClass.getDeclaredField("f");
			floatClass = f.getType();
			f = thisClass.getDeclaredField("d");
			doubleClass = f.getType();

			nameToClass.put(booleanName, booleanClass);
			nameToClass.put(byteName, byteClass);
			nameToClass.put(charName, charClass);
			nameToClass.put(longName, longClass);
			nameToClass.put(shortName, shortClass);
			nameToClass.put(intName, intClass);
			nameToClass.put(floatName, floatClass);
			nameToClass.put(doubleName, doubleClass);

			classToName.put(booleanClass, booleanName);
			classToName.put(byteClass, byteName);
			classToName.put(charClass, charName);
			classToName.put(longClass, longName);
			classToName.put(shortClass, shortName);
			classToName.put(intClass, intName);
			classToName.put(floatClass, floatName);
			classToName.put(doubleClass, doubleName);

			primitiveToParserClass.put(booleanName, booleanClassName);
			primitiveToParserClass.put(byteName, byteClassName);
			primitiveToParserClass.put(charName, charClassName);
			primitiveToParserClass.put(longName, longClassName);
			primitiveToParserClass.put(shortName, shortClassName);
			primitiveToParserClass.put(intName, intClassName);
			primitiveToParserClass.put(floatName, floatClassName);
			primitiveToParserClass.put(doubleName, doubleClassName);
			
			parserClassToPrimitive.put(booleanClassName, booleanName);
			parserClassToPrimitive.put(byteClassName, byteName);
			parserClassToPrimitive.put(charClassName, charName);
			parserClassToPrimitive.put(longClassName, longName);
			parserClassToPrimitive.put(shortClassName, shortName);
			parserClassToPrimitive.put(intClassName, intName);
			parserClassToPrimitive.put(floatClassName, floatName);
			parserClassToPrimitive.put(doubleClassName, doubleName);

			arrayNameToPrimitive.put("Z", booleanName);
			arrayNameToPrimitive.put("B", byteName);
			arrayNameToPrimitive.put("C", charName);
			arrayNameToPrimitive.put("J", longName);
			arrayNameToPrimitive.put("S", shortName);
			arrayNameToPrimitive.put("I", intName);
			arrayNameToPrimitive.put("F", floatName);
			arrayNameToPrimitive.put("D", doubleName);

			parserClass.add(booleanClassName);
			parserClass.add(byteClassName);
			parserClass.add(charClassName);
			parserClass.add(longClassName);
			parserClass.add(shortClassName);
			parserClass.add(intClassName);
			parserClass.add(floatClassName);
			parserClass.add(doubleClassName);
			parserClass.add(bigDecimalClassName);
			parserClass.add(bigIntegerClassName);
			parserClass.add(stringClassName);
			parserClass.add(stringBufferClassName);
			parserClass.add(dateClassName);
			parserClass.add(timestampClassName);

			// Reached only after every lookup and table fill has succeeded.
			initFailed = false;
		} catch (ClassNotFoundException cnfe) {
			initFailed = true;
			cnfeSaved = cnfe;
			// The cause's message is appended after the fixed prefix, and later calls throw this
			// same instance.
			toThrow = new ClassNotFoundException("PrimitiveTypeClasses: failed to initialize!\n" + cnfe.getMessage());
		} catch (NoSuchFieldException nsfe) {
			initFailed = true;
			nsfeSaved = nsfe;
			toThrow = new ClassNotFoundException("PrimitiveTypeClasses: failed to initialize!\n" + nsfe.getMessage());
		}
	}
}
