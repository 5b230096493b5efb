package com.sydalia.infra.applications.core;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The type of the application that a setup runs for, as the application installer passes it in
 * the application-type-filter parameter. Without it no type is set, and no type matches.
 */
public class ApplicationType {

	private final String m_type;

	public ApplicationType(Parameters parameters) throws PssInternalException {
		m_type = parameters.getParameterValue(SetupProcessTier.PARAMETER_APPLICATION_TYPE_FILTER, false);
	}

	/** The application type name, or null when the setup does not run for an application. */
	public String getType() {
		return m_type;
	}

	public boolean isType(String type) {
		// Called on the argument, so a missing filter gives false; a null argument throws.
		return type.equals(m_type);
	}
}
