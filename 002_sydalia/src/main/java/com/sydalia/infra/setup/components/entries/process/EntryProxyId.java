/*
 * Detects which proxy the setup targets and stores its id as detected-proxy-id. execute runs at
 * HIGH priority and calls detectProxy in mandatory mode. detectProxy tries its sources in a fixed
 * order and returns the first match: the sole proxy, an explicit id, an alias, an environment, an
 * instance id, and then five server-name parameters. It is public and static, and when not
 * mandatory it returns null instead of throwing.
 */
package com.sydalia.infra.setup.components.entries.process;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * detect proxy id
 * 
 */
public class EntryProxyId extends CollectionEntryNoResponse {

	public EntryProxyId(SetupProcess pProcess) throws PssInternalException {
		super(pProcess);
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.HIGH;
	}
	
	@Override
	protected void execute() throws PssInternalException {
		DbProxy proxy = detectProxy(getParameters(), true);
		// The detected id is written back to the parameters, where entries such as
		// EntryProxyIdDetect read detected-proxy-id.
		setParameterAndForceDefaults("detected-proxy-id", proxy.getId());
	}
	
	public static DbProxy detectProxy(Parameters pParameters, boolean pMandatory) throws PssInternalException {
		// A single configured proxy wins before any parameter is read, so a given id or alias has
		// no effect in that case.
		DbProxies proxies = DbProxies.loadAll(true);
		if(proxies.size() == 1) {
			return proxies.getFirst();
		}
		
		Integer id = pParameters.getParameterValueAsInteger("detected-proxy-id", false);
		// An explicit id takes precedence over the alias, the environment and all later sources.
		if(id != null) {
			return DbProxy.loadById(id, true);
		}
		
		String proxyName = pParameters.getParameterValue("proxy-alias", false);
		// An empty alias counts as missing and falls through to the next source.
		if (proxyName != null && proxyName.length()>0) {
			return DbProxy.loadByAlias(proxyName, true);
		}
		
		String environment = pParameters.getParameterValue("environment-name", false);
		// A given environment name that loads as null does not fail here; detection moves on to
		// the instance.
		if(environment != null) {
			DbEnvironment dbEnvironment = DbEnvironment.loadByName(environment, false);
			if(dbEnvironment != null) {
				return dbEnvironment.getProxy();
			}
		}
		
		DbProxy result = detectByInstance(pParameters, pMandatory);
		if(result!=null) {
			return result;
		}
		
		// Server-name parameters are tried in this order, and the first that yields a server
		// decides the result. For example, if both the collector and i3fp names resolve, the
		// collector server's proxy is used.
		result = detectByServer(pParameters, "collector-server-machine-name");
		if(result!=null) {
			return result;
		}
		
		result = detectByServer(pParameters, "instance-server-machine-name");
		if(result!=null) {
			return result;
		}
		
		result = detectByServer(pParameters, "focal-server-machine-name");
		if(result!=null) {
			return result;
		}
		
		result = detectByServer(pParameters, "i3fp-server-machine-name");
		if(result!=null) {
			return result;
		}
		
		result = detectByServer(pParameters, "handle-server-machine-name");
		if(result!=null) {
			return result;
		}
		
		// Reached only when every source has failed. Mandatory callers get error 17541, others get
		// null.
		if(pMandatory) {
			InfraException e = new InfraException(null, "must identify proxy");
			e.setErrorNumber(17541);
			throw e;
		}

		return null;
	}
	
	/**
	 * In mandatory mode the instance's existence is verified first. In optional mode a missing
	 * instance yields null so detection continues with the server names.
	 */
	private static DbProxy detectByInstance(Parameters pParameters, boolean pMandatory) throws PssInternalException {
		Integer instanceId = pParameters.getParameterValueAsInteger("instance-id", false);
		if(instanceId == null) {
			return null;
		}
		if(pMandatory) {
			EntityInstance.verifyInstanceExists(instanceId, false, false);
		}
		DbInstance instance = DbInstance.loadById(instanceId, pMandatory);
		if(instance == null) {
			return null;
		}
		return DbInstance.loadById(instanceId, true).getProxy();
	}

	/**
	 * Returns null when the parameter is absent or loadByNameIfOnlyOne gives null, passing
	 * detection on to the next parameter.
	 */
	private static DbProxy detectByServer(Parameters pParameters, String pParameterName) throws PssInternalException {
		String name = pParameters.getParameterValue(pParameterName, false);
		if (name == null) {
			return null;
		}
		DbServer server = DbServer.loadByNameIfOnlyOne(name, false, true);
		if(server == null) {
			return null;
		}
		return server.getProxy();
	}

}
