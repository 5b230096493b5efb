/*
 * Offers install-storage-type as a detection table with one row, the Windows installation code,
 * and allows it to be edited. buildTable names the value and display columns, then adds the code
 * with a localized label. The entry is disabled when the application tier is remote. Its default
 * is an empty string, which EntrySqlServerStorageTypeValidate also accepts.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;

public class EntrySqlServerStorageType extends CollectionEntryDetectTable
{
	public EntrySqlServerStorageType(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-server-machine-name");
	}

	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

	protected void buildTable() throws PssInternalException
	{
		// The columns become "install-storage-type" and "install-storage-type-display".
		setNames(getRequiredField(), getRequiredField() + "-display");

		UiLanguage language = new UiLanguage(getParameters());
		UiMessageConstants constants = new UiMessageConstants(language);

		String instype = RegisteredProductSqlServer.INSTALLATION_WINDOWS.getCode();
		// The label is the message constant keyed by the code with "-display" appended, resolved
		// in the language taken from the parameters.
		addRow(instype, constants.getConstant(instype + "-display"));
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "install-storage-type";
	}

	protected boolean isEnabled() throws PssInternalException
	{
		// Disable the Installation Storage Type when installing remotely.
		SetupProcessTierSqlServer process = (SetupProcessTierSqlServer) getSetupProcess();
		if (process.isAppTierRemote())
			return false;
		return true;
	}

	protected void handleDefaults() throws PssInternalException
	{
		// The empty default stands until the user picks the Windows row or
		// EntrySqlServerStorageTypeConvert forces a value.
		getDefaults().setDefaultValue("install-storage-type", "");
	}
}
