/*
 * Confirms that the environment and collector server named in the setup parameters belong to the
 * detected proxy node. Each check runs only when its optional parameter is present. Each failure
 * throws an InfraException carrying the names and node aliases its message needs.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierProxyValidate extends CollectionEntryNoResponse {
    public EntryTierProxyValidate(SetupProcess p) throws PssInternalException {
        super(p);
        addScope("detected-proxy-id");
    }

    protected void execute() throws PssInternalException {
        Parameters parameters = getParameters();
        Integer detectedProxyId = parameters.getParameterValueAsInteger("detected-proxy-id", true);
        String environmentName = parameters.getParameterValue("environment-name", false);
        String collectorServerName = parameters.getParameterValue("collector-server-machine-name", false);
        
        // Both checks may run, environment first, so an environment on the wrong node is reported
        // before any server problem.
        if (environmentName != null) validateByEnvironment(detectedProxyId, environmentName);
        if (collectorServerName != null) validateByServer(detectedProxyId, collectorServerName);
    }

    private void validateByServer(Integer detectedProxyId, String serverName) throws PssInternalException {
        DbProxy detectedProxy = DbProxy.loadById(detectedProxyId, true);
        DbServer server = DbServer.loadByProxyAndName(detectedProxy, serverName, true, false);
        // A server found under the detected proxy is valid.
        if (server != null) return;
        
        // The global lookup only picks the error: 17707 when the name exists nowhere, 17582 when
        // it exists under another node.
        server = DbServer.loadByNameGlobal(serverName, true, false);
        int resource = server == null ? 17707 : 17582;
        
        InfraException e = new InfraException(resource, "server not found");
        e.setParameter("server-name", serverName);
        e.setParameter("detected-node", detectedProxy.getAlias());
        throw e;
    }

    private void validateByEnvironment(Integer detectedProxyId, String environmentName) throws PssInternalException {
        DbEnvironment environment = DbEnvironment.loadByName(environmentName, false);
        
        // environment is about to be created.
        if (environment == null) return;
        
        // An environment already bound to the detected proxy passes.
        if (environment.getProxy().getId() == detectedProxyId) return;
        
        InfraException e = new InfraException(17581, "environment is defined on a different node");
        e.setParameter("environment-name", environmentName);
        // The detected proxy is loaded only on failure, to supply its alias to the message.
        e.setParameter("detected-node", DbProxy.loadById(detectedProxyId, true).getAlias());
        e.setParameter("environment-node", environment.getProxy().getAlias());
        throw e;
    }
}
