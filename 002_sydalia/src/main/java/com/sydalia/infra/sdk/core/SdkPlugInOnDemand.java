/*
 * Runs the SDK plug-in steps for one technology across four products: Infrastructure, Pw,
 * Foresight and Insight. It does nothing if a grouping file for the technology already exists on
 * the Infrastructure focal server. Otherwise it runs three phases in order: internal then publish,
 * then update, then action items. Each phase finishes for all four products before the next one
 * starts. The proxy, technology code and GUI handle set by the constructor are shared by every
 * step.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.core.technology.plugin.PlugInActionItems;
import com.sydalia.infra.sdk.core.technology.plugin.PlugInInternal;
import com.sydalia.infra.sdk.core.technology.plugin.PlugInPublish;
import com.sydalia.infra.sdk.core.technology.plugin.PlugInUpdate;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.string.EnhancedString;

public class SdkPlugInOnDemand {

    DbProxy m_proxy;
    TechnologyCode m_technologyCode;
    GuiApi m_guiApi;

    public SdkPlugInOnDemand(GuiApi guiApi, DbProxy proxy, TechnologyCode technologyCode) {
        m_proxy = proxy;
        m_technologyCode = technologyCode;
        m_guiApi = guiApi;
    }

    public void runPlugInOnDemand() throws PssInternalException {

        // The file is checked on the Infrastructure focal server. For code "XY" the name is
        // "./products/i3fp/dialogs/etc/grouping/xy_grouping.xml", and if it exists no phase runs
        // at all.
        DbServer i3Server = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(m_proxy);
        FilesHandler filesHandler = new FilesHandler(i3Server);
        String fileName = "./products/i3fp/dialogs/etc/grouping/" + EnhancedString.lower(m_technologyCode.getCode()) + "_grouping" + ".xml";
        if (filesHandler.fileExists(fileName)) {
            return;
        }

        // The three phases run in this order; an exception in any step stops all the steps after
        // it.
        runProductsInternalAndPublish();
        runProductsUpdate();
        runProductsActionItems();
    }

    /**
     * The products always run in this order: Infrastructure, Pw, Foresight, Insight.
     */
    private void runProductsInternalAndPublish() throws PssInternalException {
        runProductInternalAndPublish(RegisteredProductInfrastructure.TYPE_FOCAL);
        runProductInternalAndPublish(RegisteredProductPw.TYPE_FOCAL);
        runProductInternalAndPublish(RegisteredProductForesight.TYPE_FOCAL);
        runProductInternalAndPublish(RegisteredProductInsight.TYPE_FOCAL);
    }

    /**
     * For each product, the internal step runs before its publish step.
     */
    private void runProductInternalAndPublish(ComponentInstallationTypeFocal rci) throws PssInternalException {
        runPlugInInternal(rci);
        runPlugInPublish(rci);
    }

    private void runPlugInInternal(ComponentInstallationTypeFocal rci) throws PssInternalException {
        // Each step gets the product's code as a string and the server where that product's focal
        // component is installed, found through the proxy.
        PlugInInternal plugInInfrastructure = new PlugInInternal(m_guiApi, m_technologyCode, rci.getProductCode().getCode(), rci.getInstalledDbServer(m_proxy));
        plugInInfrastructure.run();

    }

    private void runPlugInPublish(ComponentInstallationTypeFocal rci) throws PssInternalException {
        PlugInPublish plugInPublishInfrastructure = new PlugInPublish(m_guiApi, m_technologyCode, rci.getProductCode().getCode(), rci.getInstalledDbServer(m_proxy));
        plugInPublishInfrastructure.run();

    }

    private void runProductsUpdate() throws PssInternalException {
        runProductUpdate(RegisteredProductInfrastructure.TYPE_FOCAL);
        runProductUpdate(RegisteredProductPw.TYPE_FOCAL);
        runProductUpdate(RegisteredProductForesight.TYPE_FOCAL);
        runProductUpdate(RegisteredProductInsight.TYPE_FOCAL);
    }

    private void runProductUpdate(ComponentInstallationTypeFocal rci) throws PssInternalException {
        // Updates start only after every product has finished both internal and publish.
        PlugInUpdate plugInUpdate = new PlugInUpdate(m_guiApi, m_technologyCode, rci.getProductCode().getCode(), rci.getInstalledDbServer(m_proxy));
        plugInUpdate.run();
    }

    private void runProductsActionItems() throws PssInternalException {
        runProductActionItems(RegisteredProductInfrastructure.TYPE_FOCAL);
        runProductActionItems(RegisteredProductPw.TYPE_FOCAL);
        runProductActionItems(RegisteredProductForesight.TYPE_FOCAL);
        runProductActionItems(RegisteredProductInsight.TYPE_FOCAL);
    }

    private void runProductActionItems(ComponentInstallationTypeFocal rci) throws PssInternalException {
        // Unlike the other steps, this one takes the proxy instead of a server and receives the
        // GUI handle in run rather than in its constructor.
        PlugInActionItems actionItems = new PlugInActionItems(m_proxy, m_technologyCode, rci.getProductCode().getCode());
        actionItems.run(m_guiApi);
    }
}
