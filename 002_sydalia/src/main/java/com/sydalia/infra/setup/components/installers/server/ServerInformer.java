/*
 * Sends a notification informer request describing one server, tagged with the infrastructure
 * product and installation codes. The constructor stores the proxy id and loads the server record,
 * and inform sends its name, proxy id, a work mode and hardware and OS details. syncAndinform
 * syncs the database to that proxy first and then informs.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.sync.SyncProxy;

/**
 * Common code used by different installers to insert/update appropriate notification informers for given server
 * 
 *
 */
public class ServerInformer {
	private DbServer m_server;
	private int m_proxyId;

	public ServerInformer (DbServer server) throws PssInternalException {
		m_server = server;
		m_proxyId = m_server.getProxy().getId();
		m_server.load();
	}

	public void inform(String workMode) throws PssInternalException {
		// Name, proxy id and work mode go into fixed positions, the other details into free
		// parameters; ba-exists is always sent as true.
		InformerParameters parameters = new InformerParameters(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), RegisteredProductInfrastructure.INSTALLATION_BA.getCode(), null, null, m_server.getName(), null, m_proxyId, workMode);
		parameters.addFreeParameter("port", m_server.getPort());
		parameters.addFreeParameter("flavor", m_server.getOsFlavor().toString());
		parameters.addFreeParameter("os", m_server.getOsType().toString());
		parameters.addFreeParameter("bits", m_server.getBits());
		parameters.addFreeParameter("cpu", m_server.getCpus());
		parameters.addFreeParameter("model", m_server.getOsHardwareModel());
		parameters.addFreeParameter("version", String.valueOf(m_server.getOsVersion()));
		parameters.addFreeParameter("ba-exists", true);
		parameters.addFreeParameter("server-id", m_server.getId());
		parameters.addFreeParameter("vm", m_server.getVm());
		
		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(parameters);
		requestor.send();
	}

	/**
	 * sync with DB to have server properly stored before inserting informers for it and inform
	 */
	public void syncAndinform(String workMode) throws PssInternalException {
		sync();
		inform(workMode);
	}
	
	public void sync() throws PssInternalException {
		// Syncs to the proxy stored by the constructor, with the same fixed flags on every call.
		SyncProxy.syncToProxy(m_proxyId, true, false, false, true, true);
	}
}
