/*
 * Checks that the network ports planned for this setup do not clash with ports already used on the
 * target server. The constructor builds the scope per tier: Other tiers add monitor method and
 * ports, web tiers add web ports, and the remaining tiers add the install flag and network ports.
 * isMandatory decides per tier whether the check applies. execute then gathers the ports of every
 * instance on the server into one PortsData and hands it to the current setup's PortsData through
 * validate.
 */
package com.sydalia.insight.setup.components.entries.apptier.network;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightNetwork;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.insight.setup.components.types.ports.PortsData;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;

public class EntryInsightNetworkPortsValidate extends CollectionEntryNoResponse {
    public EntryInsightNetworkPortsValidate(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("detected-proxy-id");
        // If network is unsupported, the scope stays at just the detected proxy, which matches
        // isMandatory returning false on the same condition.
        if (RegisteredProductInsight.TYPE_NETWORK.isNetworkSupported(getSetupProcess()) == false ) {
            return;
        }
        String serverParameterName = getServerParameterName(setupProcess);
        addScope(serverParameterName);
        if ( setupProcess instanceof SetupProcessTierOther ) {
            addScope("other-monitor-method");
            addScope("other-monitor-ports");
        } else if ( setupProcess instanceof SetupProcessTierWeb ) {
            addScope("web-ports");
        } else {
            addScope("install-network");
            addScope("network-ports");
            if (setupProcess instanceof SetupProcessTierOa) {
                addScope("oa-form-mode");
            }
        }
    }

    /**
     * Other tiers collect ports on the instance server, and every other tier collects them on the
     * collector server; the constructor and checkServerNetworkPorts both use this helper, so scope
     * and lookup stay in step.
     */
    private String getServerParameterName(SetupProcess setupProcess) {
        if (setupProcess instanceof SetupProcessTierOther ) {
            return "instance-server-machine-name";
        } else {
            return "collector-server-machine-name";
        }
    }

    /**
     * For Other tiers, the check applies only with the local monitor method and an
     * other-static-ports parameter present; for example, any other method returns false. Web tiers
     * always apply. All remaining tiers need install-network true and network ports required by
     * the setup process.
     */
    public boolean isMandatory() throws PssInternalException {
        if ( super.isMandatory() == false ) return false;
        if ( RegisteredProductInsight.TYPE_NETWORK.isNetworkSupported(getSetupProcess()) == false ) return false;
        if ( getSetupProcess() instanceof SetupProcessTierOther ) {
            String monitorMethod = getParameters().getParameterValue(
                "other-monitor-method", true
            );
            // The required monitor method is compared without regard to case against the text of
            // MONITOR_METHOD_LOCAL.
            if ( monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_LOCAL.toString()) == false ) {
                return false;
            }
            if ( getParameters().getParameter("other-static-ports", false) == null) {
                return false;
            }
            return true;
        } else if ( getSetupProcess() instanceof SetupProcessTierWeb ) {
            return true;
        } else {
            if ( getSetupProcess().getParameters().getParameterValueAsBoolean("install-network", true) == false ) return false;
            if ( RegisteredProductInsight.TYPE_NETWORK.isNetworkPortsRequired(getSetupProcess()) == false ) return false;
            return true;
        }
    }

    protected void execute() throws PssInternalException {
        if ( isMandatory() == false ) return;
        // When the server operation mode allows a rerun, the port conflict check is skipped
        // entirely.
        if ( ServerOperationMode.produce(getParameters()).isAllowRerun() == true ) return;
        checkServerNetworkPorts();
    }

    private void checkServerNetworkPorts() throws PssInternalException {
        String serverParameterName = getServerParameterName(getSetupProcess());
        String collectedServerName = getParameters().getParameterValue(serverParameterName, true);

        PortsData usedPorts = new PortsData();

        DbProxy dbProxy = getSetupProcess().getProxy();
        // The server is looked up on the proxy by the collected name chosen through
        // getServerParameterName.
        DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, collectedServerName, false, true);
        // Ports from every instance recorded on the server are merged into usedPorts, which starts
        // empty.
        for ( DbInstance dbInstance: dbServer.getInstances(false) ) {
            addInstancePorts(usedPorts, dbInstance);
        }

        // A missing instance-id falls back to 0 before the current tier's ports are looked up.
        Integer currentInstanceId = Integer.valueOf(getParameters().getParameterValueAsIntegerWithDefault("instance-id", 0));
        PortsData currentPorts = ComponentInstallationTypeInsightNetwork.getPortsForSetupProcess((SetupProcessTier)getSetupProcess(), currentInstanceId);
        // With no ports defined for this setup there is nothing to compare, so validation is
        // skipped.
        if ( currentPorts == null ) return;
        currentPorts.validate(usedPorts);
    }

    /**
     * Installed instances that return no port data contribute nothing to the merged set.
     */
    private void addInstancePorts(PortsData portsData, DbInstance dbInstance) throws PssInternalException {
        PortsData instanceData = ComponentInstallationTypeInsightNetwork.getPortsForInstalledInstance(dbInstance);
        if ( instanceData == null ) return;
        portsData.addPorts(instanceData);
    }
}
