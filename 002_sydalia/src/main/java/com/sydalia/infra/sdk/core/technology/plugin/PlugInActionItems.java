/*
 * Builds the plug-in action items for one product's technology on a given proxy. The constructor
 * only stores the proxy, the technology code and the product code. run then loads the product's
 * focal installation on that proxy and wraps it in an SdkActionItem set to INSTALL mode. It asks
 * that item to analyze the product's plug-in message, with the technology code as the only
 * variable, and any failure is rethrown as an InfraException naming the product.
 */
package com.sydalia.infra.sdk.core.technology.plugin;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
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

public class PlugInActionItems
{
	private static final String MESSAGE_CODE = "-plug-in-get-action-items";
	private String              m_productCode;
	private TechnologyCode      m_technologyCode;
	private DbProxy             m_proxy;

	public PlugInActionItems(DbProxy i_proxy, TechnologyCode i_technologyCode, String i_productCode) throws PssInternalException
	{
		m_technologyCode = i_technologyCode;
		m_productCode = i_productCode;
		m_proxy = i_proxy;

	}

	public ActionItems run(GuiApi i_guiApi) throws PssInternalException
	{
		try
		{
			String[] vars = new String[1];
			// The single variable is the text "tech_code " followed by the string form of the
			// technology code.
			vars[0] = "tech_code " + m_technologyCode;
			DbInstallation focalInstallation = DbInstallation.loadByProductAndType(m_proxy, RegisteredProducts.getInstance().produceProduct(m_productCode), InstallationCode.FOCAL, false, true);
			SdkActionItem sdkActionItem = new SdkActionItem(m_proxy, focalInstallation.getProduct().getCode(), InstallationCode.FOCAL.getCode(), focalInstallation.getServer().getName(), null, null, null, FactorySetupMode.INSTALL);

			// Product code and message suffix are passed separately; the log line below joins
			// them, as in "<product>-plug-in-get-action-items".
			ActionItems result = sdkActionItem.analyzeResult(m_productCode, MESSAGE_CODE, vars, focalInstallation.getServer(), i_guiApi);

			SdkLogger.fine("output " + m_productCode + MESSAGE_CODE + ": " + result.getTextOldFormat(UiLanguage.DEFAULT, true));
			return result;
		}
		catch (Exception e)
		{
			throw new InfraException(e, "error in getting plug-in action items for product " + m_productCode);
		}
	}
}
