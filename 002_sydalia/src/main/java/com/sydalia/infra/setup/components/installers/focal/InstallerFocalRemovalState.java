/*
 * Base for the installers that add or delete the uninstall action item of an in-depth focal
 * product. getTimeEstimationUninstall does more than estimate: it builds the item's message from
 * the server, product, proxy and setup CLI arguments, and stores the item in m_actionItem.
 * doUninstall and doDelete both go through doWork, which calls the subclass's doWorkOnce at most
 * once per instance. The time estimate must therefore be requested before either runs, or
 * m_actionItem is still null.
 */
package com.sydalia.infra.setup.components.installers.focal;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public abstract class InstallerFocalRemovalState extends InstallerProcessOnce
{
	public static final int UNINSTALL_ACTION_ITEMS_RESOURCE = 11277;

	public static final String PRODUCT = "product-code";

	public static final String PROXY = "proxy";
	
	protected ActionItem m_actionItem;

	protected static final int UNINSTALL_TIME_ESTIMATION = 2;

	public InstallerFocalRemovalState(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
	}
	
	/**
	 * Set after the first doWorkOnce returns, so a later uninstall or delete on the same instance
	 * does nothing; it stays false if doWorkOnce throws.
	 */
	private boolean m_done = false;

	protected abstract void doWorkOnce() throws PssInternalException;
	
	@Override
	protected void doEdit() throws PssInternalException
	{
	
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		
	}
	
	@Override
	protected void doDelete() throws PssInternalException
	{
		doWork();
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		doWork();
	}
	
	private void doWork() throws PssInternalException
	{
		// A still-active component keeps its action item; this check comes before the once-only
		// flag, so a skipped call leaves m_done false.
		if (getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false))
		{
			return;
		}
		
		// This action item must be dealt with only once
		if (m_done)
		{
			return;
		}
		
		doWorkOnce();
		
		m_done = true;
	}
	
	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{	
		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		SetupProcessIndepthFocal focalProcess = (SetupProcessIndepthFocal) getSetupProcess();
		DbProxy uninstallationProxy = focalProcess.getProxy();
		ProductCode productCode = focalProcess.getFocalProductCode();
		
		// Loads the focal installation of this product on the proxy being uninstalled; its server
		// name goes into the message.
		DbInstallation servant = DbInstallation.loadByProductAndType(uninstallationProxy, productCode, InstallationCode.FOCAL, false, true);
		UiMessage message = new UiMessage(UNINSTALL_ACTION_ITEMS_RESOURCE);
		message.setParameter("server", servant.getServer().getName());
		message.setParameter(PRODUCT, productCode);
		message.setParameter(PROXY, uninstallationProxy.getId());
		message.setParameter("cli-action", "setup");
		
		// The counter numbers the three dynamic CLI parameter keys 1, 2 and 3. For example, key
		// cli-dynamic-parameter-to-replace2 holds setup-mode= followed by the uninstall mode.
		int i = 1;
		message.setParameter("cli-dynamic-parameter-to-replace" + i, "setup-process" + "=" + getSetupProcess().getName());
		i++;
		message.setParameter("cli-dynamic-parameter-to-replace" + i, "setup-mode" + "=" + FactorySetupMode.UNINSTALL);
		i++;
		message.setParameter("cli-dynamic-parameter-to-replace" + i, "detected-proxy-id" + "=" + uninstallationProxy.getId());
		
		// The item belongs to the installed main infrastructure installation, not to the focal,
		// and its origin is UNINSTALL.
		m_actionItem = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), null, ActionItemOrigin.UNINSTALL, null, message, null);
		
		return UNINSTALL_TIME_ESTIMATION;
	}
}
