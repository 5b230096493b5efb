/*
 * Syntax-priority entry that validates the install-network answer and applies its side effects.
 * execute first validates the flag as a boolean. It then rejects a network install when the focal
 * component is missing, copies the answer into install-insight for OA listener mode, and raises an
 * error when the web server type does not support network. isScopeExist adds oa-form-mode and
 * web-type only on the tiers that use them.
 */
package com.sydalia.insight.setup.components.entries.apptier.network;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;

public class EntryInsightNetworkAddonValidate extends CollectionEntryNoResponse {
    public EntryInsightNetworkAddonValidate(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("install-network");
        addScope("detected-proxy-id");
    }

    /**
     * The entry is needed only when the base class requires it and the network component is
     * supported for this setup process.
     */
    public boolean isMandatory() throws PssInternalException {
        if (super.isMandatory() == false) {
            return false;
        }
        return RegisteredProductInsight.TYPE_NETWORK.isNetworkSupported(getSetupProcess());
    }

    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.SYNTAX;
    }

    protected boolean isScopeExist(boolean onlyMandatoryAndInternal) throws PssInternalException {
        // Same remove-then-add pattern as the add-on entry, so oa-form-mode stays in scope only
        // while the process is an OA tier.
        removeScope("oa-form-mode");
        if ( getSetupProcess() instanceof SetupProcessTierOa ) {
            addScope("oa-form-mode");
        }
        if ( getSetupProcess() instanceof SetupProcessTierWeb ) {
            addScope("web-type");
        }
        return super.isScopeExist(onlyMandatoryAndInternal);
    }

    protected void execute() throws PssInternalException {
        // Validation comes first, so the later getParameterValueAsBoolean calls on install-network
        // read a value already checked as boolean.
        getParameters().validateBoolean("install-network", true);

        verifyInsightFocalInstalled();
        // Runs after the focal check, so install-insight is only set here when that check did not
        // stop execution.
        handleDefaultsForOa();
        handleWeb();
    }

    /**
     * Only an explicit yes on a web tier is checked; a no, or any other tier, passes silently.
     */
    private void handleWeb() throws PssInternalException {
        if (getParameters().getParameterValueAsBoolean("install-network", true) == false) {
            return;
        }
        if ( (getSetupProcess() instanceof SetupProcessTierWeb) == false ) {
            return;
        }
        Parameters parameters = getParameters();
        CollectorInstallConfiguration installConfiguration = CollectorInstallConfiguration.getInstance();
        if ( installConfiguration.getWebServerType(parameters).isNetworkSupported(parameters) == false ) {
            // The error code and message are fixed, so callers can identify an unsupported web
            // server type by them.
            throw new InfraException(11302, "network addon not supported for this web");
        }
    }

    /**
     * In OA LISTENER mode, install-insight mirrors install-network, both as its default and as its
     * current value; for example, install-network=false sets install-insight to false. Servlet
     * mode leaves install-insight alone.
     */
    private void handleDefaultsForOa() throws PssInternalException {
        if ( (getSetupProcess() instanceof SetupProcessTierOa) == false ) {
            return;
        }
        boolean isExist = getParameters().getParameterValueAsBoolean("install-network", true);
        String formMode = getParameters().getParameterValue("oa-form-mode", true);
        if ( OaFormMode.LISTENER.equals(formMode) ) {
            getDefaults().setDefaultValue("install-insight", isExist, true);
            getParameters().setParameter("install-insight", isExist);
        }
    }

    /**
     * When the network add-on is requested but the focal component is not installed on the proxy,
     * EntryRequiredComponent.provideError is called with focal as the component that network
     * requires.
     */
    private void verifyInsightFocalInstalled() throws PssInternalException {
        if (getParameters().getParameterValueAsBoolean("install-network", true) == false) {
            return;
        }
        if (RegisteredProductInsight.TYPE_FOCAL.isInstalled(getSetupProcess().getProxy()) == false) {
            EntryRequiredComponent.provideError(RegisteredProductInsight.TYPE_FOCAL, RegisteredProductInsight.TYPE_NETWORK);
        }
    }
}
