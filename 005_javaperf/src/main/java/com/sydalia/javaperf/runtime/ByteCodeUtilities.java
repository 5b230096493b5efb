/*
 * Reads a parsed class file (ByteCode) and derives values from its names and flags. A command-line
 * entry point loads a class from the classpath, a file or a jar entry and dumps it.
 * serialVersionUID values come either from the declared constant or from a SHA-based default,
 * hashed from the class name, flags, interfaces, fields and methods in a fixed sorted order. Short
 * prefixes are found that no field or method name starts with: a candidate character is stepped
 * past the names' first characters using the nchar successor table, and the search moves to deeper
 * characters only when the candidate reaches 'z'. All members are static; the shared state is that
 * table, the trace logger and the lazily cached Class object.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Miscellaneous java classfile utility methods.
 *
 * @see ByteCode
 */
public final class ByteCodeUtilities {

	// ===========================================================
	// main method
	// ===========================================================

	public static void main(String[] arguments) throws Exception {
		// Arrays.asList returns a fixed-size list, so it is copied into a LinkedList to let the
		// private overload drop the leading option with remove(0).
		main(new LinkedList(Arrays.asList(arguments)));
	}

	/**
	 * Accepts an optional leading -interpret flag, then either one argument naming a class or
	 * class file, or two naming a jar file and an entry inside it; further arguments are ignored.
	 */
	private static void main(List arguments) throws Exception {

		boolean interpret = false;
		// The flag is only recognised in first position, and it is removed so the remaining
		// indices line up the same way in both branches.
		if (arguments.size() > 0 && "-interpret".equals(arguments.get(0))) {
			interpret = true;
			arguments.remove(0);
		}

		PrintWriter out = new PrintWriter(System.out, true);
		URL url = null;
		if (arguments.size() == 1) {
			// see if we can use "class.getResource(...)" to load this java class
			url = byteCodeUtilitiesClass().getResource("/" + ((String) arguments.get(0)).replace('.', '/') + ".class");
			// A dotted name such as a.b.C is first looked up as /a/b/C.class beside this class; if
			// that finds nothing the argument is taken as a file path relative to the working
			// directory.
			if (url == null) {
				url = new URL("file:" + new File((String) arguments.get(0)).getAbsolutePath());
			}
		} else {
			// Builds a URL of the form jar:file:/abs/path.jar!/entry, so ByteCode reads the entry
			// straight out of the archive.
			url = new URL("jar:file:" + new File((String) arguments.get(0)).getAbsolutePath() + "!/" + (String) arguments.get(1));
		}
		final ByteCode byteCode = new ByteCode(url);
		byteCode.dumpOn(out, interpret);

		// Only when the property is exactly "true": prints the hashed default, writes the bytes
		// that were hashed to bcu_bytes.out, then prints the effective value, so the three can be
		// compared.
		if ("true".equals(System.getProperty("indepth.j2ee.svuid.debug"))) {
			out.println("default suid: " + getDefaultSUID(byteCode));
			dumpSUIDBytes(byteCode);
			out.println("suid: " + getSUID(byteCode));
		}

		out.flush();
	}

	// ===========================================================
	// suid method
	// ===========================================================

	public static long getSUID(final ByteCode byteCode) {
		// A negative index means no field of that name is declared, so the hashed default is
		// returned instead.
		final int fieldIndex = byteCode.getField("serialVersionUID");
		if (fieldIndex < 0) {
			return getDefaultSUID(byteCode);
		} else {
			final Object suid = byteCode.getFieldConstant(fieldIndex);
			// Only a Long constant is accepted; any other constant, or none at all, makes the
			// result 0 and does not fall back to the default.
			if (suid instanceof Long) {
				return ((Long) suid).longValue();
			} else {
				return 0L;
			}
		}
	}

