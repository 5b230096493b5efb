/*
 * Emits bytecode through methods named after the JVM instructions they stand for. Operands are
 * local slot numbers, class, member and type names, or constant pool indexes. The branch methods
 * return a BranchHandle, and nopWithReturnHandle returns an InstructionHandle that can serve as a
 * branch target.
 */
package com.sydalia.javaperf.instrument;

import org.apache.bcel.generic.BranchHandle;
import org.apache.bcel.generic.InstructionHandle;

public interface CodeBuilder {
	void aconst_null();

	void aload(int variable);

	void aaload();

	void aastore();

	void arraylength();

	void astore(int variable);

	void bastore();

	void checkcast(String className);

	void dload(int variable);

	void dstore(int variable);

	void dup();

	void dup2();

	void dup2_x2();

	void fload(int variable);

	void fstore(int variable);

	void getstatic(String className, String fieldName, String type);

	/**
	 * Takes a constant pool fieldref index instead of names, such as the one from
	 * getMetricsClassHandleFieldref.
	 */
	void getstatic(int fieldref);

	void getfield(String className, String fieldName, String type);

	BranchHandle ifeq(InstructionHandle target);

	BranchHandle ifnull(InstructionHandle target);

	void invokespecial(String className, String methodName, String signature);

	void invokestatic(String className, String methodName, String signature);

	void invokevirtual(String className, String methodName, String signature);

	void iload(int variable);

	void istore(int variable);

	void ireturn();

	void lload(int variable);

	void lstore(int variable);

	void nop();

	InstructionHandle nopWithReturnHandle();

	/**
	 * The underscore is needed because new is a Java keyword.
	 */
	void _new(String className);

	void anewarray(String className);

	void pop();

	void push(String value);

	void push(int value);

	void putfield(String className, String fieldName, String type);

	void swap();
}
