package com.sydalia.javaperf.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed java class file: its constant pool, class, fields, methods, attributes and the
 * instructions of each method. Class names are in the class file's form, "a/b/C". Field and
 * method indexes start at 0; constant pool indexes start at 1. A file that cannot be parsed gives
 * a ByteCode whose {@link #isValidFormat()} is false.
 *
 * @see ByteCodeUtilities
 */
public final class ByteCode {

	// ===========================================================
	// construction
	// ===========================================================

	public ByteCode(byte[] bytes, int offset, int length) throws IOException {
		// Copies the range, so later changes to the caller's array cannot move what the parsed
		// offsets point at.
		this.bytes = new byte[length];
		System.arraycopy(bytes, offset, this.bytes, 0, length);
		// A malformed file does not throw here; parse() records validity and leaves empty tables.
		this.valid = parse();
	}

	public ByteCode(InputStream in) throws IOException {
		this(readFully(in));
	}

	public ByteCode(URL url) throws IOException {
		this(open(url));
	}

	private ByteCode(byte[] bytes) throws IOException {
		this(bytes, 0, bytes.length);
	}

	private static byte[] open(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			return readFully(in);
		} finally {
			in.close();
		}
	}

	private static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read gives -1 at end of stream; a 0-byte read just loops again.
		for (int n; (n = in.read(buffer)) >= 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Reads the class file; false when it is no class file or is cut short.
	 */
	private boolean parse() {
		try {
			// The pool count sits at offset 8, after the 4-byte magic and the 2-byte minor and
			// major versions, so at least 10 bytes are needed.
			if (bytes.length < 10 || u4(0) != 0xCAFEBABE) {
				return false;
			}
			constantPoolCount = u2(8);
			// constants[i] is the byte offset of entry i; slot 0 and the slot after each Long or
			// Double stay 0.
			constants = new int[constantPoolCount];
			int p = 10;
			for (int i = 1; i < constantPoolCount; i++) {
				constants[i] = p;
				int tag = u1(p);
				switch (tag) {
				// Utf8 entry: tag, 2-byte length, then that many bytes; e.g. length 4 takes 7
				// bytes.
				case 1: p += 3 + u2(p + 1); break;
				case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: p += 5; break;
				// Long and Double take two pool slots, hence the extra i++.
				case 5: case 6: p += 9; i++; break;
				case 7: case 8: case 16: case 19: case 20: p += 3; break;
				case 15: p += 4; break;
				// For an unknown tag the entry size cannot be known, so parsing stops.
				default: return false;
				}
			}
			// After the pool come access flags, this class, super class and interface count, 2
			// bytes each.
			accessFlags = u2(p);
			thisClass = u2(p + 2);
			superClass = u2(p + 4);
			interfaceCount = u2(p + 6);
			interfaces = p + 8;
			p = interfaces + 2 * interfaceCount;
			// fields and methods hold the byte offset of each member entry.
			fields = new int[u2(p)];
			p = members(p + 2, fields);
			methods = new int[u2(p)];
			p = members(p + 2, methods);
			classAttributes = p;
			// Run only to check that the class attributes fit in the file; a table that runs past
			// the end throws and makes the file invalid.
			attributesEnd(p);
			return true;
		} catch (ArrayIndexOutOfBoundsException e) {
			// Reset the counts so that accessors on an invalid file see no pool entries,
			// interfaces, fields or methods rather than half-parsed offsets.
			constantPoolCount = interfaceCount = 0;
			fields = methods = new int[0];
			return false;
		}
	}

	private int members(int p, int[] offsets) {
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = p;
			// Each member starts with access flags, name index and descriptor index (6 bytes),
			// followed by its attribute table.
			p = attributesEnd(p + 6);
		}
		return p;
	}

	/**
	 * The end of the attribute table that starts at p.
	 */
	private int attributesEnd(int p) {
		int count = u2(p);
		p += 2;
		for (int i = 0; i < count; i++) {
			// Each attribute is a 2-byte name index and a 4-byte length, then the body; e.g.
			// length 10 takes 16 bytes.
			p += 6 + u4(p + 2);
		}
		// Only the lengths are read, not the bodies, so an overlong length is caught here.
		if (p > bytes.length) {
			throw new ArrayIndexOutOfBoundsException(p);
		}
		return p;
	}

	// ===========================================================
	// whole class
	// ===========================================================

	public boolean isValidFormat() {
		return valid;
	}

	public byte[] getBytes() {
		// The internal copy, not a clone; changing it changes what every accessor reads.
		return bytes;
	}

	public int getLength() {
		return bytes.length;
	}

	public int getAccessFlags() {
		return accessFlags;
	}

	public String getThisClass() {
		return getClass(thisClass);
	}

	/**
	 * The superclass, or null for java/lang/Object.
	 */
	public String getSuperClass() {
		return superClass == 0 ? null : getClass(superClass);
	}

	public int getInterfaceCount() {
		return interfaceCount;
	}

	public String getInterfaceClass(int index) {
		// Interface indexes are 2 bytes each, starting at the interfaces offset.
		return getClass(u2(interfaces + 2 * index));
	}

	public String[] getInterfaceClasses() {
		String[] classes = new String[interfaceCount];
		for (int i = 0; i < interfaceCount; i++) {
			classes[i] = getInterfaceClass(i);
		}
		return classes;
	}

	/**
	 * The index of the class attribute of that name, or -1.
	 */
	public int getClassAttribute(String name) {
		return getAttribute(classAttributes, name);
	}

	public boolean hasClassAnnotations() {
		return getClassAttribute("RuntimeVisibleAnnotations") >= 0;
	}

	/**
	 * The class names ("a.b.C") of the class's runtime visible annotations, or null.
	 */
	public String[] getClassRuntimeVisibleAnnotations() {
		return getAnnotations(classAttributes);
	}

	/**
	 * Computed once: a prefix that no field name of this class starts with.
	 */
	public synchronized String getUniqueFieldNamePrefix() {
		// Synchronized so that concurrent callers compute and publish the prefix once.
		if (uniqueFieldNamePrefix == null) {
			uniqueFieldNamePrefix = ByteCodeUtilities.computeUniqueFieldNamePrefix(this);
		}
		return uniqueFieldNamePrefix;
	}

	/**
	 * Computed once: a prefix that no method name of this class starts with.
	 */
	public synchronized String getUniqueMethodNamePrefix() {
		if (uniqueMethodNamePrefix == null) {
			uniqueMethodNamePrefix = ByteCodeUtilities.computeUniqueMethodNamePrefix(this);
		}
		return uniqueMethodNamePrefix;
	}

	// ===========================================================
	// constant pool
	// ===========================================================

	public int getConstantPoolCount() {
		return constantPoolCount;
	}

	public int getConstantTag(int index) {
		// Offset 0 marks slot 0 or the second half of a Long or Double, reported as tag 0; valid
		// indexes run from 1 to getConstantPoolCount() - 1.
		return constants[index] == 0 ? 0 : u1(constants[index]);
	}

	/**
	 * The class named by a Class constant, or by the class of a field or method reference.
	 */
	public String getClass(int index) {
		int tag = getConstantTag(index);
		// Field, method and interface method references (tags 9, 10, 11) hold their class index at
		// offset 1; follow it to the Class constant.
		if (tag == 9 || tag == 10 || tag == 11) {
			index = u2(constants[index] + 1);
		}
		// A Class constant holds its Utf8 name index at offset 1.
		return getUtf8(u2(constants[index] + 1));
	}

	/**
	 * The NameAndType index of a field or method reference.
	 */
	public int getNameAndTypeIndex(int index) {
		// A reference constant is the tag, the class index, then the NameAndType index at offset
		// 3.
		return u2(constants[index] + 3);
	}

	/**
	 * The name of a NameAndType constant.
	 */
	public String getName(int nameAndTypeIndex) {
		return getUtf8(u2(constants[nameAndTypeIndex] + 1));
	}

	/**
	 * The descriptor of a NameAndType constant.
	 */
	public String getDescriptor(int nameAndTypeIndex) {
		return getUtf8(u2(constants[nameAndTypeIndex] + 3));
	}

	/**
	 * The value of an Integer, Float, Long, Double or String constant.
	 */
	public Object getConstant(int index) {
		int p = constants[index];
		switch (u1(p)) {
		case 3: return new Integer(u4(p + 1));
		case 4: return new Float(Float.intBitsToFloat(u4(p + 1)));
		case 5: return new Long(u8(p + 1));
		case 6: return new Double(Double.longBitsToDouble(u8(p + 1)));
		case 8: return getUtf8(u2(p + 1));
		default: return null;
		}
	}

	private String getUtf8(int index) {
		int p = constants[index];
		int length = u2(p + 1);
		StringBuffer string = new StringBuffer(length);
		for (int i = p + 3, end = p + 3 + length; i < end;) {
			int c = u1(i++);
			// Modified UTF-8: lead bytes from 0xE0 start 3-byte sequences and from 0xC0 start
			// 2-byte ones; e.g. 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
			if (c >= 0xE0) {
				c = ((c & 0x0F) << 12) | ((u1(i++) & 0x3F) << 6) | (u1(i++) & 0x3F);
			} else if (c >= 0xC0) {
				c = ((c & 0x1F) << 6) | (u1(i++) & 0x3F);
			}
			// Supplementary characters are stored as two separate 3-byte surrogates, so each
			// sequence yields one char.
			string.append((char) c);
		}
		return string.toString();
	}

	// ===========================================================
	// fields
	// ===========================================================

	public int getFieldCount() {
		return fields.length;
	}

	public int getFieldAccessFlags(int field) {
		return u2(fields[field]);
	}

	public String getFieldName(int field) {
		return getUtf8(u2(fields[field] + 2));
	}

	public String getFieldDescriptor(int field) {
		return getUtf8(u2(fields[field] + 4));
	}

	/**
	 * The index of the field of that name, or -1.
	 */
	public int getField(String name) {
		for (int i = 0; i < fields.length; i++) {
			// The first field of that name wins.
			if (getFieldName(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The value of the field's ConstantValue attribute, or null.
	 */
	public Object getFieldConstant(int field) {
		int attribute = getAttribute(fields[field] + 6, "ConstantValue");
		// The ConstantValue body is a 2-byte pool index right after the 6-byte attribute header.
		return attribute < 0 ? null : getConstant(u2(getAttributeOffset(fields[field] + 6, attribute) + 6));
	}

	// ===========================================================
	// methods
	// ===========================================================

	public int getMethodCount() {
		return methods.length;
	}

	public int getMethodAccessFlags(int method) {
		return u2(methods[method]);
	}

	public String getMethodName(int method) {
		return getUtf8(u2(methods[method] + 2));
	}

	public String getMethodDescriptor(int method) {
		return getUtf8(u2(methods[method] + 4));
	}

	/**
	 * The index of the method of that name and descriptor, or -1.
	 */
	public int getMethod(String name, String descriptor) {
		for (int i = 0; i < methods.length; i++) {
			if (getMethodName(i).equals(name) && getMethodDescriptor(i).equals(descriptor)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of the method attribute of that name, or -1.
	 */
	public int getMethodAttribute(int method, String name) {
		return getAttribute(methods[method] + 6, name);
	}

	/**
	 * The length of the method's code, or 0 when it has none.
	 */
	public int getMethodCodeLength(int method) {
		int code = getCode(method);
		// A Code body is max_stack (2 bytes) and max_locals (2 bytes), then the 4-byte code length
		// at +4.
		return code < 0 ? 0 : u4(code + 4);
	}

	public boolean hasMethodAnnotations(int method) {
		return getMethodAttribute(method, "RuntimeVisibleAnnotations") >= 0;
	}

	/**
	 * The class names ("a.b.C") of the method's runtime visible annotations, or null.
	 */
	public String[] getMethodRuntimeVisibleAnnotations(int method) {
		return getAnnotations(methods[method] + 6);
	}

	/**
	 * The instructions of the method, or null when it has no code.
	 */
	public InstructionIterator getInstructionIterator(int method) {
		int code = getCode(method);
		// The bytecode starts 8 bytes into the body, after max_stack, max_locals and the code
		// length.
		return code < 0 ? null : new InstructionIterator(code + 8, code + 8 + u4(code + 4));
	}

	/**
	 * The offset of the Code attribute's max_stack, or -1.
	 */
	private int getCode(int method) {
		int attribute = getMethodAttribute(method, "Code");
		// +6 skips the attribute's name index and length.
		return attribute < 0 ? -1 : getAttributeOffset(methods[method] + 6, attribute) + 6;
	}

	// ===========================================================
	// attributes
	// ===========================================================

	private int getAttribute(int table, String name) {
		// A table is a 2-byte count followed by entries of a 6-byte header plus their length.
		for (int i = 0, count = u2(table), p = table + 2; i < count; i++, p += 6 + u4(p + 2)) {
			if (getUtf8(u2(p)).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private int getAttributeOffset(int table, int attribute) {
		int p = table + 2;
		for (int i = 0; i < attribute; i++) {
			p += 6 + u4(p + 2);
		}
		return p;
	}

	private String[] getAnnotations(int table) {
		int attribute = getAttribute(table, "RuntimeVisibleAnnotations");
		if (attribute < 0) {
			return null;
		}
		// The body starts with the 2-byte annotation count.
		int p = getAttributeOffset(table, attribute) + 6;
		String[] annotations = new String[u2(p)];
		p += 2;
		for (int i = 0; i < annotations.length; i++) {
			// Each annotation starts with its type descriptor index; e.g. "Ljava/lang/Deprecated;"
			// becomes "java.lang.Deprecated".
			annotations[i] = normalizeClassName(getUtf8(u2(p)));
			p = skipAnnotation(p);
		}
		return annotations;
	}

	private int skipAnnotation(int p) {
		// An annotation is the type index (2 bytes), the pair count (2 bytes), then pairs of a
		// 2-byte name index and an element value.
		int pairs = u2(p + 2);
		p += 4;
		for (int i = 0; i < pairs; i++) {
			p = skipElementValue(p + 2);
		}
		return p;
	}

	private int skipElementValue(int p) {
		switch (u1(p)) {
		// An enum value is the tag and two 2-byte indexes: 5 bytes.
		case 'e': return p + 5;
		case '@': return skipAnnotation(p + 1);
		case '[': {
			int count = u2(p + 1);
			p += 3;
			for (int i = 0; i < count; i++) {
				p = skipElementValue(p);
			}
			return p;
		}
		// The other tags (constants, strings, classes) hold one 2-byte index after the tag: 3
		// bytes.
		default: return p + 3;
		}
	}

	// ===========================================================
	// class names and signatures
	// ===========================================================

	/**
	 * Gives a class name in the form "a.b.C", from "a.b.C", "a/b/C" or "La/b/C;"; null stays null.
	 */
	public static String normalizeClassName(String className) {
		if (className == null) {
			return null;
		}
		// Strips a descriptor's L and ;, so "La/b/C;" gives "a.b.C".
		if (className.startsWith("L") && className.endsWith(";")) {
			className = className.substring(1, className.length() - 1);
		}
		return className.replace('/', '.');
	}

	/**
	 * The classes of the parameters of a method signature, such as "(ILjava/lang/String;)V".
	 */
	public static Class[] methodSignatureToClassArray(String signature) throws ClassNotFoundException {
		List classes = new ArrayList();
		// Starts after '(' and stops at ')', so the return type is left out; a signature without
		// ')' throws StringIndexOutOfBoundsException.
		for (int i = signature.indexOf('(') + 1; signature.charAt(i) != ')';) {
			int start = i;
			while (signature.charAt(i) == '[') {
				i++;
			}
			// Array dimensions stay in the slice, e.g. "[[I" or "[Ljava/lang/String;".
			i = signature.charAt(i) == 'L' ? signature.indexOf(';', i) + 1 : i + 1;
			classes.add(descriptorToClass(signature.substring(start, i)));
		}
		return (Class[]) classes.toArray(new Class[classes.size()]);
	}

	private static Class descriptorToClass(String descriptor) throws ClassNotFoundException {
		switch (descriptor.charAt(0)) {
		case 'Z': return Boolean.TYPE;
		case 'B': return Byte.TYPE;
		case 'C': return Character.TYPE;
		case 'S': return Short.TYPE;
		case 'I': return Integer.TYPE;
		case 'J': return Long.TYPE;
		case 'F': return Float.TYPE;
		case 'D': return Double.TYPE;
		case 'V': return Void.TYPE;
		case 'L': return Class.forName(normalizeClassName(descriptor));
		// Arrays go to Class.forName in the form it accepts, such as "[I" or
		// "[Ljava.lang.String;".
		default: return Class.forName(descriptor.replace('/', '.'));
		}
	}

	// ===========================================================
	// instructions
	// ===========================================================

	/**
	 * Walks the instructions of one method: {@link #next()} moves to the next instruction and is
	 * false past the last one.
	 */
	public final class InstructionIterator {
		InstructionIterator(int start, int end) {
			this.start = start;
			this.end = end;
			reset();
		}

		public void reset() {
			// -1 before the first next(); the accessors may be used only after next() has returned
			// true.
			position = -1;
			nextPosition = start;
		}

		public boolean next() {
			if (nextPosition >= end) {
				// Past the end, position equals end, so getOffset() gives the code length.
				position = end;
				return false;
			}
			position = nextPosition;
			// The length comes from the current opcode, so position must be set first.
			nextPosition = position + getInstructionLength();
			return true;
		}

		public int getOpcode() {
			return u1(position);
		}

		/**
		 * The offset of the instruction within the method's code.
		 */
		public int getOffset() {
			return position - start;
		}

		public boolean isInvokeInstruction() {
			int opcode = getOpcode();
			// invokevirtual through invokeinterface; invokedynamic (186) is not counted.
			return opcode >= 182 && opcode <= 185;
		}

		public boolean isMonitorEnterInstruction() {
			return getOpcode() == 194;
		}

		public boolean isBranchInstruction() {
			int opcode = getOpcode();
			// 153 to 168 are the if* compares, goto and jsr; 198 to 201 are ifnull, ifnonnull,
			// goto_w and jsr_w.
			return (opcode >= 153 && opcode <= 168) || (opcode >= 198 && opcode <= 201);
		}

		public boolean isBackwardBranchInstruction() {
			if (!isBranchInstruction()) {
				return false;
			}
			int opcode = getOpcode();
			// goto_w and jsr_w carry a 4-byte offset and the other branches a signed 2-byte one;
			// the cast makes 0xFFF0 read as -16.
			int offset = opcode >= 200 ? u4(position + 1) : (short) u2(position + 1);
			return offset < 0;
		}

		public String getInvokeClassName() {
			// An invoke instruction carries a 2-byte pool index right after the opcode.
			return ByteCode.this.getClass(u2(position + 1));
		}

		public String getInvokeMethodName() {
			return getName(getNameAndTypeIndex(u2(position + 1)));
		}

		public String getInvokeSignature() {
			return getDescriptor(getNameAndTypeIndex(u2(position + 1)));
		}

		private int getInstructionLength() {
			int opcode = u1(position);
			switch (opcode) {
			case 170: { // tableswitch
				// Padding aligns the operands to a multiple of 4 from the code start; e.g. a
				// switch at offset 1 has its operands at offset 4.
				int p = start + ((position - start + 4) & ~3);
				// The operands are default, low and high (4 bytes each), then high - low + 1
				// offsets; e.g. low 0 and high 2 give 12 + 12 bytes.
				return p - position + 12 + 4 * (u4(p + 8) - u4(p + 4) + 1);
			}
			case 171: { // lookupswitch
				int p = start + ((position - start + 4) & ~3);
				// The operands are default and the pair count, then 8 bytes per match-offset pair.
				return p - position + 8 + 8 * u4(p + 4);
			}
			case 196: // wide
				// wide iinc (132) carries a 2-byte index and a 2-byte constant, 6 bytes in all;
				// the other wide forms take 4.
				return u1(position + 1) == 132 ? 6 : 4;
			default:
				// Fixed-length opcodes read their length as a digit from LENGTHS.
				return LENGTHS.charAt(opcode) - '0';
			}
		}

		private final int start;

		private final int end;

		private int position;

		private int nextPosition;
	}

	/**
	 * The length of each instruction by opcode; 0 for the variable ones.
	 */
	private static final String LENGTHS =
		"1111111111111111232332222211111111111111111111111111112222211111" +
		"1111111111111111111111111111111111111111111111111111111111111111" +
		"1111311111111111111111111333333333333333320011111133333335532311" +
		"3311043355111111111111111111111111111111111111111111111111111111";

	// ===========================================================
	// dump
	// ===========================================================

	public void dumpOn(PrintWriter out, boolean interpret) {
		if (!valid) {
			out.println("invalid class file, " + bytes.length + " bytes");
			return;
		}
		// 0x20 is masked out because in class flags it is ACC_SUPER, which Modifier.toString would
		// print as synchronized.
		out.println(Modifier.toString(accessFlags & ~0x20) + " class " + getThisClass()
			+ (getSuperClass() != null ? " extends " + getSuperClass() : ""));
		for (int i = 0; i < interfaceCount; i++) {
			out.println("  implements " + getInterfaceClass(i));
		}
		for (int i = 0; i < fields.length; i++) {
			out.println("  field " + Modifier.toString(getFieldAccessFlags(i)) + " " + getFieldName(i) + " "
				+ getFieldDescriptor(i));
		}
		for (int i = 0; i < methods.length; i++) {
			out.println("  method " + Modifier.toString(getMethodAccessFlags(i)) + " " + getMethodName(i)
				+ getMethodDescriptor(i));
			InstructionIterator instructions = interpret ? getInstructionIterator(i) : null;
			while (instructions != null && instructions.next()) {
				out.println("    " + instructions.getOffset() + ": " + instructions.getOpcode()
					+ (instructions.isInvokeInstruction() ? " " + instructions.getInvokeClassName() + "."
						+ instructions.getInvokeMethodName() + instructions.getInvokeSignature() : ""));
			}
		}
	}

	// ===========================================================
	// identity: the bytes of the class file
	// ===========================================================

	public int hashCode() {
		int hashCode = 1;
		for (int i = 0; i < bytes.length; i++) {
			// The same formula as Arrays.hashCode(byte[]), so equal bytes give equal hashes, as
			// equals requires.
			hashCode = 31 * hashCode + bytes[i];
		}
		return hashCode;
	}

	public boolean equals(Object that) {
		// Identity is the raw bytes, so the same class with its constants in another order is a
		// different ByteCode.
		return that instanceof ByteCode && java.util.Arrays.equals(bytes, ((ByteCode) that).bytes);
	}

	// ===========================================================
	// reading
	// ===========================================================

	private int u1(int p) {
		// Masked because Java bytes are signed.
		return bytes[p] & 0xFF;
	}

	private int u2(int p) {
		return ((bytes[p] & 0xFF) << 8) | (bytes[p + 1] & 0xFF);
	}

	private int u4(int p) {
		return (u2(p) << 16) | u2(p + 2);
	}

	private long u8(int p) {
		// The low word is masked so that its sign bit does not spill into the high word.
		return ((long) u4(p) << 32) | (u4(p + 4) & 0xFFFFFFFFL);
	}

	private final byte[] bytes;

	private final boolean valid;

	private int constantPoolCount;

	private int[] constants = new int[0];

	private int accessFlags;

	private int thisClass;

	private int superClass;

	private int interfaceCount;

	private int interfaces;

	private int[] fields = new int[0];

	private int[] methods = new int[0];

	private int classAttributes;

	private String uniqueFieldNamePrefix;

	private String uniqueMethodNamePrefix;
}