	/**
	 * Streams a fixed description of the class through a DataOutputStream into SHAOutputStream and
	 * returns the hash it reports. Each section is sorted before writing, so the result does not
	 * depend on the order of members in the class file. Any failure is printed, logged and turned
	 * into a result of 0.
	 */
	public static long getDefaultSUID(final ByteCode byteCode) {
		long suid = 0L;
		try {
			final SHAOutputStream sha = new SHAOutputStream();
			final DataOutputStream dout = new DataOutputStream(sha);
			{
				// record the name of the class
				dout.writeUTF(byteCode.getThisClass().replace('/', '.'));
		
				// record the modifiers that the JDK cares about
				int accessFlags = byteCode.getAccessFlags() & 0x611;
				final int methodCount = byteCode.getMethodCount();
				// For an interface the abstract bit is forced on when it has any methods, <clinit>
				// included, and cleared when it has none, so the hashed flags depend only on the
				// method count and not on the stored bit.
				if (Modifier.isInterface(accessFlags)) {
					if (methodCount > 0) {
						accessFlags |= 0x400; // mask in "ABSTRACT"
					} else {
						accessFlags &= ~0x400; // mask out "ABSTRACT"
					}
				}
				dout.writeInt(accessFlags);
		
				// sort and record the names of the interfaces implemented by this class
				final int interfaceCount = byteCode.getInterfaceCount();
				final String[] interfaces = byteCode.getInterfaceClasses();
				// Sorting compares the slash-separated internal names, and only afterwards is each
				// converted to dotted form; the loop relies on the array holding at least
				// interfaceCount names.
				Arrays.sort(interfaces);
				for (int i = 0; i < interfaceCount; i++) {
					dout.writeUTF(interfaces[i].replace('/', '.'));
				}
		
				// sort the field indices by field name
				final int fieldCount = byteCode.getFieldCount();
				// Boxed indices are sorted rather than the names themselves, so each sorted
				// position can still fetch that field's flags and descriptor.
				final Integer[] fields = new Integer[fieldCount];
				for (int i = 0; i < fieldCount; i++) {
					fields[i] = new Integer(i);
				}
				// Fields with equal names keep their class-file order, since Arrays.sort on
				// objects is stable.
				Arrays.sort(fields, new Comparator() {
					public int compare(Object lhs, Object rhs) {
						return compare(((Integer) lhs).intValue(), ((Integer) rhs).intValue());
					}
					private int compare(int lhs, int rhs) {
						return byteCode.getFieldName(lhs).compareTo(byteCode.getFieldName(rhs));
					}
				});
		
				// record the names plus modifiers and descriptors of the fields
				for (int i = 0; i < fieldCount; i++) {
					final int index = fields[i].intValue();
					accessFlags = byteCode.getFieldAccessFlags(index) & 0xdf;
		
					// ignore "private static" and "private transient" fields
					if (Modifier.isPrivate(accessFlags) && (Modifier.isStatic(accessFlags) || Modifier.isTransient(accessFlags))) {
						continue;
					}
		
					// Each kept field contributes name, masked flags and descriptor in that order;
					// the field descriptor keeps its slashes, unlike the method descriptors
					// written below.
					dout.writeUTF(byteCode.getFieldName(index));
					dout.writeInt(accessFlags);
					dout.writeUTF(byteCode.getFieldDescriptor(index));
				}
		
				// sort the method indices: <clinit> first, then <init>, then by name and descriptor
				final Integer[] methods = new Integer[methodCount];
				for (int i = 0; i < methodCount; i++) {
					methods[i] = new Integer(i);
				}
				// Puts any <clinit> before every other method and any <init> before the rest, then
				// orders by name; equal names, such as overloads or several constructors, are
				// ordered by descriptor. For example foo(I)V, <init>()V and bar()V sort as
				// <init>()V, bar()V, foo(I)V.
				Arrays.sort(methods, new Comparator() {
					public int compare(Object lhs, Object rhs) {
						return compare(((Integer) lhs).intValue(), ((Integer) rhs).intValue());
					}
					private int compare(int lhs, int rhs) {
						int diff = 0;
						final String lhsn = byteCode.getMethodName(lhs);
						final String rhsn = byteCode.getMethodName(rhs);
						if ("<clinit>".equals(lhsn)) {
							if ("<clinit>".equals(rhsn)) {
								diff = 0;
							} else {
								diff = -1;
							}
						} else if ("<clinit>".equals(rhsn)) {
							diff = 1;
						} else if ("<init>".equals(lhsn)) {
							if ("<init>".equals(rhsn)) {
								diff = 0;
							} else {
								diff = -1;
							}
						} else if ("<init>".equals(rhsn)) {
							diff = 1;
						} else {
							diff = lhsn.compareTo(rhsn);
						}
		
						if (diff != 0) {
							return diff;
						}
		
						// Reached only for equal names, including two <init> entries, so overloads
						// get a fixed order by their slash-separated descriptors.
						return byteCode.getMethodDescriptor(lhs).compareTo(byteCode.getMethodDescriptor(rhs));
					}
				});
		
				// record the methods (except for private methods)
				for (int i = 0; i < methodCount; i++) {
					final int index = methods[i].intValue();
		
					final String name = byteCode.getMethodName(index);
					final String descriptor = byteCode.getMethodDescriptor(index);
		
					// The 0xd3f mask keeps the modifiers the JDK hashes, dropping the bridge, varargs and
					// synthetic bits.
					accessFlags = byteCode.getMethodAccessFlags(index) & 0xd3f;
					// A non-private <clinit> is written with just the static modifier in place of
					// its masked flags; a private one falls through to the next branch and is
					// skipped like any private method.
					if ("<clinit>".equals(name) && !Modifier.isPrivate(accessFlags)) {
						// for <clinit>, always write the hex "0x8" for the static flag, nothing else
						dout.writeUTF(name);
						dout.writeInt(Modifier.STATIC);
						// Method descriptors are written with dots for slashes, so
						// (Ljava/lang/String;)V becomes (Ljava.lang.String;)V.
						dout.writeUTF(descriptor.replace('/', '.'));
					} else if (Modifier.isPrivate(accessFlags)) {
						// ignore private methods
					} else {
						dout.writeUTF(name);
						dout.writeInt(accessFlags);
						dout.writeUTF(descriptor.replace('/', '.'));
					}
				}
			}
			dout.flush();
			suid = sha.getHashCode();
		} catch (Throwable ignored) {
			// Catches every Throwable, Errors included, so a failure reaches the caller only as
			// the result 0, after being printed to stdout and logged as a warning.
			System.out.println("ignored.getMessage()=" + ignored.getMessage());
			ignored.printStackTrace();
			trace().log(TraceLevel.WARNING, "ignored", ignored);
		}

		return suid;
	}

