package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * An entry collecting servers in a proxy that run an oracle instance 
 */
public class EntryOaOracleInstanceServer extends CollectionEntryDetectList {

	
	/**
	 * Creates the entry
	 * 
	 * @param process the setup process
	 * @throws PssInternalException on error 
	 */
	public EntryOaOracleInstanceServer(SetupProcess process) throws PssInternalException {
		super(process);
	}
	
	/**
	 * Returns the name of the field to get the defaults based on
	 */
	protected String getRequiredField() throws PssInternalException { 
		return "collector-server-machine-name";
	}
	
	/**
	 * Returns the list of servers that contain the instance
	 */
	protected List<String> getList() throws PssInternalException {
		
		LinkedList<String> list = new LinkedList<String>();
		HashSet<String> servers = new HashSet<String>();
		
		DbInstances all = DbInstances.loadByTechnology(getSetupProcess().getProxy(), RegisteredProductOracle.TECHNOLOGY_ORACLE, false);
		for (DbInstance dbInstance : all) {
			if (InterPointInstance.isInterpointAllowed(dbInstance, RegisteredProductOracle.TECHNOLOGY_OA)) {
				// The set keeps one entry per server even when a server runs several eligible
				// Oracle instances.
				servers.add(dbInstance.getServer().getName());
			}
		}
		
		list.addAll(servers);
		// The server names are sorted so the list comes out in a steady alphabetic order and not
		// in hash-set order.
		Collections.sort(list);
		// When no instance allows interpoint for OA, the returned list is empty.
		return list;		
	}
}
