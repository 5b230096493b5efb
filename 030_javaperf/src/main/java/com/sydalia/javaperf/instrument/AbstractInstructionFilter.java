/*
 * Gives instruction filters a set of accepted opcodes. Subclasses call addOpcode to mark opcodes,
 * and acceptOpcode checks them against the same 512-entry flag table. The three context-aware
 * accept overloads all reject by default, so a subclass overrides whichever ones its decision
 * needs.
 */
package com.sydalia.javaperf.instrument;

public abstract class AbstractInstructionFilter implements InstructionFilter {
	protected AbstractInstructionFilter() {
	}

	protected void addOpcode(Opcode opcode) {
		if (opcode == null) {
			return;
		}

		int opcode0 = opcode.opcode;

		// Only codes whose high byte is zero or 0xC4 (50176 is 0xC400) get a slot. The low byte
		// indexes the first 256 flags, or the second 256 for prefixed codes; for example 0xC415
		// sets bits[21 + 256] = bits[277]. Any other code is ignored.
		if ((opcode0 & 0xff00) == 0) {
			// Single byte opcode.
			bits[opcode0 & 0xff] = true;
		} else if ((opcode0 & 0xff00) == 50176) {
			// Opcode escaped by the 0xc4 prefix byte.
			bits[(opcode0 & 0xff) + 256] = true;
		}
	}

	public boolean acceptOpcode(Opcode opcode) {
		if (opcode == null) {
			return false;
		}

		int opcode0 = opcode.opcode;

		if ((opcode0 & 0xff00) == 0) {
			// Single byte opcode.
			return bits[opcode0 & 0xff];
		} else if ((opcode0 & 0xff00) == 50176) {
			// Opcode escaped by the 0xc4 prefix byte.
			return bits[(opcode0 & 0xff) + 256];
		} else {
			// Codes outside both ranges have no slot, so they are rejected rather than aliased
			// onto another flag.
			return false;
		}
	}

	public boolean accept(Opcode opcode, InstrumenterContext parent, MethodInstrumenterContext methodContext, String className) {
		return false;
	}

	public boolean accept(Opcode opcode, InstrumenterContext parent, MethodInstrumenterContext methodContext, String className,
			String methodName, String signature) {
		return false;
	}

	public boolean accept(Opcode opcode, InstrumenterContext parent, MethodInstrumenterContext methodContext) {
		return false;
	}

	/**
	 * Indexes 0-255 are plain opcodes and 256-511 are the 0xC4-prefixed ones.
	 */
	private final boolean[] bits = new boolean[512];
}
