/*
 * Collects the body of one generated access method. The builder is itself the instruction list
 * that callers append to, and its helpers add constant pool entries, locals and exception handlers
 * to the MethodGen that AccessMethodManager created. It also forwards target details from its
 * AccessMethodFinder. Once the body is filled, the builder goes back to
 * AccessMethodManager.createAccessMethod, which installs it as the method's code.
 */
package com.sydalia.javaperf.instrument;

import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

public final class AccessMethodBuilder extends InstructionList {
	AccessMethodBuilder(final AccessMethodFinder finder, final MethodGen methodGen) {
		this.methodGen = methodGen;
		this.finder = finder;
		constantPoolGen = methodGen.getConstantPool();
	}

	public MethodGen getMethodGen() {
		return methodGen;
	}

	public AccessMethodFinder getAccessMethodFinder() {
		return finder;
	}

	/**
	 * Builds the call to the target from the finder's class, method name, return and parameter
	 * types, adding the methodref to this method's constant pool.
	 */
	public Instruction getInvokeTargetInstruction() {
		return new INVOKESTATIC(addMethodref(finder.getTargetClassName(), finder.getTargetMethodName(), Type.getMethodSignature(
				finder.getTargetMethodReturnType(), finder.getTargetMethodParameterTypes())));
	}

	/**
	 * Returns the local slot of the named access method parameter, or -1 if no parameter has that
	 * name.
	 */
	public int getAccessMethodArgumentIndex(String variableName) {
		return finder.getAccessMethodArgumentIndex(variableName);
	}

	public int addMethodref(String className, String methodName, String signature) {
		return constantPoolGen.addMethodref(className, methodName, signature);
	}

	public int addFieldref(String className, String fieldName, String signature) {
		return constantPoolGen.addFieldref(className, fieldName, signature);
	}

	/**
	 * Returns the slot index that BCEL assigns to the new local; createAccessMethod later drops
	 * the local variable entries but keeps the slots.
	 */
	public int addLocalVariable(String variableName, Type type) {
		return methodGen.addLocalVariable(variableName, type, null, null).getIndex();
	}

	public int addString(String value) {
		return constantPoolGen.addString(value);
	}

	public void addExceptionHandler(InstructionHandle startInstruction, InstructionHandle endInstruction,
			InstructionHandle handlerInstruction, ObjectType objectType) {
		// The protected range ends two instructions before endInstruction, so those two
		// instructions stay outside the handler. endInstruction needs at least two predecessors;
		// otherwise getPrev yields null.
		methodGen.addExceptionHandler(startInstruction, endInstruction.getPrev().getPrev(), handlerInstruction, objectType);
	}

	private static final long serialVersionUID = 1L;

	private final MethodGen methodGen;
	private final AccessMethodFinder finder;
	private final ConstantPoolGen constantPoolGen;
}
