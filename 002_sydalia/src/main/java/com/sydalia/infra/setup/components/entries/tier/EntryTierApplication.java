/*
 * Detects the tier's "environment-name" from the login user and detected proxy. When no value is
 * given, it defaults to an existing environment of the proxy whose name starts with "Default", or
 * else it creates a new environment under a free name and uses that name.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntryTierApplication extends CollectionEntryDetectList {

	public EntryTierApplication(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("login-user-id");
		addScope("detected-proxy-id");
	}

	protected String getRequiredField() throws PssInternalException {		
		return "environment-name";
	}
	
	protected void handleDefaults() throws PssInternalException {
		// A value already in the defaults or the parameters is kept and no environment is created.
		if (getFromDefaultsOrParameters("environment-name", false) != null) {
			return;
		}
		
		String defaultEnvironment = getProxyDefaultEnvironment(getSetupProcess().getProxy());
		
		getDefaults().setDefaultValue(getRequiredField(), defaultEnvironment);
	}
	
	/**
	 * Returns the first environment of the proxy whose name starts with "Default". Otherwise it
	 * creates an application entity for the proxy under the first name not already loaded and
	 * returns that name.
	 */
	private String getProxyDefaultEnvironment(DbProxy dbProxy) throws PssInternalException {
		for (DbEnvironment dbEnvironment : DbEnvironments.loadByProxy(dbProxy)) {
			if (dbEnvironment.getName().startsWith("Default")) {
				return dbEnvironment.getName();
			}
		}
		
		
		// Tries "Default", then "Default_" plus the alias, then the same with "_1", "_2" and so
		// on. For alias A, when "Default" and "Default_A" exist, the loop creates "Default_A_1".
		String name = "Default";
		int index = 0;
		String alias = new EnhancedString(dbProxy.getAlias()).replaceAll(".", "_");
		while(true) {
			if (DbEnvironment.loadByName(name, false) == null) {
				EntityApplication entity = new EntityApplication(name);
				entity.add(dbProxy, null, true, true);
				break;
			}
			name = "Default_" + alias;
			if (index > 0) {
				name += "_" + index;
			}
			index++;
		}
		
		return name;
	}
}
