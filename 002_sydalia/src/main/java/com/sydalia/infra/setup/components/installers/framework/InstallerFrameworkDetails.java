/*
 * On install, and again on edit, fills two install-information message constants for each UI
 * language. IN_FW_DETAILS_DATE gets the current time, then " Help package ", then the help package
 * date; IN_FW_DETAILS_PATH gets the CD path from the registry. Uninstall does nothing, and all
 * estimates are zero.
 */
package com.sydalia.infra.setup.components.installers.framework;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.File;

public class InstallerFrameworkDetails extends InstallerComponent
{
	public InstallerFrameworkDetails(SetupProcess p_process, ComponentInstallation p_component) throws PssInternalException
	{
		super(p_process, p_component);
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		for (UiLanguage nextLanguage : UiLanguage.getLanguages())
		{
			UiMessageConstants messageConstants = new UiMessageConstants(nextLanguage);

			String helpDate = "Unknown";
			// The extracted help package's modification time becomes its date. When that path does
			// not exist the date stays Unknown, giving "<now> Help package Unknown".
			File helpFile = new File("distribution/psui_help_ALL.zip_extracted");
			if (helpFile.exists())
			{
				helpDate = new EnhancedTime(helpFile.lastModified()).getTimeForTextMessage();
			}
			String helppackage = new EnhancedTime().getTimeForTextMessage() + " Help package " + helpDate;
			updateConst(messageConstants, "IN_FW_DETAILS_DATE", helppackage);

			String cdPath = QuickRegistry.getValue("/registry/products/infrastructure/setup/cd-path/location");
			updateConst(messageConstants, "IN_FW_DETAILS_PATH", cdPath);
		}
	}

	private void updateConst(final UiMessageConstants p_messageConstants, final String p_constant, final String p_value) throws PssInternalException
	{
		// A constant is written only while it still reads Unknown, so a value set by an earlier
		// install or edit is kept rather than overwritten.
		if (!p_messageConstants.getConstant(p_constant).equals("Unknown"))
		{
			return;
		}
		p_messageConstants.setConstantOnLocalProxy("IN", p_constant, p_value);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// Edit reruns install, and the Unknown check in updateConst means only constants not yet
		// set are filled.
		doInstall();
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		// nothing
	}
}
