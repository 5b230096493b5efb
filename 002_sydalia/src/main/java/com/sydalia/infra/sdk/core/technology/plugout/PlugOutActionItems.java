/*
 * Gathers plug-out action items for a product's technology, over one proxy or many. runSafe uses
 * either the proxy of the server given at construction or every proxy from DbProxies.loadAll. For
 * each proxy, runOnProxy loads the focal installation, builds an SdkActionItem in UNINSTALL mode
 * and analyzes the product's plug-out message, and the results are added into one ActionItems. A
 * failure inside runOnProxy is only logged and yields empty action items, so the remaining proxies
 * still run; only a failure while loading the proxies reaches the caller as an InfraException.
 */
package com.sydalia.infra.sdk.core.technology.plugout;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.sdk.core.SdkActionItem;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.HashSet;

public class PlugOutActionItems
{
	private static final String MESSAGE_CODE = "-plug-out-get-action-items";
	private String              m_productCode;
	private TechnologyCode      m_technologyCode;
	/**
	 * Null when the two-argument constructor is used; runSafe then covers all proxies, and
	 * runOnProxy analyzes against the focal installation's own server.
	 */
	private DbServer            m_server;

	public PlugOutActionItems(TechnologyCode i_technologyCode, String i_productCode)
	{
		m_technologyCode = i_technologyCode;
		m_productCode = i_productCode;
	}

	public PlugOutActionItems(TechnologyCode i_technologyCode, String i_productCode, DbServer i_server)
	{
		m_technologyCode = i_technologyCode;
		m_productCode = i_productCode;
		m_server = i_server;
	}

	public ActionItems runSafe(GuiApi i_guiApi, boolean i_safeMode) throws PssInternalException
	{
		try
		{
			HashSet<DbProxy> proxiesList = new HashSet<DbProxy>();
			if (m_server != null)
				proxiesList.add(m_server.getProxy());
			else
				proxiesList.addAll(DbProxies.loadAll(true));

			ActionItems actionItems = new ActionItems();
			// HashSet iteration order is unspecified, so per-proxy results are added in no fixed
			// order.
			for (DbProxy proxy : proxiesList)
				actionItems.add(runOnProxy(proxy, i_guiApi, i_safeMode));

			return actionItems;
		}
		catch (Exception e)
		{
			throw new InfraException(e, "error in getting plug-out action items for product" + m_productCode);
		}
	}

	private ActionItems runOnProxy(DbProxy i_proxy, GuiApi i_guiApi, boolean i_safeMode) throws PssInternalException
	{
		try
		{
			String[] vars = new String[1];
			vars[0] = "tech_code " + m_technologyCode;
			DbInstallation focalInstallation = DbInstallation.loadByProductAndType(i_proxy, RegisteredProducts.getInstance().produceProduct(m_productCode), InstallationCode.FOCAL, false, true);
			SdkActionItem sdkActionItem = new SdkActionItem(i_proxy, focalInstallation.getProduct().getCode(), InstallationCode.FOCAL.getCode(), focalInstallation.getServer().getName(), null, null, null, FactorySetupMode.UNINSTALL);
			// The SdkActionItem is always built with the focal server's name, but the analysis
			// runs against the explicit server when one was given.
			DbServer server = focalInstallation.getServer();
			if (m_server != null)
				server = m_server;
			// Script-error handling is the inverse of safe mode: it is on when i_safeMode is
			// false.
			sdkActionItem.setHandleScriptErrors(!i_safeMode);

			ActionItems result = sdkActionItem.analyzeResult(m_productCode, MESSAGE_CODE, vars, server, i_guiApi);

			SdkLogger.fine("output " + m_productCode + MESSAGE_CODE + ":" + result.getTextOldFormat(UiLanguage.DEFAULT, true));
			return result;
		}
		catch (Throwable e)
		{
			InfraException exception = new InfraException(e, "error in getting plug-out action items for product" + m_productCode);
			SdkLogger.getLogger().fine("Ignoring Error", exception);
			return new ActionItems();
		}

	}

}
