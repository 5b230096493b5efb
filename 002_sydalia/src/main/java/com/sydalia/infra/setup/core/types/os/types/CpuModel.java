/*
 * Holds the two processor families as shared constants and maps a code text to one of them,
 * rejecting any other text with an exception.
 */
package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The processor family of a 64-bit server, which picks the platform packages for it (see
 * OsType#getOsHardwareModel).
 */
public class CpuModel extends Code {
	public static final CpuModel AMD = new CpuModel("AMD");
	public static final CpuModel ITANIUM = new CpuModel("ITANIUM");

	private CpuModel(String code) {
		super(code);
	}

	/**
	 * The match ignores case, so "itanium" or "Itanium" yields ITANIUM; null or any other text
	 * matches neither constant and reaches the throw.
	 */
	public static CpuModel produce(String code) throws PssInternalException {
		if (AMD.getCode().equalsIgnoreCase(code)) {
			return AMD;
		}
		if (ITANIUM.getCode().equalsIgnoreCase(code)) {
			return ITANIUM;
		}
		throw new InfraException(null, "invalid cpu model (" + code + "), it should be one of " + AMD + ", " + ITANIUM);
	}

	@Override
	protected String getResourceTextPrefix() {
		return "IN_CPU_MODEL_";
	}
}
