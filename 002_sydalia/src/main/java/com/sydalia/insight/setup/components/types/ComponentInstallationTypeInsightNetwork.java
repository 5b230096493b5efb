/*
 * Defines the Insight network collector type. It records per-host network details and per-instance
 * port lists in the registry, and it reports which ports an instance uses. registryAddPerInstance
 * and registryLoad both go through copy. copy rebuilds the registry-parameter fields for the given
 * server and process, then copies each one in install or load direction. Those fields are shared
 * state that hold only the most recent call's bindings. Port lists come from 'network-ports' for
 * database and middleware tiers, from 'web-ports' for web tiers, and from static ranges for
 * "other" tiers. The class also converts older parameters and picks installers by tier type.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceRemoteServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInsightNetwork;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInsightOther;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInstanceOther;
import com.sydalia.insight.setup.components.processes.SetupProcessTierMq;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.insight.setup.components.processes.SetupProcessTierTuxedo;
import com.sydalia.insight.setup.components.types.form.FactoryOaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.insight.setup.components.types.ports.PortsData;
import com.sydalia.insight.setup.components.types.protocoltype.OtherProtocolTypeCitrix;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;

import java.util.StringTokenizer;

public class ComponentInstallationTypeInsightNetwork extends ComponentInstallationTypeCollector {

    /**
     * Registry bindings that initRegistryParameters rebuilds on every copy call. m_ports,
     * m_distributedNetwork and m_physicalServer stay null when their case does not apply, and
     * every use checks for null first.
     */
    private RegistryParameterComplex  m_ports;
    private RegistryParameter         m_kernelDevice;
    private RegistryParameterComplex  m_ips;
    private RegistryParameter         m_distributedNetwork;
    private RegistryParameter         m_physicalServer;

    public ComponentInstallationTypeInsightNetwork() {
        super(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_NETWORK);
    }

    /**
     * Network defaults are applied for every tier. For an "other" tier whose protocol type matches
     * the Citrix code (ignoring case), the "other" technology defaults are applied as well.
     */
    public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
        new InsightRegistryDefaults(server).setTechnologyDefaultsForNetwork();
        if (process instanceof SetupProcessTierOther) {
            String protocolType = process.getParameters().getParameterValue("other-protocol-type", true);

            if (protocolType.equalsIgnoreCase(new OtherProtocolTypeCitrix().getCode())) {
                new InsightRegistryDefaults(server).setTechnologyDefaults(RegisteredProductInsight.TECHNOLOGY_OTHER);
            }
        }
    }

    public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {

    }

    /**
     * Copies the host and port parameters into the registry, then syncs this server's hosts node
     * to the server's proxy. When a port path was bound, it also syncs the instance's network
     * node. The syncs must follow copy, because copy is what sets m_ports for this instance. The
     * instance argument is unused.
     */
    public void registryAddPerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
        copy(process, true, server);
        QuickRegistryFileSync.syncFileToProxyByPath("/registry/products/insight/hosts/" + server.getName(), server.getProxy().getId(), false);
        if (m_ports != null) {
            String path = m_ports.getPath();
            QuickRegistryFileSync.syncFileToProxyByPath(path, server.getProxy().getId(), false);
        }
    }

    /**
     * Runs the same copy with installMode false and does no proxy sync.
     */
    public void registryLoad(SetupProcess process, DbServer dbServer) throws PssInternalException {
        copy(process, false, dbServer);
    }

    /**
     * The cast means callers must pass a tier process. Every parameter name ends with the server
     * name and maps under /registry/products/insight/hosts/<server>. For server 'db1',
     * 'detected-network-kernel-device_db1' binds to
     * /registry/products/insight/hosts/db1/general/kernel_device_name.
     */
    private void initRegistryParameters(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException {
        SetupProcessTier process = (SetupProcessTier) setupProcess;

        m_kernelDevice = new RegistryParameter("detected-network-kernel-device_" + dbServer.getName(), "/registry/products/insight/hosts/" + dbServer.getName()
                + "/general/kernel_device_name");

        // Reset first so a binding from an earlier server does not carry over. It is bound only
        // when the process holds the detected parameter for this server.
        m_distributedNetwork = null;
        if (setupProcess.getParameters().getParameter("detected-distributed-network_" + dbServer.getName(), false) != null) {
            m_distributedNetwork = new RegistryParameter("detected-distributed-network_" + dbServer.getName(), "/registry/products/insight/hosts/" + dbServer.getName()
                    + "/general/distributed_network");
        }

        // Same rule as the distributed-network flag: null unless this server's detected parameter
        // exists.
        m_physicalServer = null;
        if (setupProcess.getParameters().getParameter("detected-physical-server_" + dbServer.getName(), false) != null) {
            m_physicalServer = new RegistryParameter("detected-physical-server_" + dbServer.getName(), "/registry/products/insight/hosts/" + dbServer.getName()
                    + "/general/physical_server");
        }

        m_ips = new RegistryParameterComplex("detected-network-ips_" + dbServer.getName(), "/registry/products/insight/hosts/" + dbServer.getName() + "/ips");

        handlePorts(process);
    }

    /**
     * Leaves m_ports null for an OA tier outside listener form mode and for a technology with no
     * port path. Otherwise it binds 'network-ports' to the instance's network registry node.
     */
    private void handlePorts(SetupProcessTier process) throws PssInternalException {
        //
        // save ports
        //
        m_ports = null; // default

        if (isOaWithoutNetwork(process)) {
            return; // no ports for Oa unless in listener form mode
        }

        String portsRegistryPath = getPortsRegistryPath(process);
        if (portsRegistryPath == null) {
            return; // technology without network ports
        }

        m_ports = new RegistryParameterComplex("network-ports", portsRegistryPath);
    }

    /**
     * Any non-OA process gives false. An OA tier gives true unless its 'oa-form-mode' value equals
     * the listener mode.
     */
    private static boolean isOaWithoutNetwork(SetupProcess process) throws PssInternalException {

        if (!(process instanceof SetupProcessTierOa)) {
            return false;
        }

        if (OaFormMode.LISTENER.equals(process.getParameters().getParameterValue("oa-form-mode", true))) {
            return false;
        }
        return true;
    }

    /**
     * Maps the instance technology to a registry folder name for Oracle, J2EE, MQ, Tuxedo and OA,
     * and returns null for any other technology. For a mapped technology, the instance directory
     * is created as a side effect. For Oracle instance 'orcl' on server 'db1', the result is
     * /registry/instances/oracle/db1/orcl/network.
     */
    private static String getPortsRegistryPath(SetupProcessTier process) throws PssInternalException {
        TechnologyCode technologyCode = process.getInstanceTechnology();
        String serverName = process.getInstanceServerName();
        String instanceName = process.getInstanceName();

        String product = null;
        if (technologyCode.equals(RegisteredProductOracle.TECHNOLOGY_ORACLE)) {
            product = "oracle";
        } else if (technologyCode.equals(RegisteredProductJ2ee.TECHNOLOGY_J2EE)) {
            product = "j2ee";
        } else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_MQ)) {
            product = "mq";
        } else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_TUXEDO)) {
            product = "tuxedo";
        } else if (technologyCode.equals(RegisteredProductOracle.TECHNOLOGY_OA)) {
            product = "oa";
        }

        if (product == null) {
            return null; // technology without network ports
        }

        String registryPath = "/registry/instances/" + product + '/' + serverName + '/' + instanceName;

        RegistryWrapper.createDir(registryPath, process);

        return registryPath + "/network";
    }

    /**
     * Bindings are rebuilt on each call because they depend on the server and the process. Kernel
     * device and IPs are always copied; the optional three are copied only when bound.
     */
    private void copy(SetupProcess process, boolean installMode, DbServer dbServer) throws PssInternalException {
        initRegistryParameters(process, dbServer);

        m_kernelDevice.copy(process, installMode);
        m_ips.copy(process, installMode);

        if (m_distributedNetwork != null) {
            m_distributedNetwork.copy(process, installMode);
        }

        if (m_physicalServer != null) {
            m_physicalServer.copy(process, installMode);
        }

        if (m_ports != null) {
            m_ports.copy(process, installMode);
        }
    }

    public void registryRemovePerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
    }

    /**
     * No check is made, so any server passes.
     */
    public boolean isServerValid(DbServer server) throws PssInternalException {
        return true;
    }

    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        return new PackagesSpecifierInsightAgent();
    }

    /**
     * The network installer always comes first. Only an "other" tier adds the other-instance
     * installer, the Insight other installer, the remote-server installer for the instance's
     * server name, and agent control with false.
     */
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation installation) throws PssInternalException {
        Installers installers = new Installers();

        installers.addInstaller(new InstallerInsightNetwork(setupProcess, installation));
        if (setupProcess instanceof SetupProcessTierOther) {
            installers.addInstaller(new InstallerInstanceOther(setupProcess));
            installers.addInstaller(new InstallerInsightOther(setupProcess, installation));
            String serverName = ((SetupProcessTierOther) setupProcess).getInstanceServerName();
            installers.addInstaller(new InstallerInstanceRemoteServer(setupProcess, serverName));
            installers.addInstaller(new AgentControl(setupProcess, installation, false));
        }

        return installers;
    }

    /**
     * Lists the tier classes that accept the network component. Any other process type, and null,
     * returns false because instanceof fails.
     */
    public boolean isNetworkSupported(SetupProcess process) throws PssInternalException {
        if (process instanceof SetupProcessTierTuxedo) {
            return true;
        }

        if (process instanceof SetupProcessTierOracle) {
            return true;
        }

        if (process instanceof SetupProcessTierJ2ee) {
            return true;
        }

        if (process instanceof SetupProcessTierMq) {
            return true;
        }
        if (process instanceof SetupProcessTierOa) {
            return true;
        }

        if (process instanceof SetupProcessTierOther) {
            return true;
        }

        if (process instanceof SetupProcessTierWeb) {
            return true;
        }

        return false;
    }

    /**
     * Ports are required by default. A Tuxedo tier never requires them. An OA tier does not when
     * its mode name, resolved through FactoryOaFormMode, is SERVLET.
     */
    public boolean isNetworkPortsRequired(SetupProcess process) throws PssInternalException {

        if (process instanceof SetupProcessTierTuxedo) {
            return false;
        }

        if (process instanceof SetupProcessTierOa) {
            String mode = process.getParameters().getParameterValue("oa-form-mode", true);
            if (new FactoryOaFormMode().getByName(mode).equals(OaFormMode.SERVLET)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void convertParameters(Parameters old, Parameters parameters) throws PssInternalException {
        String install = old.getParameterValue("install-network-addon", false);
        if (install != null) {
            parameters.setParameter("install-network", install.equals("1"));
        }

        String portsCommaSeparated = old.getParameterValue("ports", false);
        if (portsCommaSeparated != null) {
            //convert ',' separated list to 'port' parameter
            String[] name = new String[] { "port" };
            ComplexParameter ports = new ComplexParameter("network-ports", "");
            StringTokenizer tokenizer = new StringTokenizer(portsCommaSeparated, ",");
            while (tokenizer.hasMoreTokens()) {
                ports.addSubParameter(name, tokenizer.nextToken());
            }
            parameters.setParameter(ports);
        }

    }

    /**
     * Returns null when the instance has no installed network component. Otherwise it builds an
     * edit-mode tier process for the instance, loads its parameters with LoadPasswords.FULL, and
     * delegates with the instance id.
     */
    public static PortsData getPortsForInstalledInstance(DbInstance dbInstance) throws PssInternalException {
        if (dbInstance.getInstanceInstallations(true).filterByComponentType(RegisteredProductInsight.TYPE_NETWORK).size() == 0) {
            return null;
        }
        SetupProcessTier process = SetupProcessTier.produce(dbInstance, null, FactorySetupMode.EDIT);
        process.loadParameters(LoadPasswords.FULL, true);
        return ComponentInstallationTypeInsightNetwork.getPortsForSetupProcess(process, dbInstance.getId());
    }

    /**
     * "Other" and web tiers are checked first because they keep their ports in their own
     * parameters. The rest read 'network-ports' and return null for OA outside listener mode or
     * for a technology with no port path. The path is computed only for that null check, but
     * computing it still creates the instance registry directory.
     */
    public static PortsData getPortsForSetupProcess(SetupProcessTier process, int instanceId) throws PssInternalException {

        if (process instanceof SetupProcessTierOther) {
            return getPortsForSetupProcessOther(process, instanceId);
        }

        if (process instanceof SetupProcessTierWeb) {
            return getPortsForSetupProcessWeb(process, instanceId);
        }

        if (isOaWithoutNetwork(process)) {
            return null;
        }

        String portsRegistryPath = getPortsRegistryPath(process);
        if (portsRegistryPath == null) {
            return null; // technology without network ports
        }

        ComplexParameter portsParameter = (ComplexParameter) process.getParameters().getParameter("network-ports", true);

        PortsData ports = new PortsData();

        for (Integer aPort_p : portsParameter.getCrossAttributeValuesAsInteger("port")) {
            int port = aPort_p;
            // Zero entries are skipped, so port values 0 and 8080 give only 8080, added with false
            // as the second argument.
            if (port == 0) {
                continue;
            }
            ports.addPort(port, false, instanceId);
        }

        return ports;
    }

    /**
     * Every web port is added, zero included, with true as the second argument. The other paths
     * pass false.
     */
    private static PortsData getPortsForSetupProcessWeb(SetupProcessTier process, int instanceId) throws PssInternalException {
        ComplexParameter parameter = (ComplexParameter) process.getParameters().getParameter("web-ports", true);
        PortsData ports = new PortsData();
        for (Integer aPort_p : parameter.getCrossAttributeValuesAsInteger("port")) {
            int port = aPort_p;
            ports.addPort(port, true, instanceId);
        }
        return ports;
    }

    /**
     * Returns null unless the monitor method equals the local method and the ports setting equals
     * static, both compared ignoring case. A missing method also returns null, because
     * equalsIgnoreCase(null) is false.
     */
    private static PortsData getPortsForSetupProcessOther(SetupProcessTier process, int instanceId) throws PssInternalException {
        String monitorMethod = process.getParameters().getParameterValue("other-monitor-method", false);
        if (!OtherMonitorMethodEnum.MONITOR_METHOD_LOCAL.toString().equalsIgnoreCase(monitorMethod)) {
            return null;
        }
        String monitorPorts = process.getParameters().getParameterValue("other-monitor-ports", true);
        if (!monitorPorts.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_STATIC.toString())) {
            return null;
        }

        ComplexParameter parameter = (ComplexParameter) process.getParameters().getParameter("other-static-ports", true);

        PortsData ports = new PortsData();

        // Each 'from'/'to' sub-parameter expands to every port in the inclusive range. From 8000
        // to 8002 adds 8000, 8001 and 8002. A range with 'from' above 'to' adds nothing.
        for (ComplexSubParameter subParameter : parameter.getSubParameters()) {
            int from = subParameter.getAttributeValueAsInteger("from", true);
            int to = subParameter.getAttributeValueAsInteger("to", true);
            for (int x = from; x <= to; x++) {
                ports.addPort(x, false, instanceId);
            }
        }

        return ports;
    }
}
