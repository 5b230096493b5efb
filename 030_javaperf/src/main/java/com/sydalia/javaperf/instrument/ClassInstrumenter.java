/*
 * Serializable instrumenter that works through a class context and can dump itself to a writer,
 * optionally indented.
 */
package com.sydalia.javaperf.instrument;

import java.io.PrintWriter;
import java.io.Serializable;

public interface ClassInstrumenter extends Serializable {
	void instrument(ClassInstrumenterContext classContext);

	void dumpOn(PrintWriter writer);

	void dumpOn(PrintWriter writer, String indent);
}
