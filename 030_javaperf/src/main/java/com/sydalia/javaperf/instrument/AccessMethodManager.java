/*
 * Generates private static helper methods in one class and reuses them. A caller first tries
 * findAccessMethod with a finder. On a miss, it takes an AccessMethodBuilder from
 * createAccessMethodBuilder, appends the body, and passes the builder to createAccessMethod, which
 * adds the method to the class and records it under the finder's unique ID. The single map holds
 * both these AccessMethod entries and per-target-name counters that keep method names distinct.
 */
package com.sydalia.javaperf.instrument;

import java.util.HashMap;
import java.util.Map;

import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;

public class AccessMethodManager {
	public AccessMethodManager(ClassGen classGen, String methodNamePrefix) {
		this.classGen = classGen;
		this.methodNamePrefix = methodNamePrefix;
	}

	/**
	 * Returns null if no method with this finder's unique ID has been created yet.
	 */
	public AccessMethod findAccessMethod(AccessMethodFinder finder) {
		return (AccessMethod) methods.get(finder.getUniqueID());
	}

	public AccessMethodBuilder createAccessMethodBuilder(AccessMethodFinder finder) {
		String targetMethodName = finder.getTargetMethodName();
		// Counters are keyed by the plain target method name, and a one-element array lets the
		// count be bumped in place. With prefix acc$ and target run, successive builders get
		// acc$run0, then acc$run1.
		int index[] = (int[]) methods.get(targetMethodName);

		if (index == null) {
			methods.put(targetMethodName, index = new int[1]);
		}

		targetMethodName = new StringBuffer().append(methodNamePrefix).append(targetMethodName).append(index[0]++).toString();

		// Access flags 26: private static final.
		MethodGen methodGen = new MethodGen(26, finder.getAccessMethodReturnType(), finder
				.getAccessMethodParameterTypes(), null, targetMethodName, classGen.getClassName(), new InstructionList(), classGen
				.getConstantPool());

		return new AccessMethodBuilder(finder, methodGen);
	}

	public AccessMethod createAccessMethod(AccessMethodBuilder accessMethodBuilder) {
		MethodGen methodGen = accessMethodBuilder.getMethodGen();

		methodGen.setInstructionList(accessMethodBuilder);
		// Max locals and max stack are computed from the finished instruction list, so the body
		// must be complete before this call.
		methodGen.setMaxLocals();
		methodGen.setMaxStack();
		// setMaxLocals counts only the slots the code uses, so a declared local the code never
		// touches would make the local variable table point past max locals.
		methodGen.removeLocalVariables();
		classGen.addMethod(methodGen.getMethod());

		ConstantPoolGen constantPoolGen = classGen.getConstantPool();
		AccessMethod accessMethod = new AccessMethod(constantPoolGen.addMethodref(methodGen.getClassName(), methodGen.getName(),
				methodGen.getSignature()));

		// The method is registered only here. A builder abandoned before this call leaves no
		// entry, but its name counter has already advanced.
		methods.put(accessMethodBuilder.getAccessMethodFinder().getUniqueID(), accessMethod);

		return accessMethod;
	}

	private final ClassGen classGen;
	private final String methodNamePrefix;
	private final Map methods = new HashMap();
}
