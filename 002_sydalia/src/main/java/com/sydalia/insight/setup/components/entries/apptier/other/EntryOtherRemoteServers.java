/*
 * Complex detector for "other-remote-servers". Each sub-parameter has the single field
 * "remote-server". The detected value lists the name of every server found under the proxy given
 * by "detected-proxy-id". No defaults are set. The entry allows edit changes and reports that
 * detected values must be cleaned by defaults.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectComplex;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryOtherRemoteServers extends CollectionEntryDetectComplex {

	/**
	 * Name of the one field in each sub-parameter row.
	 */
	public static final String REMOTE_SERVER = "remote-server";
	
	public EntryOtherRemoteServers(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "other-remote-servers";
	}
	
	@Override
	protected String[] getComplexParameterFieldsNames() throws PssInternalException {
		return new String[]{REMOTE_SERVER};
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		
	}
	
	private List<String> getList() throws PssInternalException {
		
		// The value is mandatory and must parse as an integer.
		int proxyId = getParameters().getParameterValueAsInteger("detected-proxy-id", true);

		List<String> list = new LinkedList<String>();
		
		// The proxy is loaded by id with the flag set to true. The servers are then loaded under
		// it with flags true and false.
		DbServers dbServers = DbServers.loadByProxy(DbProxy.loadById(proxyId, true), true, false);
		for(DbServer dbServer : dbServers) {
			list.add(dbServer.getName());
		}
		return list;
	}
	
	@Override
	public ComplexParameter getComplexParameter() throws PssInternalException {
		
		// The complex parameter starts empty, so a proxy with no servers yields a parameter with
		// no rows.
		ComplexParameter remoteServers = new ComplexParameter(getRequiredField(), "");
		
		String[] names = getComplexParameterFieldsNames();

		for(String remoteServer : getList()) {
			// One row is added per server name, in the order the servers were loaded.
			remoteServers.addSubParameter(names, remoteServer);
		}
		
		return remoteServers;
	}
	
    protected boolean isAllowEditChange() { return true; }
    
    protected boolean isCleanDetectedByDefaultsRequired() throws PssInternalException { return true; }
}
