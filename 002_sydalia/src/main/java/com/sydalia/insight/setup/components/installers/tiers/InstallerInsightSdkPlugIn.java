/*
 * Plugs an SDK technology into the installed products once per technology, and queues its plug-out
 * when the last instance of that technology is uninstalled. Install first checks a registry
 * settings path for the technology. If that path is absent, install runs internal and publish
 * steps, then update steps, then action-items steps for the Infrastructure, Pw, Foresight and
 * Insight products in that order. Each step is a script on the product's installed database
 * server. Install then writes the settings path with a timestamp and syncs it to the proxy.
 * Finally it deletes the technology's plug-out action item.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.sdk.core.SdkPlugOutCore;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.scripts.ScriptSdkPublish;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import org.jdom.Element;

public class InstallerInsightSdkPlugIn extends InstallerComponent
{
    /**
     * Set once in the constructor from the component's installation code; it keys every registry
     * path, script input and plug-out action item in this class.
     */
    TechnologyCode m_technologyCode;
    // ~ Static fields/initializers -----------------------------------------------------------------------------------------------------
    public static final String SDK_REGISTRY_PATH = "/registry/products/sdk/";
    /**
     * Together with SDK_REGISTRY_PATH this forms the indication path; for example, code abc gives
     * /registry/products/sdk/abc/settings.
     */
    public static final String SDK_REGISTRY_SETTINGS = "/settings";

    // ~ Constructors ----------------------------------------------------------------------------------------------------------

    /**
     * Constructor
     * 
     * @param p_process
     *            the setup process
     * @param p_componentInstallation
     *            the component installation
     * @throws PssInternalException
     *             Internal Exception
     */
    public InstallerInsightSdkPlugIn(SetupProcess p_process, ComponentInstallation p_componentInstallation)
            throws PssInternalException
    {
        super(p_process, p_componentInstallation);
        // This is read after super returns, because the component installation comes from the base
        // class.
        m_technologyCode = getComponentInstallation().getComponentInstallationType().getInstallationCode().getTechnologyCode();

    }

    /*
     * Edit
     * 
     * @see com.sydalia.infra.setup.core.installers.InstallerComponent#doEdit()
     */
    protected void doEdit() throws PssInternalException
    {
        // nothing to do here
    }

    /*
     * do install (non-Javadoc)
     */
    protected void doInstall() throws PssInternalException
    {
        // first - run plugin on-demand the products
        runPlugInOnDemand();
        // The plug-out item is deleted on every install, including when runPlugInOnDemand returned
        // early because the plug-in had already run.
        removePlugOutActionItem();
    }

    /**
     * Fetches the technology's plug-out action item from SdkPlugOutCore and deletes it; this is
     * the same kind of item that doUninstall adds to the process action items.
     */
    private void removePlugOutActionItem()
            throws PssInternalException
    {
        ActionItem item = SdkPlugOutCore.getPlugOutActionItem(m_technologyCode);
        item.delete();
    }

    private void runPlugInOnDemand() throws PssInternalException
    {
        // if registry already exists. No need to run it again
        Element plugInIndication = QuickRegistry.getTree(getSdkPlugInIndicationPath(m_technologyCode.getCode()), getSetupProcess(), false);
        // A non-null tree means an earlier install already plugged in this technology, so all
        // scripts are skipped. The indication is written only after all three phases finish, so a
        // failing script leaves it absent and the next install runs every phase again.
        if (plugInIndication != null)
        {
            // indication already exists
            return;
        }
        // 1. internal and publish step on all products
        runProductsInternalAndPublish();
        // 2. run products update
        runProductsUpdate();
        // 3. run action items
        runProductsActionItems();

        // last - create the registry tree path that will indicate we run plugin on-demand
        createPlugInIndication();
    }

    /**
     * Each product finishes both its internal and publish steps before the next product starts.
     */
    private void runProductsInternalAndPublish() throws PssInternalException
    {
        runProductInternalAndPublish(RegisteredProductInfrastructure.TYPE_FOCAL);
        runProductInternalAndPublish(RegisteredProductPw.TYPE_FOCAL);
        runProductInternalAndPublish(RegisteredProductForesight.TYPE_FOCAL);
        runProductInternalAndPublish(RegisteredProductInsight.TYPE_FOCAL);
    }

    private void runProductInternalAndPublish(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
    {
        runPlugInInternal(typeFocal);
        runPlugInPublish(typeFocal);
    }

    private void runPlugInInternal(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
    {
        // The suffix is appended to the lower-cased product code; for example, a product code ABC
        // gives the message code abc-plug-in-internal.
        String messageCode = "-plug-in-internal";
        runScript(typeFocal, messageCode);
    }

    private void runPlugInPublish(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
    {
        // Publish uses ScriptSdkPublish instead of runScript, passes the technology and product
        // codes and the server, and does not attach the component installation.
        DbServer server = typeFocal.getInstalledDbServer(getSetupProcess().getProxy());
        ScriptSdkPublish script = new ScriptSdkPublish(getSetupProcess(), getMessageCode(typeFocal, "-plug-in-publish"), getInput(), m_technologyCode, typeFocal.getProductCode(), server);
        script.setOldStdoutFormat(true, true);
        script.invoke();
    }

    private void runProductsUpdate() throws PssInternalException
    {
        runProductUpdate(RegisteredProductInfrastructure.TYPE_FOCAL);
        runProductUpdate(RegisteredProductPw.TYPE_FOCAL);
        runProductUpdate(RegisteredProductForesight.TYPE_FOCAL);
        runProductUpdate(RegisteredProductInsight.TYPE_FOCAL);
    }

    private void runProductUpdate(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
    {
        String messageCode = "-plug-in-update";
        runScript(typeFocal, messageCode);
    }

    /**
     * Each phase loops over all four products, so every product is updated before any product's
     * action items run.
     */
    private void runProductsActionItems() throws PssInternalException
    {
        runProductActionItems(RegisteredProductInfrastructure.TYPE_FOCAL);
        runProductActionItems(RegisteredProductPw.TYPE_FOCAL);
        runProductActionItems(RegisteredProductForesight.TYPE_FOCAL);
        runProductActionItems(RegisteredProductInsight.TYPE_FOCAL);
    }

    private void runProductActionItems(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
    {
        String messageCode = "-plug-in-get-action-items";
        runScript(typeFocal, messageCode);
    }

    private String getMessageCode(ComponentInstallationTypeFocal typeFocal, String messageCode)
    {
        // For example, product code ABC with "-plug-in-update" gives abc-plug-in-update.
        return EnhancedString.lower(typeFocal.getProductCode().getCode()) + messageCode;
    }

    private void runScript(ComponentInstallationTypeFocal typeFocal, String messageCode) throws PssInternalException
    {
        // The script runs on the database server where the product is installed, found through the
        // setup process proxy, not on the component's own server.
        DbServer server = typeFocal.getInstalledDbServer(getSetupProcess().getProxy());
        ScriptInstallation script = new ScriptInstallation(getSetupProcess(), getMessageCode(typeFocal, messageCode), getInput(), server);
        script.setOldStdoutFormat(true, true);
        // Unlike the publish script, this script is bound to the component installation.
        script.setComponentInstallation(getComponentInstallation());
        script.invoke();
    }

    private ScriptInput getInput()
    {
        ScriptInput input = new ScriptInput();
        // Every plug-in script gets this single tech_code line, built from the technology code.
        input.addLine("tech_code", m_technologyCode);
        return input;
    }

    private void createPlugInIndication() throws PssInternalException
    {
        String pathInProxy = getSdkPlugInIndicationPath(m_technologyCode.getCode());
        // The directory is created first so the plug-in-time value can be written inside it.
        RegistryWrapper.createDir(pathInProxy, getSetupProcess());
        // store the time of the plugin
        RegistryWrapper.setValue(pathInProxy + "/plug-in-time", new EnhancedTime().getTimeForTextMessage(), getSetupProcess());

        // now, sync the registry file to the proxy the plugin was run on
        boolean registerToEvents = false;
        // The indication path is synced to the proxy of this setup process, with event
        // registration turned off.
        QuickRegistryFileSync.syncFileToProxyByPath(pathInProxy, getSetupProcess().getProxy().getId(), registerToEvents);

    }

    /*
     * do uninstall (non-Javadoc)
     */
    protected void doUninstall() throws PssInternalException
    {
        // check there is only a single instance of this technology, other wise - there is nothing to do
        if (DbInstances.loadAllOnAllProxies(true).filterByTechnology(m_technologyCode).size() == 1)
        {
            // The plug-out item is queued only when exactly one instance of the technology exists
            // across all proxies; a count of zero or of two or more adds nothing.
            ActionItem item = SdkPlugOutCore.getPlugOutActionItem(m_technologyCode);
            getSetupProcess().getActionItems().add(item);
        }
    }

    /*
     * Priority (non-Javadoc)
     */
    protected InstallerPriority getPriority() throws PssInternalException
    {
        // This installer has above-normal priority, while the other tier installers here use
        // normal.
        return InstallerPriority.INSTALL_ABOVE_NORMAL;
    }

    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return 0;
    }

    protected int getTimeEstimationInstall() throws PssInternalException
    {
        // The install estimate is 80, even when the indication check makes install skip the
        // scripts.
        return 80;
    }

    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return 0;
    }

    /**
     * Static, so no installer instance is needed; the code is concatenated as given, so a null
     * code yields /registry/products/sdk/null/settings.
     */
    public static String getSdkPlugInIndicationPath(String technologyCode)
    {
        return SDK_REGISTRY_PATH + technologyCode + SDK_REGISTRY_SETTINGS;

    }

}
