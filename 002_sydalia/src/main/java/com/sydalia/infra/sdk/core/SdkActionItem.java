/*
 * Builds a component installation for a product on a named server, then runs a product script in
 * that installation's context and gathers the action items the script reports. The constructor
 * must run first, because analyzeResult hands the stored installation and the error-handling flag
 * to every script it runs. Each analyzeResult call uses a fresh dummy setup process to collect the
 * items, so items from one call never show up in the next.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollectorDummy;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeDummy;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.string.EnhancedString;

public class SdkActionItem {

    /**
     * Set once by the constructor and given to every Script run by analyzeResult as its component
     * installation.
     */
    private ComponentInstallation m_componentInstallation;
    /**
     * Defaults to true and is passed to each Script before invoke, so setHandleScriptErrors only
     * affects analyzeResult calls made after it.
     */
    private boolean m_handleErrors = true;
    private DbProxy m_proxy;

    public SdkActionItem(DbProxy proxy, String productCode, String installationTypeCode, String serverName, String instanceName, TechnologyCode technologyCode,
            String instanceFirstServer, SetupMode setupMode) throws PssInternalException {

        m_proxy = proxy;
        DbServer dbServer = DbServer.loadByProxyAndName(m_proxy, serverName, false, true);
        RegisteredProducts registeredProducts = RegisteredProducts.getInstance();

        // Both string codes are turned into typed codes through the RegisteredProducts singleton
        // before either installation kind is built.
        ProductCode productCode2 = registeredProducts.produceProduct(productCode);
        InstallationCode installationCode = registeredProducts.produceInstallationDynamic(installationTypeCode);

        // now create the component installation
        if (instanceName == null) {
            // A null instanceName selects a server-level installation. Any non-null name, even an
            // empty one, selects a per-instance installation, which also carries the technology
            // code and the instance's first server.
            ComponentInstallationTypeDummy compInstallationType = new ComponentInstallationTypeDummy(productCode2, installationCode);
            m_componentInstallation = new ComponentInstallation(compInstallationType, dbServer);
        } else {
            ComponentInstallationTypeCollectorDummy compInstallationType = new ComponentInstallationTypeCollectorDummy(productCode2, installationCode);
            m_componentInstallation = new ComponentInstallationPerInstance(compInstallationType, dbServer, technologyCode, instanceFirstServer, instanceName);
        }
        // The mode is set after the branch so that it applies to either kind of installation.
        m_componentInstallation.setMode(setupMode);
    }

    public void setHandleScriptErrors(boolean flag) {
        m_handleErrors = flag;
    }

    /**
     * The script name is the lower-cased product code followed by scriptCode, so "PW" and "-check"
     * give "pw-check". The server passed here, not the constructor's server, is the one the script
     * is built with.
     */
    public ActionItems analyzeResult(String productCode, String scriptCode, String[] input, DbServer server, GuiApi guiApi) throws PssInternalException {

        // Create the input for the script
        ScriptInput scriptInput = new ScriptInput();
        // Each string becomes one input line with no value, in array order; a null array throws
        // NullPointerException before any script runs.
        for (String in : input) {
            scriptInput.addLineWithoutValue(in);
        }

        SetupProcessDummy setupProcess = new SetupProcessDummy(guiApi);

        Script scriptRunner = new Script(setupProcess, EnhancedString.lower(productCode) + scriptCode, scriptInput, server);
        scriptRunner.setExpectedTimeSeconds(0);
        scriptRunner.setOldStdoutFormat(true, true);
        scriptRunner.setComponentInstallation(m_componentInstallation);
        scriptRunner.setHandleErrors(m_handleErrors);
        scriptRunner.invoke();

        // Collect the action items produced by the script and add each of them.
        ActionItems actionItems = new ActionItems();
        // The action items are read only after invoke returns. With none, an empty ActionItems is
        // returned, never null.
        if (setupProcess.getActionItems().getSize() > 0) {
            actionItems.add(setupProcess.getActionItems());
            for (ActionItem item : setupProcess.getActionItems().getItems()) {
                // Each collected item also has its own add called, after the whole set has been
                // put into the returned collection.
                item.add();
            }
        }

        return actionItems;
    }
}
