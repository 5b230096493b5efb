package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * A Siebel field offering what the system details entry detected. Each database technology adds
 * such an entry for its own proxies only.
 */
public abstract class EntrySiebelGetDetected extends CollectionEntryDetectOneField
{
	private boolean m_oracleEnvironment;

	/**
	 * @param oracleEnvironment true for the entry of Oracle proxies, false for that of SQL Server ones
	 */
	protected EntrySiebelGetDetected(SetupProcess setupProcess, boolean oracleEnvironment) throws PssInternalException
	{
		super(setupProcess);
		m_oracleEnvironment = oracleEnvironment;
		addScope("detected-proxy-id");
	}

	private boolean isOwnEnvironment() throws PssInternalException
	{
		// Built from the current proxy on each call, so a changed proxy is seen at once.
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());
		return m_oracleEnvironment ? proxyConfiguration.isOracleEnvironment() : proxyConfiguration.isSqlServerEnvironment();
	}

	public Element invoke() throws PssInternalException
	{
		// On a proxy of the other technology this entry yields nothing.
		if (!isOwnEnvironment())
			return null;
		return super.invoke();
	}

	protected boolean isMandatory() throws PssInternalException
	{
		// Mandatory only when the base says so and the proxy is of this entry's technology, so the
		// other technology's entry never blocks.
		if (!super.isMandatory())
			return false;
		return isOwnEnvironment();
	}
}
