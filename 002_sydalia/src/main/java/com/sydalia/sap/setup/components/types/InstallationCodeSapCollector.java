/*
 * Installation code SPCOL for the SAP collector, marked as not always connected to a database
 * instance.
 */
package com.sydalia.sap.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeSapCollector extends InstallationCode
{
	public InstallationCodeSapCollector()
	{
		super("SPCOL");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return false;
	}

}
