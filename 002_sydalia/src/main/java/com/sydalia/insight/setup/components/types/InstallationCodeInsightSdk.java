/*
 * Builds an SDK installation code from a caller-given SDK code. It marks the installation as
 * always connected to an instance.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallationCodeInsightSdk extends InstallationCode
{
	private String m_sdkCode;
	
	public InstallationCodeInsightSdk(String a_code)
	{
		// Prefixes the SDK code with IS_, so a code X gives IS_X. m_sdkCode keeps the bare code
		// for the technology lookup.
		super("IS_" + a_code);
		m_sdkCode = a_code;
	}
	
	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException 
	{
		// Asks the RegisteredProducts singleton to produce the technology from the bare code on
		// every call; nothing is cached here.
		return RegisteredProducts.getInstance().produceTechnology(m_sdkCode);
	}

	@Override
	public boolean isAlwaysConnectedToInstance() 
	{
		return true;
	}
}
