/*
 * Applies the support-matrix check to the server named by "instance-server-machine-name", using
 * the installation type given to the constructor.
 */
package com.sydalia.insight.setup.components.entries.apptier.sdk;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySdkServerSupportMatrix extends EntrySupportMatrixForServerParameter
{
	/**
	 * Stored once in the constructor and returned unchanged by getComponentInstallationType.
	 */
	private ComponentInstallationType m_installationType;
	
	public EntrySdkServerSupportMatrix(SetupProcess setupProcess, ComponentInstallationType installationType) throws PssInternalException
	{
		super(setupProcess);
		m_installationType = installationType;
	}

	@Override
	public String getServerParameterName() throws PssInternalException
	{
		return "instance-server-machine-name";
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
	{
		return m_installationType;
	}
}
