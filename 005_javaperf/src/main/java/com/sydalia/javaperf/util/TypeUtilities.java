package com.sydalia.javaperf.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts Java type names between their source form ("int", "java.lang.String[]") and their
 * class-file form ("I", "[Ljava/lang/String;").
 */
public abstract class TypeUtilities {

	/**
	 * Builds a method signature, such as "(ILjava/lang/String;)V", from source-form types. Without
	 * a return type the signature ends after the parameters, so that it matches as a prefix;
	 * without parameter types and return type it is null, which matches any signature.
	 */
	public static String toInternalSignatureFormat(String[] parameterTypes, String returnType) {
		// Null rather than "()", so callers can tell "any signature" from "no parameters".
		if (parameterTypes == null && returnType == null) return null;
		StringBuffer signature = new StringBuffer("(");
		// Null parameter types with a return type give an empty list; for example, a return type
		// of "void" gives "()V".
		for (int i = 0, count = parameterTypes != null ? parameterTypes.length : 0; i < count; i++) {
			signature.append(toInternalTypeFormat(parameterTypes[i]));
		}
		signature.append(')');
		// Without a return type the result stops at ')', as "(I)", and so matches any return type
		// as a prefix.
		if (returnType != null) signature.append(toInternalTypeFormat(returnType));
		return signature.toString();
	}

	/**
	 * Gives the source-form parameter types of a parenthesized list, which may be a class-file
	 * signature, "(ILjava/lang/String;)V", or source form, "(int, java.lang.String)".
	 */
	public static String[] toExternalSignatureFormat(String signature) {
		int open = signature.indexOf('(');
		int close = signature.indexOf(')', open + 1);
		// Without a ')' the list runs to the end of the string; without a '(' open is -1 and the
		// list starts at index 0.
		String parameters = signature.substring(open + 1, close < 0 ? signature.length() : close).trim();
		List types = new ArrayList();
		// The list counts as class-file form only if it splits into types from start to end; "int,
		// long" fails at 'i', and "" passes with no types.
		if (isInternalFormat(parameters)) {
			for (int i = 0; i < parameters.length();) {
				int end = endOfInternalType(parameters, i);
				types.add(toExternalTypeFormat(parameters.substring(i, end)));
				i = end;
			}
		} else if (parameters.length() > 0) {
			// In source form the elements are split on commas and trimmed, so "(int,
			// java.lang.String)" gives {"int", "java.lang.String"}.
			String[] elements = StringUtilities.toArray(parameters, ',', true);
			for (int i = 0; i < elements.length; i++) types.add(elements[i]);
		}
		return (String[]) types.toArray(new String[types.size()]);
	}

	/**
	 * Gives the class-file form of the return type of a signature, such as "V" for "(I)V".
	 */
	public static String getReturnType(String signature) {
		return signature.substring(signature.lastIndexOf(')') + 1);
	}

	/**
	 * The number of parameters of a class-file signature, such as 2 for "(IJ)V".
	 */
	public static int getArgumentCount(String signature) {
		// Minus one for the receiver slot at index 0.
		return getArgumentTypes(signature).length - 1;
	}

	/**
	 * The class-file types of the parameters of a signature, from index 1; index 0, the slot of
	 * the receiver, is null. For example "(IJ)V" gives {null, "I", "J"}.
	 */
	public static String[] getArgumentTypes(String signature) {
		List types = new ArrayList();
		// Index 0 is held for the receiver, so parameter i is at index i + 1.
		types.add(null);
		// Stops at the first ')'; a signature without one runs off the end and throws
		// StringIndexOutOfBoundsException.
		for (int i = signature.indexOf('(') + 1, end; signature.charAt(i) != ')'; i = end) {
			end = endOfInternalType(signature, i);
			types.add(signature.substring(i, end));
		}
		return (String[]) types.toArray(new String[types.size()]);
	}

	/**
	 * The first character of the class-file type of a parameter, counted from 0: 'L' for an
	 * object, '[' for an array, else the primitive's code.
	 */
	public static char getTypeCode(String signature, int argumentIndex) {
		// An index at or past the parameter count throws ArrayIndexOutOfBoundsException.
		return getArgumentTypes(signature)[argumentIndex + 1].charAt(0);
	}

	private static String toInternalTypeFormat(String type) {
		type = type.trim();
		// Each trailing "[]" becomes a leading '['; "int[][]" gives "[[I".
		if (type.endsWith("[]")) return "[" + toInternalTypeFormat(type.substring(0, type.length() - 2));
		for (int i = 0; i < PRIMITIVE_NAMES.length; i++) {
			if (PRIMITIVE_NAMES[i].equals(type)) return String.valueOf(PRIMITIVE_CODES.charAt(i));
		}
		// Any name that is not a primitive is taken as a class: "java.lang.String" gives
		// "Ljava/lang/String;".
		return "L" + type.replace('.', '/') + ";";
	}

	private static String toExternalTypeFormat(String type) {
		// One "[]" is added for each leading '['; "[[I" gives "int[][]".
		if (type.charAt(0) == '[') return toExternalTypeFormat(type.substring(1)) + "[]";
		if (type.charAt(0) == 'L') return type.substring(1, type.length() - 1).replace('/', '.');
		// The code's index in PRIMITIVE_CODES picks the name at the same index in PRIMITIVE_NAMES.
		return PRIMITIVE_NAMES[PRIMITIVE_CODES.indexOf(type.charAt(0))];
	}

	private static boolean isInternalFormat(String parameters) {
		for (int i = 0; i < parameters.length();) {
			int end = endOfInternalType(parameters, i);
			if (end < 0) return false;
			i = end;
		}
		return true;
	}

	/**
	 * The end of the class-file type that starts at the index, or -1 if none starts there.
	 */
	private static int endOfInternalType(String types, int start) {
		int i = start;
		while (i < types.length() && types.charAt(i) == '[') i++;
		// An array prefix with no element type, such as "[" alone, is not a type.
		if (i >= types.length()) return -1;
		char code = types.charAt(i);
		if (code == 'L') {
			int end = types.indexOf(';', i);
			// A class name runs to the first ';'; a space or comma before it means the text is a
			// source-form list, not one type.
			return end < 0 || types.substring(i, end).indexOf(' ') >= 0 || types.substring(i, end).indexOf(',') >= 0 ? -1 : end + 1;
		}
		// Any other character, such as the lowercase start of a source name, matches no type.
		return PRIMITIVE_CODES.indexOf(code) >= 0 ? i + 1 : -1;
	}

	/**
	 * PRIMITIVE_NAMES and PRIMITIVE_CODES are matched by index, so both must keep the same order.
	 */
	private static final String[] PRIMITIVE_NAMES = {
		"void", "boolean", "byte", "char", "short", "int", "long", "float", "double" };

	private static final String PRIMITIVE_CODES = "VZBCSIJFD";
}