	/**
	 * Writes the byte sequence that getDefaultSUID hashes into memory, prints its length and saves
	 * it to bcu_bytes.out in the working directory, replacing any existing file. It repeats every
	 * step of getDefaultSUID, so a change to one must be copied to the other or the dump no longer
	 * matches what is hashed.
	 */
	public static void dumpSUIDBytes(final ByteCode byteCode) {
		try {
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final DataOutputStream dout = new DataOutputStream(bout);
			{
				// record the name of the class
				dout.writeUTF(byteCode.getThisClass().replace('/', '.'));
		
				// record the modifiers that the JDK cares about
				int accessFlags = byteCode.getAccessFlags() & 0x611;
				final int methodCount = byteCode.getMethodCount();
				if (Modifier.isInterface(accessFlags)) {
					if (methodCount > 0) {
						accessFlags |= 0x400; // mask in "ABSTRACT"
					} else {
						accessFlags &= ~0x400; // mask out "ABSTRACT"
					}
				}
				dout.writeInt(accessFlags);
		
				// sort and record the names of the interfaces implemented by this class
				final int interfaceCount = byteCode.getInterfaceCount();
				final String[] interfaces = byteCode.getInterfaceClasses();
				Arrays.sort(interfaces);
				for (int i = 0; i < interfaceCount; i++) {
					dout.writeUTF(interfaces[i].replace('/', '.'));
				}
		
				// sort the field indices by field name
				final int fieldCount = byteCode.getFieldCount();
				final Integer[] fields = new Integer[fieldCount];
				for (int i = 0; i < fieldCount; i++) {
					fields[i] = new Integer(i);
				}
				Arrays.sort(fields, new Comparator() {
					public int compare(Object lhs, Object rhs) {
						return compare(((Integer) lhs).intValue(), ((Integer) rhs).intValue());
					}
					private int compare(int lhs, int rhs) {
						return byteCode.getFieldName(lhs).compareTo(byteCode.getFieldName(rhs));
					}
				});
		
				// record the names plus modifiers and descriptors of the fields
				for (int i = 0; i < fieldCount; i++) {
					final int index = fields[i].intValue();
					accessFlags = byteCode.getFieldAccessFlags(index) & 0xdf;
		
					// ignore "private static" and "private transient" fields
					if (Modifier.isPrivate(accessFlags) && (Modifier.isStatic(accessFlags) || Modifier.isTransient(accessFlags))) {
						continue;
					}
		
					dout.writeUTF(byteCode.getFieldName(index));
					dout.writeInt(accessFlags);
					dout.writeUTF(byteCode.getFieldDescriptor(index));
				}
		
				// sort the method indices: <clinit> first, then <init>, then by name and descriptor
				final Integer[] methods = new Integer[methodCount];
				for (int i = 0; i < methodCount; i++) {
					methods[i] = new Integer(i);
				}
				Arrays.sort(methods, new Comparator() {
					public int compare(Object lhs, Object rhs) {
						return compare(((Integer) lhs).intValue(), ((Integer) rhs).intValue());
					}
					private int compare(int lhs, int rhs) {
						int diff = 0;
						final String lhsn = byteCode.getMethodName(lhs);
						final String rhsn = byteCode.getMethodName(rhs);
						if ("<clinit>".equals(lhsn)) {
							if ("<clinit>".equals(rhsn)) {
								diff = 0;
							} else {
								diff = -1;
							}
						} else if ("<clinit>".equals(rhsn)) {
							diff = 1;
						} else if ("<init>".equals(lhsn)) {
							if ("<init>".equals(rhsn)) {
								diff = 0;
							} else {
								diff = -1;
							}
						} else if ("<init>".equals(rhsn)) {
							diff = 1;
						} else {
							diff = lhsn.compareTo(rhsn);
						}
		
						if (diff != 0) {
							return diff;
						}
		
						return byteCode.getMethodDescriptor(lhs).compareTo(byteCode.getMethodDescriptor(rhs));
					}
				});
		
				// record the methods (except for private methods)
				for (int i = 0; i < methodCount; i++) {
					final int index = methods[i].intValue();
		
					final String name = byteCode.getMethodName(index);
					final String descriptor = byteCode.getMethodDescriptor(index);
		
					accessFlags = byteCode.getMethodAccessFlags(index) & 0xd3f;
					if ("<clinit>".equals(name) && !Modifier.isPrivate(accessFlags)) {
						// for <clinit>, always write the hex "0x8" for the static flag, nothing else
						dout.writeUTF(name);
						// 0x8 is the value of Modifier.STATIC, the same value getDefaultSUID
						// writes here.
						dout.writeInt(0x8);
						dout.writeUTF(descriptor.replace('/', '.'));
					} else if (Modifier.isPrivate(accessFlags)) {
						// ignore private methods
					} else {
						dout.writeUTF(name);
						dout.writeInt(accessFlags);
						dout.writeUTF(descriptor.replace('/', '.'));
					}
				}
			}
			dout.flush();
			System.out.println("bcu bytes.length=" + bout.toByteArray().length);

			FileOutputStream fos = new FileOutputStream(new File("bcu_bytes.out"));
			fos.write(bout.toByteArray());
			fos.flush();
			fos.close();
		} catch (Throwable ignored) {
			System.out.println("ignored.getMessage()=" + ignored.getMessage());
			ignored.printStackTrace();
			trace().log(TraceLevel.WARNING, "ignored", ignored);
		}
	}

