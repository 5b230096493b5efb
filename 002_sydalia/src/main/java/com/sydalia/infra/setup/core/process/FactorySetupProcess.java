/*
 * Builds a ready-to-use setup process from a request. The process is looked up by name in the
 * registered products' setup handlers. Then four tier families (J2EE, web, OS, .NET) are checked
 * in that order. When the process belongs to a family and the request points at a database
 * instance on a remote server, the matching remote tier process takes its place. Only after these
 * swaps is the chosen process initialised with the parameters and GUI callback.
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.dotnet.setup.components.processes.SetupProcessTierDotNet;
import com.sydalia.dotnet.setup.components.processes.SetupProcessTierDotNetRemote;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.components.entries.process.EntryProxyId;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.thin.core.server.ThinInstance;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOs;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOsRemote;
import com.sydalia.insight.setup.components.processes.SetupProcessTierSdk;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2ee;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2eeRemote;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;
import com.sydalia.web.setup.components.processes.SetupProcessTierWebRemote;

import org.jdom.Element;

public class FactorySetupProcess {

    /**
     * Filled on first use in produce with the class of each local tier type, taken as the
     * component type of a zero-length array of that type.
     */
    private static Class webTierType;
    private static Class osTierType;
    private static Class dotNetTierType;
    private static Class j2eeTierType;

    public FactorySetupProcess() {
        // do nothing
    }

    /**
     * Converts the XML engine request into parameters and stores the given name under
     * setup-process, which the overload below reads as a required parameter.
     */
    public SetupProcess produce(Element engineRequest, GuiApiProgress progressApi, String setupProcessName)
            throws PssInternalException {
        Parameters parameters = ParametersXml.produce(engineRequest, true);
        parameters.setParameter("setup-process", setupProcessName);

        return produce(parameters, progressApi);
    }

    public SetupProcess produce(Parameters parameters, GuiApi guiApi) throws PssInternalException {
        // get an instance of setup process
        SetupProcess process;
        String processName = parameters.getParameterValue("setup-process", true);
        boolean mandatory = true;
        // In GUI mode the handler lookup is asked for a non-mandatory result. In either mode, a
        // null process ends in InfraException 11150 carrying the requested name.
        if (GuiApi.isGuiMode(guiApi)) {
            mandatory = false;
        }
        process = RegisteredProducts.getInstance().getSetupHandlers().getSetupProcess(processName, mandatory);
        if (process == null) {
            InfraException e = new InfraException(11150, "invalid setup process");
            e.setParameter("name", processName);
            throw e;
        }

        if (process instanceof SetupProcessTierSdk) {
            SetupProcessTierSdk sdkProcess = (SetupProcessTierSdk) process;

            // An SDK process is told its technology from the same process name used for the
            // lookup.
            sdkProcess.setTechnologyByProcessName(processName);
        }

        // replace the J2EE process type by the J2EE remote process type
        process = handleRemoteBypass(process, parameters, new SetupProcessTierJ2eeRemote(),
                (j2eeTierType == null ? (j2eeTierType = new SetupProcessTierJ2ee[0].getClass().getComponentType()) : j2eeTierType));

        // replace the web process type by the web remote process type
        process = handleRemoteBypass(process, parameters, new SetupProcessTierWebRemote(),
                (webTierType == null ? (webTierType = new SetupProcessTierWeb[0].getClass().getComponentType()) : webTierType));

        // replace the OS process type by the OS remote process type
        process = handleRemoteBypass(process, parameters, new SetupProcessTierOsRemote(),
                (osTierType == null ? (osTierType = new SetupProcessTierOs[0].getClass().getComponentType()) : osTierType));

        // replace the dot net process type by the dot net remote process type
        process = handleRemoteBypass(process, parameters, new SetupProcessTierDotNetRemote(),
                (dotNetTierType == null ? (dotNetTierType = new SetupProcessTierDotNet[0].getClass().getComponentType()) : dotNetTierType));

        // Initialisation follows the swaps, so a chosen remote variant, not the discarded local
        // process, receives the parameters and GUI callback. Each swap call above builds a fresh
        // remote object even when it ends up unused.
        process.init(parameters, guiApi);

        return process;
    }

    /**
     * Returns alternateProcess only if process is an instance of originalProcess and the
     * parameters resolve to a DbInstance that ThinInstance reports as remote. That instance is
     * searched for with the alternate process's technology. In every other case the given process
     * comes back unchanged, so later calls in produce see whichever object won.
     */
    private SetupProcess handleRemoteBypass(SetupProcess process, Parameters parameters,
            SetupProcessTierRemote alternateProcess, Class<? extends SetupProcessTier> originalProcess) 
                    throws PssInternalException 
    {
        // handle only tier processes
        if (!originalProcess.isInstance(process)) {
            return process;
        }

        // find the remote instance of the alternate process technology
        DbInstance dbInstance = getRemoteInstance(parameters, alternateProcess.getInstanceTechnology());

        // no instance or local - go regular path
        if (dbInstance == null) {
            return process;
        }
        if (!ThinInstance.isRemote(dbInstance)) {
            return process;
        }

        // instance of a remote server - go remote path
        return alternateProcess;
    }

    /**
     * An instance-id parameter wins: the instance is loaded by id, and technologyCode is not
     * consulted. Otherwise instance-name is needed together with a server resolved by
     * getRemoteServer, and the lookup uses server, technology and name. A missing name or server
     * yields null, which means no remote bypass.
     */
    private DbInstance getRemoteInstance(Parameters parameters, TechnologyCode technologyCode)
            throws PssInternalException 
    {
        // by id
        Integer instanceId = parameters.getParameterValueAsInteger("instance-id", false);
        if (instanceId != null) {
            return DbInstance.loadById(instanceId, false);
        }

        // by name
        String instanceName = parameters.getParameterValue("instance-name", false);
        if (instanceName == null) {
            return null;
        }

        DbServer dbServer = getRemoteServer(parameters);
        if (dbServer == null) {
            return null;
        }

        DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(
                dbServer,
                technologyCode,
                instanceName,
                true,
                false);

        return dbInstance;
    }

    /**
     * The server name comes from instance-server-machine-name, falling back to
     * collector-server-machine-name. A proxy must also be detected from the parameters before the
     * server is loaded by proxy and name; without a name or a proxy, null is returned.
     */
    private DbServer getRemoteServer(Parameters parameters) throws PssInternalException {
        String serverName = parameters.getParameterValue("instance-server-machine-name", false);
        if (serverName == null) {
            serverName = parameters.getParameterValue("collector-server-machine-name", false);
        }
        if (serverName == null) {
            return null;
        }

        DbProxy dbProxy = EntryProxyId.detectProxy(parameters, false);
        if (dbProxy == null) {
            return null;
        }

        return DbServer.loadByProxyAndName(dbProxy, serverName, true, true);
    }

    /**
     * Reverse of the lookup in produce: asks the same registered setup handlers for the name of a
     * process object.
     */
    public String getProcessName(SetupProcess process) throws PssInternalException {
        return RegisteredProducts.getInstance().getSetupHandlers().getSetupProcessName(process);
    }
}
