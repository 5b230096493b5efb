/*
 * Collection entry that chooses the machine for "focal-server-machine-name" from the servers
 * offered by EntryGetServers. It is enabled only when its installation type is not yet installed
 * on the process proxy and the focal permission check passes. The default is the server holding
 * the installed focal, with the Pw focal preferred over the infrastructure focal. That default is
 * kept only if the type accepts the server. Candidate servers are further limited by the DBMS type
 * and authentication settings.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.focal;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.focals.EntryFocalPermissionsCheck;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeUnique;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryFocalDefaultServer extends EntryGetServers {

	private ComponentInstallationTypeUnique m_type;

	public EntryFocalDefaultServer(SetupProcess setupProcess , ComponentInstallationType type) throws PssInternalException {
		super(setupProcess,type,false);
		addScope("detected-proxy-id");
		// The cast means a type that is not ComponentInstallationTypeUnique throws
		// ClassCastException when the entry is built.
		m_type = (ComponentInstallationTypeUnique)type;
	}

	@Override
	protected DbProxy getProxy() throws PssInternalException {
		// The proxy is taken from the "detected-proxy-id" parameter, the scope registered in the
		// constructor.
		Integer proxyId = getParameters().getParameterValueAsInteger("detected-proxy-id" , true);
		return DbProxy.loadById(proxyId , true);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "focal-server-machine-name";
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {
		if(m_type.isInstalled(getSetupProcess().getProxy()) == false &&
				EntryFocalPermissionsCheck.checkFocalPermission((SetupProcessIndepthFocal)this.getSetupProcess(),false) == true)  return true;
		else return false;
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		String serverName = getDefaultServerName();
		// A null default leaves the defaults unchanged, so no machine name is preselected.
		if(serverName != null) getDefaults().setDefaultValue(getRequiredField(), serverName);
	}

	public String getDefaultServerName() throws PssInternalException {
		DbProxy  dbProxy = getSetupProcess().getProxy();
		return getDefaultServerName(dbProxy , m_type);
	}

	public static  String getDefaultServerName(DbProxy dbProxy, ComponentInstallationTypeUnique type) throws PssInternalException {

		DbServer server = null;
		// The Pw focal wins when it is installed; otherwise the infrastructure focal's server is
		// used.
		if(RegisteredProductPw.TYPE_FOCAL.isInstalled(dbProxy)) server = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(dbProxy);
		else server = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(dbProxy);

		String serverName = server.getName();
		// Null tells callers the installed focal's server is not acceptable for this type.
		if(type.isServerValid(server)) return serverName;
		else return null;

	}


	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.HIGH;
	}

	@Override
	protected boolean isValid(DbServer dbServer) throws PssInternalException {
		// The base-class rules apply first; the DBMS rules below can only narrow the choice
		// further.
		if(super.isValid(dbServer) == false) return false;

		DbmsParameters dbmsParameters = new DbmsParameters(getSetupProcess(),true);

		// Oracle accepts any server OS; for other DBMS types, only Windows authentication
		// restricts servers to Windows, for example a Linux server with Windows authentication
		// returns false.
		if(dbmsParameters.getDbmsType() instanceof DbTypeOracle) {
			return true; 
		}

		if(dbmsParameters.isUsingWindowsAuthentication() == false) return true;

		return dbServer.getOsFlavor().equals(FactoryOsFlavor.WINDOWS);

	}

}