	// ===========================================================
	// unique field and method name prefix methods
	// ===========================================================

	public static String getUniqueFieldNamePrefix(final ByteCode byteCode) {
		// A prefix already held by the ByteCode is returned as is; only null triggers a scan of
		// the field names.
		final String uniqueFieldNamePrefix = byteCode.getUniqueFieldNamePrefix();
		return (uniqueFieldNamePrefix != null) ? uniqueFieldNamePrefix : computeUniqueFieldNamePrefix(byteCode);
	}

	/**
	 * Picks a prefix that no field name starts with. candidate starts at '$' and moves only when a
	 * name begins with it, jumping to the character after the largest first character seen so far,
	 * so it stays ahead of every earlier name. Example: for fields a, $x, b the candidate goes
	 * from '$' to 'b' (after max 'a'), then to 'c' at b, and the result is "c".
	 */
	public static String computeUniqueFieldNamePrefix(final ByteCode byteCode) {
		final int length = byteCode.getFieldCount();
		// Without fields nothing can clash, and the empty prefix is returned.
		if (length == 0) {
			return "";
		}
		char candidate = 0x24;
		char max = 0;
		int count = 0;
		for (int i = 0; i < length; i++) {
			final String string = byteCode.getFieldName(i);
			// Null and empty names have no first character and cannot clash.
			if (string == null || string.length() == 0) {
				continue;
			}
			final char c = string.charAt(0);
			if (c == max) {
				count++;
			} else if (c > max) {
				// First characters above 'z' are counted as 'z', which keeps max inside the range
				// the nchar table covers; count tracks how many names begin with max and sizes the
				// conflict array.
				max = (c <= 0x7a ? c : 0x7a); // 0x7a == 'z'
				count = 1;
			}
			if (c == candidate) {
				// clampCandidate never yields a digit, so a one-character prefix is never a digit.
				candidate = clampCandidate(max);
			}
		}
		// Any candidate short of 'z' is free. Reaching 'z' means the single characters have run
		// out, so the names that start with 'z' and are longer than one character are gathered and
		// the search continues at their second character.
		if (candidate != 0x7a) { // 0x7a == 'z'
			return String.valueOf(candidate);
		}
		final String[] conflicts = new String[count];
		int nlength = 0;
		for (int i = 0; i < length; i++) {
			final String string = byteCode.getFieldName(i);
			if (string == null || string.length() <= 1) {
				continue;
			}
			final char c = string.charAt(0);
			if (c == candidate) {
				conflicts[nlength++] = string;
			}
		}
		return computeUniquePrefix(conflicts, nlength, String.valueOf(candidate));
	}

