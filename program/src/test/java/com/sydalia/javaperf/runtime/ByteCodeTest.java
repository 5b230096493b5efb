/*
 * Checks the class-file reader against classes compiled in this test. Sample and Unversioned are
 * read back from their own .class resources, and each answer is compared with what the source
 * declares or with what Java serialization computes. One test walks the instruction iterator of
 * run, counting invoke and backward-branch instructions. Another feeds four bytes that are too
 * short for a class file, and the last checks the static signature and name helpers.
 */
package com.sydalia.javaperf.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ByteCodeTest {

	@Deprecated
	static class Sample implements Serializable, Runnable {
		private static final long serialVersionUID = 42L;

		int count;

		public synchronized void run() {
			for (int i = 0; i < 3; i++) {
				// Math.max is the only call in the loop, giving the single invoke counted later.
				// The test expects the loop to compile to exactly one backward branch.
				count += Math.max(i, count);
			}
		}
	}

	/**
	 * It declares no serialVersionUID, so getSUID must compute the default. The static, transient,
	 * private and varargs members and the added interface vary what that computation takes in or
	 * leaves out.
	 */
	@SuppressWarnings("serial")
	static class Unversioned extends Sample implements Comparable {
		protected static String name = "x";
		private transient long stamp;
		public Object value;

		public int compareTo(Object that) {
			return 0;
		}

		private void hidden() {
		}

		public void each(Object... values) {
		}
	}

	@Test
	void theSerialVersionUIDIsTheDeclaredOneOrTheOneJavaComputes() throws Exception {
		// Sample's value comes from its constant field, while Unversioned's is compared with
		// ObjectStreamClass, which computes the default when none is declared.
		assertEquals(42L, ByteCodeUtilities.getSUID(new ByteCode(getClass().getResource("ByteCodeTest$Sample.class"))));
		assertEquals(java.io.ObjectStreamClass.lookup(Unversioned.class).getSerialVersionUID(),
			ByteCodeUtilities.getSUID(new ByteCode(getClass().getResource("ByteCodeTest$Unversioned.class"))));
	}

	@Test
	void readsTheClassFieldsMethodsAndInstructions() throws Exception {
		ByteCode byteCode = new ByteCode(getClass().getResource("ByteCodeTest$Sample.class"));

		assertTrue(byteCode.isValidFormat());
		// Class and interface names come back in internal form with slashes, while annotation
		// names come back dotted.
		assertEquals("com/sydalia/javaperf/runtime/ByteCodeTest$Sample", byteCode.getThisClass());
		assertEquals("java/lang/Object", byteCode.getSuperClass());
		assertArrayEquals(new String[] { "java/io/Serializable", "java/lang/Runnable" }, byteCode.getInterfaceClasses());
		assertArrayEquals(new String[] { "java.lang.Deprecated" }, byteCode.getClassRuntimeVisibleAnnotations());
		// getField returns an index that the other field getters take, and an unknown name gives
		// -1.
		assertEquals(new Long(42L), byteCode.getFieldConstant(byteCode.getField("serialVersionUID")));
		assertEquals("I", byteCode.getFieldDescriptor(byteCode.getField("count")));
		assertEquals(-1, byteCode.getField("missing"));

		// A method is found by name and descriptor together, so the same name with another
		// descriptor gives -1.
		int run = byteCode.getMethod("run", "()V");
		assertTrue(Modifier.isSynchronized(byteCode.getMethodAccessFlags(run)));
		List calls = new ArrayList();
		int backward = 0;
		ByteCode.InstructionIterator instructions = byteCode.getInstructionIterator(run);
		// next moves to the following instruction and returns false after the last one; the
		// queries describe the current instruction.
		while (instructions.next()) {
			if (instructions.isInvokeInstruction()) {
				calls.add(instructions.getInvokeClassName() + "." + instructions.getInvokeMethodName()
					+ instructions.getInvokeSignature());
			}
			if (instructions.isBackwardBranchInstruction()) {
				backward++;
			}
		}
		assertEquals(1, calls.size());
		assertEquals("java/lang/Math.max(II)I", calls.get(0));
		assertEquals(1, backward);
		assertEquals(-1, byteCode.getMethod("run", "(I)V"));
	}

	@Test
	void bytesThatAreNoClassFileAreInvalid() throws Exception {
		// The format check fails on the short input, and the method count is zero without an
		// exception being thrown.
		ByteCode byteCode = new ByteCode(new byte[] { (byte) 0xCA, (byte) 0xFE, 0, 1 }, 0, 4);
		assertFalse(byteCode.isValidFormat());
		assertEquals(0, byteCode.getMethodCount());
	}

	@Test
	void signaturesGiveTheirParameterClasses() throws Exception {
		// Primitive descriptors map to their TYPE classes, and array and object descriptors map to
		// their Class objects.
		assertArrayEquals(new Class[] { Integer.TYPE, String[].class, Object.class },
			ByteCode.methodSignatureToClassArray("(I[Ljava/lang/String;Ljava/lang/Object;)V"));
		assertEquals("a.b.C", ByteCode.normalizeClassName("La/b/C;"));
	}
}
