/*
 * Per-class view for instrumenters: tests class names, iterates method contexts, looks up field
 * and method contexts, and sets the superclass.
 */
package com.sydalia.javaperf.instrument;

import java.util.Iterator;

public interface ClassInstrumenterContext {
	InstrumenterContext getInstrumenterContext();

	boolean matches(String className);

	Iterator getMethodInstrumenterContexts();

	FieldInstrumenterContext getFieldInstrumenterContext(String name);

	MethodInstrumenterContext getMethodInstrumenterContext(String methodName, String signature);

	void setSuperClass(String className);
}