	public static String getUniqueMethodNamePrefix(final ByteCode byteCode) {
		final String uniqueMethodNamePrefix = byteCode.getUniqueMethodNamePrefix();
		// Same rule as for fields: a stored non-null prefix wins over a fresh scan.
		return (uniqueMethodNamePrefix != null) ? uniqueMethodNamePrefix : computeUniqueMethodNamePrefix(byteCode);
	}

	/**
	 * Runs the same first-character search as computeUniqueFieldNamePrefix over the method names,
	 * so <init> and <clinit> take part through their leading '<'.
	 */
	public static String computeUniqueMethodNamePrefix(final ByteCode byteCode) {
		final int length = byteCode.getMethodCount();
		if (length == 0) {
			return "";
		}
		char candidate = 0x24;
		char max = 0;
		int count = 0;
		for (int i = 0; i < length; i++) {
			final String string = byteCode.getMethodName(i);
			if (string == null || string.length() == 0) {
				continue;
			}
			final char c = string.charAt(0);
			if (c == max) {
				count++;
			} else if (c > max) {
				max = (c <= 0x7a ? c : 0x7a); // 0x7a == 'z'
				count = 1;
			}
			if (c == candidate) {
				candidate = clampCandidate(max);
			}
		}
		if (candidate != 0x7a) { // 0x7a == 'z'
			return String.valueOf(candidate);
		}
		final String[] conflicts = new String[count];
		int nlength = 0;
		for (int i = 0; i < length; i++) {
			final String string = byteCode.getMethodName(i);
			if (string == null || string.length() <= 1) {
				continue;
			}
			final char c = string.charAt(0);
			if (c == candidate) {
				conflicts[nlength++] = string;
			}
		}
		return computeUniquePrefix(conflicts, nlength, String.valueOf(candidate));
	}

	/**
	 * Runs the same first-character search over the first length entries of any array; later
	 * entries are ignored, and the caller's array is left unchanged because conflicts are copied
	 * into a new one.
	 */
	public static String computeUniquePrefix(final String[] strings, final int length) {
		char candidate = 0x24;
		char max = 0;
		int count = 0;
		for (int i = 0; i < length; i++) {
			final String string = strings[i];
			if (string == null || string.length() == 0) {
				continue;
			}
			final char c = string.charAt(0);
			if (c == max) {
				count++;
			} else if (c > max) {
				max = (c <= 0x7a ? c : 0x7a); // 0x7a == 'z'
				count = 1;
			}
			if (c == candidate) {
				candidate = clampCandidate(max);
			}
		}
		if (candidate != 0x7a) { // 0x7a == 'z'
			return String.valueOf(candidate);
		}
		final String[] conflicts = new String[count];
		int nlength = 0;
		for (int i = 0; i < length; i++) {
			final String string = strings[i];
			if (string == null || string.length() <= 1) {
				continue;
			}
			final char c = string.charAt(0);
			if (c == candidate) {
				conflicts[nlength++] = string;
			}
		}
		return computeUniquePrefix(conflicts, nlength, String.valueOf(candidate));
	}

