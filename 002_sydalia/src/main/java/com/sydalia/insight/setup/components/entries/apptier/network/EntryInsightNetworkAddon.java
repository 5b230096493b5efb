/*
 * Decides whether the network add-on is offered and pre-checked during setup, based on the kind of
 * setup process and its parameters. The constructor and isScopeExist build the scope list of
 * parameters this entry depends on, adding tier-specific names. isEnabled and isChecked each run a
 * chain of early returns: the focal component must be installed, OA listener mode needs a UNIX
 * instance server, web tiers defer to the web server type, and J2EE clusters are excluded. The
 * setup process type is re-tested with instanceof on every call rather than being cached.
 */
package com.sydalia.insight.setup.components.entries.apptier.network;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2ee;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;

public class EntryInsightNetworkAddon extends CollectionEntryDetectAddon {
    public EntryInsightNetworkAddon(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        // Every tier depends on the detected proxy, and the tier-specific parameters follow: OA
        // adds the server name and form mode read later by isUnixServerForOa, and J2EE adds the
        // cluster flag read by isJ2eeCluster.
        addScope("detected-proxy-id");
        if ( getSetupProcess() instanceof SetupProcessTierOa ) {
            addScope("instance-server-machine-name");
            addScope("oa-form-mode");
        }
        if ( getSetupProcess() instanceof SetupProcessTierJ2ee ) {
            addScope("is-cluster");
        }
    }

    /**
     * Runs before the base scope check, so the tier-dependent scope names are settled at the
     * moment super.isScopeExist evaluates them.
     */
    protected boolean isScopeExist(boolean onlyMandatoryAndInternal) throws PssInternalException {
        // install-insight is dropped first and re-added only when it still applies, so a form mode
        // that changed from servlet to listener between calls does not leave a stale scope behind.
        removeScope("install-insight");

        if ( getSetupProcess() instanceof SetupProcessTierOa ) {
            // The false flag means the form mode may be absent here; null leaves install-insight
            // out of scope rather than failing.
            String instanceMode = getParameters().getParameterValue("oa-form-mode", false);
            if ( instanceMode != null ) {
                if ( OaFormMode.SERVLET.equals(instanceMode) ) {
                    addScope("install-insight");
                }
            }
        }
        if ( getSetupProcess() instanceof SetupProcessTierWeb ) {
            addScope("web-type");
        }

        // Web tiers rebuild web-type each time; nothing removes it first, so a repeat call only
        // re-adds the same name.
        return super.isScopeExist(onlyMandatoryAndInternal);
    }

    protected ComponentInstallationType getAddonType() {
        return RegisteredProductInsight.TYPE_NETWORK;
    }

    protected String getAddonParameter() {
        return "install-network";
    }

    /**
     * Conditions are checked in order and the first failing one wins; for example, with an OA tier
     * in LISTENER mode whose instance server is not UNIX, the method returns false at the third
     * check, even if the focal component is installed.
     */
    protected boolean isEnabled() throws PssInternalException {
        if ( super.isEnabled() == false ) {
            return false;
        }

        // The network add-on depends on the focal component already being installed on this
        // setup's proxy.
        if ( RegisteredProductInsight.TYPE_FOCAL.isInstalled(getSetupProcess().getProxy()) == false ) {
            return false;
        }
        if ( getSetupProcess() instanceof SetupProcessTierOa ) {
            String mode = getParameters().getParameterValue("oa-form-mode", true);
            if ( OaFormMode.LISTENER.equals(mode) ) {
                if ( isUnixServerForOa() == false ) {
                    return false;
                }
            }
        }
        // For web tiers the answer comes entirely from the configured web server type, so the J2EE
        // cluster check below is never reached for them.
        if ( getSetupProcess() instanceof SetupProcessTierWeb ) {
            Parameters parameters = getParameters();
            CollectorInstallConfiguration installConfiguration = CollectorInstallConfiguration.getInstance();
            return installConfiguration.getWebServerType(parameters).isNetworkSupported(parameters);
        }
        if ( isJ2eeCluster() ) {
            return false;
        }

        return true;
    }

    /**
     * Only J2EE tiers can be clusters, and their is-cluster flag is read as required.
     */
    private boolean isJ2eeCluster() throws PssInternalException {
        if ( getSetupProcess() instanceof SetupProcessTierJ2ee ) {
            if ( getParameters().getParameterValueAsBoolean("is-cluster", true) == true ) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default check state: Other tiers are always pre-checked, web tiers follow network
     * support, J2EE clusters are unchecked, and any other tier uses the base class rule.
     */
    protected boolean isChecked() throws PssInternalException {
        if ( getSetupProcess() instanceof SetupProcessTierOther ) {
            return true;
        }
        if ( getSetupProcess() instanceof SetupProcessTierWeb ) {
            Parameters parameters = getParameters();
            CollectorInstallConfiguration installConfiguration = CollectorInstallConfiguration.getInstance();
            return installConfiguration.getWebServerType(parameters).isNetworkSupported(parameters);
        }
        if ( isJ2eeCluster() ) {
            return false;
        }
        return super.isChecked();
    }

    /**
     * Looks up the instance server record on the proxy by its collected name and compares its OS
     * flavor with UNIX; if no record is found, the result is false, so the add-on is disabled.
     */
    private boolean isUnixServerForOa() throws PssInternalException {
        String instanceServerName = getParameters().getParameterValue("instance-server-machine-name", true);
        DbProxy proxy = getSetupProcess().getProxy();
        DbServer server = DbServer.loadByProxyAndName(proxy, instanceServerName, false, false);
        if ( server == null ) {
            return false;
        }
        return server.getOsFlavor().equals(FactoryOsFlavor.UNIX);
    }
}
