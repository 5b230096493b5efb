/*
 * Holds a constant pool methodref index for a generated static access method and builds a new
 * INVOKESTATIC to it on each call.
 */
package com.sydalia.javaperf.instrument;

import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.Instruction;

public final class AccessMethod {
	AccessMethod(int methodref) {
		this.methodref = methodref;
	}

	public int getMethodref() {
		return methodref;
	}

	public Instruction getInstruction() {
		return new INVOKESTATIC(methodref);
	}

	private final int methodref;
}
