package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Entry to get list of servers.
 * if getOnlyWithBa is true then, the entry returns only servers that contain ba with jre
 *
 */
public class EntryGetServers extends CollectionEntryDetectList{

  private ComponentInstallationType m_type;


  /**
   * Defaults to scoping by environment name when more than one proxy exists.
   */
  public EntryGetServers(SetupProcess process, ComponentInstallationType type) throws PssInternalException {
    this(process,type,true);
  }

  public EntryGetServers(SetupProcess process, ComponentInstallationType type, boolean addEnvToScope) throws PssInternalException {
    super(process);
    if (addEnvToScope) {
      // With a single proxy the environment name is not part of the scope.
      if (DbProxies.loadAll(true).size() > 1)
      // scope only if there are more then one proxy
      addScope("environment-name");
    }
	m_type = type;
  }

  /**
   * Falls back to the first proxy when no environment name is given or no environment has that
   * name.
   */
  protected DbProxy getProxy() throws PssInternalException{
	  String envName=getParameters().getParameterValue("environment-name",false);

	if(envName==null)
		return DbProxy.loadFirst();
	DbEnvironment env=DbEnvironment.loadByName(envName,false);
	if(env==null)
    return DbProxy.loadFirst();
	return env.getProxy();
  }

  /**
   * Server names that pass isValid, sorted alphabetically; empty when none qualify.
   */
  protected List<String> getList() throws PssInternalException {
	final List<String> 	list = new LinkedList<String>();

	for (DbServer server : getServers()) {
		if (isValid(server)) {
			list.add(server.getName());
	    }
    }
	Collections.sort(list);
    return list;
  }


  private DbServers getServers() throws PssInternalException {
	  // The two loadByProxy calls pass opposite flags: all servers otherwise, only servers with ba
	  // here.
	  if (!getOnlyWithBa()) {
		return DbServers.loadByProxy(getProxy(),false,true);
	  }

	  DbServers ret= new DbServers();
	  DbServers serverList = DbServers.loadByProxy(getProxy(),true,false); // load only servers with ba
	  for (DbServer srv: serverList) {
		  // Among servers with ba, only those with a JRE are kept.
		  if (srv.getJre()) {
			ret.add(srv);
		  }
	  }
	  return ret;
  }


  /**
   * Always true here, so subclasses must override to list servers without ba.
   */
  protected boolean getOnlyWithBa() throws PssInternalException {
	  return true;
  }

  protected String getRequiredField() throws PssInternalException {
	return "collector-server-machine-name";
  }
  /**
   * Override to change the validation of a server.
   * By default the server is valid if the installation type supports it.
   * @param server the server to validate.
   * @return true: server is valid and can be used.
   * @throws PssInternalException if there is a problem in the server (to verify it is valid)
   */
  protected boolean isValid(DbServer server)throws PssInternalException {
    // Delegates to the installation type given to the constructor.
    return m_type.isServerValid(server);
  }
}
