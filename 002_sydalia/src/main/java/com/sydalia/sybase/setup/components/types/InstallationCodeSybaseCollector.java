/*
 * Installation code that passes SYCOL to its superclass and reports that it is always connected to
 * an instance.
 */
package com.sydalia.sybase.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeSybaseCollector extends InstallationCode
{
	public InstallationCodeSybaseCollector()
	{
		super("SYCOL");
	}
	
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}	
}
