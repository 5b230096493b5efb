package talvinex;

/**
 * Java type signatures as the class file writes them.
 */
public class Signature {
	/**
	 * Returns the type signature of a class: int gives "I", void "V", String[]
	 * "[Ljava/lang/String;".
	 */
	public static String class2signature(Class c) {
		// Arrays recurse once per dimension: int[][] gives "[[I".
		if (c.isArray())
			return "[" + class2signature(c.getComponentType());
		if (!c.isPrimitive())
			return "L" + c.getName().replace('.', '/') + ";";
		if (c == Boolean.TYPE) return "Z";
		if (c == Byte.TYPE) return "B";
		if (c == Character.TYPE) return "C";
		if (c == Short.TYPE) return "S";
		if (c == Integer.TYPE) return "I";
		if (c == Long.TYPE) return "J";
		if (c == Float.TYPE) return "F";
		if (c == Double.TYPE) return "D";
		// Void is the only primitive that reaches this line.
		return "V";
	}
}