	/**
	 * Extends prefix by one character, looking at position prefix.length() of names that already
	 * begin with prefix. Unlike the first position it steps with nchar, so digits can appear here.
	 * Example: with prefix z and names z$a and zb, '$' at offset 1 moves the candidate to '0', 'b'
	 * does not match it, and the result is "z0". With no names left the loop does not run and '$'
	 * is appended.
	 */
	private static String computeUniquePrefix(final String[] strings, final int length, final String prefix) {
		final int offset = prefix.length();
		char candidate = 0x24;
		char max = 0;
		int count = 0;
		for (int i = 0; i < length; i++) {
			final String string = strings[i];
			if (string == null || string.length() <= offset) {
				continue;
			}
			final char c = string.charAt(offset);
			if (c == max) {
				count++;
			} else if (c > max) {
				max = (c <= 0x7a ? c : 0x7a); // 0x7a == 'z'
				count = 1;
			}
			if (c == candidate) {
				candidate = nchar(max);
			}
		}
		if (candidate != 0x7a) { // 0x7a == 'z'
			return prefix + candidate;
		}
		int nlength = 0;
		for (int i = 0; i < length; i++) {
			final String string = strings[i];
			// Only names longer than offset+1 can clash at the next position. Writing back into
			// strings never overwrites an unread entry, since nlength never exceeds i.
			if (string == null || string.length() <= offset + 1) {
				continue;
			}
			final char c = string.charAt(offset);
			if (c == candidate) {
				strings[nlength++] = string;
			}
		}
		return computeUniquePrefix(strings, nlength, prefix + candidate);
	}

	/**
	 * Successor used for the first character: below '$' gives '$', anything from '$' up to just
	 * before 'A' gives 'A', above 'z' gives 'z', and otherwise the nchar entry, so digits are
	 * skipped.
	 */
	private static char clampCandidate(final char c) {
		if (c < 0x24) {
			return 0x24;
		} else if (c < 0x41) {
			return 0x41;
		} else if (c > 0x7a) {
			return 0x7a;
		} else {
			return nchar[c - 0x24];
		}
	}

	/**
	 * Successor used for later characters; unlike clampCandidate it can return digits, since nchar
	 * maps '$' through '/' to '0'.
	 */
	private static char nchar(final char c) {
		if (c < 0x24) {
			return 0x24;
		} else if (c > 0x7a) {
			return 0x7a;
		} else {
			return nchar[c - 0x24];
		}
	}

	/**
	 * Indexed by c minus '$' for c from '$' to 'z'. Each entry is the next character in the order
	 * '0' to '9', 'A' to 'Z', '_', 'a' to 'z', and characters in the gaps jump ahead: '9' maps to
	 * 'A', 'Z' to '_', '`' to 'a'.
	 */
	private static final char[] nchar = new char[0x7a - 0x24 + 1];
	static {
		char c = 0x24;
		// (byte) 0x30 is just 48, so this loop fills '$' through '/' with '0'.
		while (c < (byte) 0x30) {
			nchar[c - 0x24] = 0x30;
			c++;
		}
		while (c < 0x39) {
			nchar[c - 0x24] = (char) (c + 1);
			c++;
		}
		while (c < 0x41) {
			nchar[c - 0x24] = 0x41;
			c++;
		}
		while (c < 0x5a) {
			nchar[c - 0x24] = (char) (c + 1);
			c++;
		}
		while (c < 0x5f) {
			nchar[c - 0x24] = 0x5f;
			c++;
		}
		while (c < 0x61) {
			nchar[c - 0x24] = 0x61;
			c++;
		}
		while (c < 0x7a) {
			nchar[c - 0x24] = (char) (c + 1);
			c++;
		}
		// 'z' is its own successor, which is why a candidate of 'z' is treated as running out of
		// single characters.
		nchar[c - 0x24] = 0x7a;
	}

	// ===========================================================
	// trace
	// ===========================================================

	private static Trace trace() {
		return trace;
	}

	/**
	 * Messages are logged under the ByteCode class, which is looked up by name through
	 * byteCodeClass().
	 */
	private static final Trace trace = Trace.getInstance(byteCodeClass());

	// ===========================================================
	// lazy loading trick
	// ===========================================================

	private static Class byteCodeUtilitiesClass() {
		if (byteCodeUtilitiesClass == null) {
			byteCodeUtilitiesClass = ByteCodeUtilities.class;
		}
		return byteCodeUtilitiesClass;
	}
	private static Class byteCodeUtilitiesClass;

	private static Class byteCodeClass() {
		if (byteCodeClass == null) {
			byteCodeClass = classForName("com.sydalia.javaperf.runtime.ByteCode");
		}
		return byteCodeClass;
	}
	/**
	 * This field has no initializer, so the value set while trace is being initialised above is
	 * not reset when static initialisation reaches this declaration.
	 */
	private static Class byteCodeClass;

  /**
   * Turns a missing class into a NoClassDefFoundError with the ClassNotFoundException as its
   * cause, so callers need not handle a checked exception.
   */
  static Class classForName(final String className) {
    try {
      return Class.forName(className);
    } catch (final ClassNotFoundException exception) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
		}
	}
}
