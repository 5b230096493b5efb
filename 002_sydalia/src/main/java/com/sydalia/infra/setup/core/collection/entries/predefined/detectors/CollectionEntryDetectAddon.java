/*
 * Single-field detector for an add-on flag. Its default is the boolean from isChecked, which is
 * false unless overridden, and its required field is the add-on parameter name. The field is
 * enabled only when the add-on type accepts the database server found through the server-name
 * parameter.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class CollectionEntryDetectAddon extends CollectionEntryDetectOneField
{
	public CollectionEntryDetectAddon(SetupProcess setup) throws PssInternalException
	{
		super(setup);
		// getServerNameParameter is called from the constructor, so an override runs before the
		// subclass's own fields are initialized.
		addScope(getServerNameParameter());
		addScope("detected-proxy-id");
	}
	
	protected abstract ComponentInstallationType getAddonType();
	protected abstract String getAddonParameter();
	
	protected boolean isChecked() throws PssInternalException
	{
		return false;
	}
	
	protected String getServerNameParameter()
	{
		return "collector-server-machine-name";
	}
	
	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		// Replaces the mode-based rule of the base class, so even in install mode the field stays
		// disabled when the server is not valid for the add-on.
		DbServer server = getSetupProcess().getServers().getServerByParameter(getServerNameParameter(), true).getDbServer();
		return getAddonType().isServerValid(server);
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		getDefaults().setDefaultValue(getAddonParameter(), isChecked());
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return getAddonParameter();
	}
}
