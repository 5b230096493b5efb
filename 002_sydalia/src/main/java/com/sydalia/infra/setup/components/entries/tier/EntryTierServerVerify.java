/*
 * Requires the named collector server under the process proxy to be monitored and to have a
 * listener registered. Otherwise it raises error 17559 with the server name.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierServerVerify extends CollectionEntryNoResponse {

    public EntryTierServerVerify(SetupProcess p) throws PssInternalException {
        super(p);
        addScope("detected-proxy-id");
        addScope("collector-server-machine-name");
    }

    protected void execute() throws PssInternalException {
        String name = getParameters().getParameterValue("collector-server-machine-name", true);
        DbServer s = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), name, true, true);
        
        //making sure server has a BA installed on it.
        if (s.getMonitored() && RegisteredProductInfrastructure.containsListener(s, false)) {
            return;
        }
        
        InfraException e = new InfraException(null, "server must have BA");
        e.setErrorNumber(17559);
        e.setParameter("name", name);
        throw e;
    }

}
