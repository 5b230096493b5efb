package com.sydalia.javaperf.instrument;

// Filter for instructions based on various criteria.  Each version of accept is called if required by the filter to make a decision.
public interface InstructionFilter {
	/**
	 * Cheap first check on the opcode alone; the accept variants are for more detailed checks.
	 */
	boolean acceptOpcode(Opcode opcode);

	boolean accept(Opcode opcode, InstrumenterContext parent, MethodInstrumenterContext methodContext, String argument);

	boolean accept(Opcode opcode, InstrumenterContext parent, MethodInstrumenterContext methodContext, String argument1, String argument2,
			String argument3);

	boolean accept(Opcode opcode, InstrumenterContext parent, MethodInstrumenterContext methodContext);
}
