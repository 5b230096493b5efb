package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * The Siebel enterprise name (the instance name of the tier), offering what the system details entry detected. Each database
 * technology adds this entry for its own proxies only.
 */
public class EntrySiebelGetInstanceName extends CollectionEntryDetectOneField
{
	private boolean m_oracleEnvironment;

	/**
	 * @param oracleEnvironment true for the entry of Oracle proxies, false for that of SQL Server ones
	 */
	public EntrySiebelGetInstanceName(SetupProcess setupProcess, boolean oracleEnvironment) throws PssInternalException
	{
		super(setupProcess);
		m_oracleEnvironment = oracleEnvironment;
		addScope("detected-proxy-id");
	}

	private boolean isOwnEnvironment() throws PssInternalException
	{
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());
		return m_oracleEnvironment ? proxyConfiguration.isOracleEnvironment() : proxyConfiguration.isSqlServerEnvironment();
	}

	public Element invoke() throws PssInternalException
	{
		if (!isOwnEnvironment())
			return null;
		return super.invoke();
	}

	protected boolean isMandatory() throws PssInternalException
	{
		if (!super.isMandatory())
			return false;
		return isOwnEnvironment();
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "instance-name";
	}

	protected String getValue() throws PssInternalException
	{
		return getParameters().getParameterValue(EntrySiebelGetSystemDetails.PARAMETER_DETECTED_SIEBEL_ENTERPRISE_NAME, false);
	}
}
