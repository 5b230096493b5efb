/*
 * Fills the sqlserver-remote-without-authentication field from a product-level registry setting
 * rather than from user input. getRequiredField names the field, and getValue supplies its string
 * value for the CollectionEntryDetectOneField base class.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class EntrySqlServerRemoteWithoutAuthentication extends CollectionEntryDetectOneField
{
	public EntrySqlServerRemoteWithoutAuthentication(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "sqlserver-remote-without-authentication";
	}
	
	protected String getValue() throws PssInternalException
	{
		// Reads the remote-without-authentication flag under the SQL Server product code.
		// Boolean.toString turns it into the text "true" or "false"; for example, a set flag
		// yields "true".
		boolean	isRemoteAuthentication	= SetupRegistrySettings.getInstance().getProductSettingBoolean(RegisteredProductSqlServer.PRODUCT_CODE, "remote-without-authentication");
		String	value					= java.lang.Boolean.toString(isRemoteAuthentication);
		return value;
	}
}
