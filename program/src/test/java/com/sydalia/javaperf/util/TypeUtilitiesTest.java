/*
 * Tests TypeUtilities conversions between Java source type names and class-file descriptors in
 * both directions, and the accessors that read the arguments, their count and the return type from
 * a descriptor.
 */
package com.sydalia.javaperf.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TypeUtilitiesTest {

	@Test
	void sourceTypesBecomeAClassFileSignature() {
		// int becomes I, java.lang.String[] becomes [Ljava/lang/String;, and void becomes V.
		assertEquals("(I[Ljava/lang/String;)V",
			TypeUtilities.toInternalSignatureFormat(new String[] { "int", "java.lang.String[]" }, "void"));
		// A null return type leaves the descriptor with no return part, and a null parameter array
		// gives null.
		assertEquals("(J)", TypeUtilities.toInternalSignatureFormat(new String[] { "long" }, null));
		assertNull(TypeUtilities.toInternalSignatureFormat(null, null));
	}

	@Test
	void parameterListsOfEitherFormGiveSourceTypes() {
		assertArrayEquals(new String[] { "int", "java.lang.String", "long[][]" },
			TypeUtilities.toExternalSignatureFormat("(ILjava/lang/String;[[J)V"));
		// A list in source form is split at commas and the spaces are dropped. An empty list gives
		// an empty array.
		assertArrayEquals(new String[] { "String", "int" }, TypeUtilities.toExternalSignatureFormat("(String, int)"));
		assertArrayEquals(new String[0], TypeUtilities.toExternalSignatureFormat("()"));
	}

	@Test
	void argumentsOfASignature() {
		// getArgumentTypes leaves slot 0 null and puts the three arguments from slot 1 onward.
		// getTypeCode with index 1 gives [, the first character of the second argument [J.
		assertArrayEquals(new String[] { null, "I", "[J", "Ljava/lang/Object;" },
			TypeUtilities.getArgumentTypes("(I[JLjava/lang/Object;)V"));
		assertEquals(3, TypeUtilities.getArgumentCount("(I[JLjava/lang/Object;)V"));
		assertEquals('[', TypeUtilities.getTypeCode("(I[JLjava/lang/Object;)V", 1));
		assertEquals("Ljava/lang/Object;", TypeUtilities.getReturnType("(I)Ljava/lang/Object;"));
	}
}
