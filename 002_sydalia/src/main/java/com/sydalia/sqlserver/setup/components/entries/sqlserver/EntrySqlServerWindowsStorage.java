/*
 * Presents the install-windows-storage add-on as an editable, detectable option of the Windows
 * installation type defined in RegisteredProductSqlServer. The CollectionEntryDetectAddon base
 * class drives detection through getAddonType and getAddonParameter. The entry is disabled when
 * the application tier is remote, the same rule EntrySqlServerStorageType applies.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;

public class EntrySqlServerWindowsStorage extends CollectionEntryDetectAddon
{
	public EntrySqlServerWindowsStorage(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("instance-name");
		addScope("collector-server-machine-name");
		addScope("instance-server-machine-name");
	}

	protected ComponentInstallationType getAddonType()
	{
		return RegisteredProductSqlServer.TYPE_WINDOWS;
	}

	protected String getAddonParameter()
	{
		// This is the boolean that EntrySqlServerSyntaxOptionalAddonWindowsStorage validates and
		// that EntrySqlServerStorageTypeConvert turns into install-storage-type.
		return "install-windows-storage";
	}

	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

	protected boolean isEnabled() throws PssInternalException
	{
		// Disable the Windows Storage when installing remotely.
		SetupProcessTierSqlServer process = (SetupProcessTierSqlServer) getSetupProcess();
		if (process.isAppTierRemote())
			return false;
		return true;
	}
}
