/*
 * Setup process for a remote tier that hosts a Sybase Replication Server collector. It declares
 * the parameter keys for the replication server and its RSSD, and it requires the Sybase focal
 * process. It installs one mandatory collector of the replication-server type and builds an entry
 * collection whose OS authentication entries precede the replication ones. Parameters load in a
 * fixed order: instance name, parent parameters, suffix, then registry. Outside uninstall mode,
 * the summary runs the "rs-instances-mapping" script on the collector database server and shows
 * its "mapping" result.
 */
package com.sydalia.sybase.setup.components.processes;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.services.core.setup.SetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryRemoteServerNameValidate;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalPwLimitation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationCollectorServer;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationDetectDb;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationDetectDbWithOs;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationI3User;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationInstanceNameSuffix;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationInstanceNameValidate;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationInstanceServer;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationPort;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationRssdDatabase;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationRssdHost;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationRssdI3User;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationRssdInstanceName;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationRssdPort;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationSqlIniPath;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationVerifyDatabase;

public class SetupProcessTierReplication extends SetupProcessTierRemote implements InterfaceSetupProcessWithOsAuthetication  {

	/**
	 * Keys under which this process stores its replication server values; updateSummary reads the
	 * SQL ini path and instance suffix from them.
	 */
	public static final String PARAMETER_REPLICATION_INSTANCE_NAME_SUFFIX = "sybase-replication-server-instance-name";
	public static final String PARAMETER_REPLICATION_PORT = "sybase-replication-server-port";
	public static final String PARAMETER_REPLICATION_USER = "sybase-replication-server-i3-user";
	public static final String PARAMETER_REPLICATION_CLEAR_PASSWORD = "sybase-replication-server-i3-clear-password";
	public static final String PARAMETER_REPLICATION_ENCRYPTED_PASSWORD = "sybase-replication-server-i3-encrypted-password";
	public static final String PARAMETER_REPLICATION_SQL_INI_PATH = "sybase-replication-server-sql-ini-path";
	
	/**
	 * RSSD keys; updateSummary copies host, port, user and database into script input, and passes
	 * the encrypted password through addLineDirect.
	 */
	public static final String PARAMETER_REPLICATION_RSSD_INSTANCE = "sybase-replication-server-rssd-instance";
	public static final String PARAMETER_REPLICATION_RSSD_DATABASE = "sybase-replication-server-rssd-database";
	public static final String PARAMETER_REPLICATION_RSSD_VERSION  = "sybase-replication-server-rssd-version";
	public static final String PARAMETER_REPLICATION_RSSD_HOST 	   = "sybase-replication-server-rssd-host";
	public static final String PARAMETER_REPLICATION_RSSD_PORT	   = "sybase-replication-server-rssd-port";
	public static final String PARAMETER_REPLICATION_RSSD_USER 	   = "sybase-replication-server-rssd-i3-user";
	public static final String PARAMETER_REPLICATION_RSSD_CLEAR_PASSWORD = "sybase-replication-server-rssd-clear-password";
	public static final String PARAMETER_REPLICATION_RSSD_ENCRYPTED_PASSWORD = "sybase-replication-server-rssd-encrypted-password";
	
	/* common to all sybase-replication-server scripts */
	public static final String SCRIPTS_COMMON_PARAMETER_RS_INSTANCE = "rs-instance";
	/**
	 * Names of the lines in the script input, separate from the parameter keys their values are
	 * read from.
	 */
	public static final String SCRIPTS_COMMON_PARAMETER_RS_HOST = "rs-host";
	public static final String SCRIPTS_COMMON_PARAMETER_RS_INTERFACE_FILE = "rs-interface-file";
	public static final String SCRIPTS_COMMON_PARAMETER_RSSD_USER = "rssd-user";
	public static final String SCRIPTS_COMMON_PARAMETER_RSSD_HOST = "rssd-host";
	public static final String SCRIPTS_COMMON_PARAMETER_RSSD_PORT = "rssd-port";
	public static final String SCRIPTS_COMMON_PARAMETER_RSSD_DATABASE = "rssd-database";
	
	/**
	 * The same replication-server type is used in getComponents, registryLoad and the limitation
	 * entry, so collector, registry data and checks all refer to one type.
	 */
	@Override
	public ComponentInstallationType getCollectorType()
			throws PssInternalException {
		return RegisteredProductSybase.TYPE_REPLICATION_SERVER;
	}

	@Override
	public TechnologyCode getInstanceTechnology() {
		return RegisteredProductSybase.TECHNOLOGY_REPLICATION;
	}

	/**
	 * A single mandatory collector is declared, built by the factory from this process and the
	 * replication-server type.
	 */
	@Override 
	protected ComponentsInstallations getComponents()
			throws PssInternalException {
		ComponentsInstallations installations = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		ComponentInstallation sybaseReplicationServerCollector = factory.produceMandatoryCollector(this,RegisteredProductSybase.TYPE_REPLICATION_SERVER);
		installations.addComponentInstallation(sybaseReplicationServerCollector);
		return installations;
	}
	
	/**
	 * The Sybase focal process is the only prerequisite listed for this tier.
	 */
	@Override
	protected SetupProcesses getRequiredProcesses()
			throws PssInternalException {
		SetupProcesses setupProcesses = new SetupProcesses();
		setupProcesses.addSetupProcess(new SetupProcessFocalSybase());
		return setupProcesses;
	}
	
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion)
			throws PssInternalException {
		// The false flag lets a missing instance-id come back as null rather than fail, and that
		// null selects the branch below.
		Integer instanceId = getParameters().getParameterValueAsInteger("instance-id", false);
		if (instanceId == null) {
			// Runs only when no instance-id exists, setting the instance name from the suffix key
			// before the parent load.
			setInstanceName(getParameters(),null,PARAMETER_REPLICATION_INSTANCE_NAME_SUFFIX);
		}
		/* load self parameters first */
		super.loadSelfParameters(loadPasswords,blockByServerVersion);
		/* instance-name-suffix is loaded only after the self parameters */
		loadInstanceNameSuffix(getParameters(), PARAMETER_REPLICATION_INSTANCE_NAME_SUFFIX);
		
		// Registry values for the replication-server type load last, after the suffix is in place.
		RegisteredProductSybase.TYPE_REPLICATION_SERVER.registryLoad(this,loadPasswords);
	}
	 
	
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		// The parent's entries come first; everything below is appended in order.
		CollectionEntries collectionEntries = super.getCollectionEntries();
		
		/* OS authentication entries come first */ 
		SetupProcessWithOsAuthetication setupProcessWithOsAuthetication = new SetupProcessWithOsAuthetication(this);
		setupProcessWithOsAuthetication.addCollectionEntries(collectionEntries);
		
		// Database detection with OS credentials is placed directly after the OS authentication
		// entries it relies on.
		collectionEntries.addEntry(new EntryReplicationDetectDbWithOs(this));
		
		collectionEntries.addEntry(new EntryReplicationCollectorServer(this));
		
		collectionEntries.addEntry(new EntryReplicationDetectDb(this));
		
		collectionEntries.addEntry(new EntryReplicationVerifyDatabase(this));
		
		// Tier name and focal checks follow the detection and verification entries.
		collectionEntries.addEntry(new EntryTierName(this));
		collectionEntries.addEntry(new EntryVerifyFocalUp(this,RegisteredProductSybase.TYPE_FOCAL));
		collectionEntries.addEntry(new EntryAppTierRequiresFramework(this,RegisteredProductSybase.TECHNOLOGY_REPLICATION));
		collectionEntries.addEntry(new EntryVerifyFocalInstalled(this,RegisteredProductSybase.TYPE_FOCAL,RegisteredProductSybase.TECHNOLOGY_SYBASE));
		
		// Limitation entry for the replication-server type against a SQL Server database type.
		EntryFocalPwLimitation entryServerLimitation = new EntryFocalPwLimitation(this,RegisteredProductSybase.TYPE_REPLICATION_SERVER,new DbTypeSqlServer());
		collectionEntries.addEntry(entryServerLimitation);
		
		// User, instance and RSSD entries follow the checks; the RSSD values they gather are the
		// ones updateSummary later sends to the script.
		collectionEntries.addEntry(new EntryReplicationI3User(this));
		collectionEntries.addEntry(new EntryReplicationInstanceNameSuffix(this));
		collectionEntries.addEntry(new EntryReplicationInstanceNameValidate(this));
		collectionEntries.addEntry(new EntryReplicationInstanceServer(this));
		collectionEntries.addEntry(new EntryReplicationPort(this));
		collectionEntries.addEntry(new EntryReplicationRssdInstanceName(this));
		collectionEntries.addEntry(new EntryReplicationRssdDatabase(this));
		collectionEntries.addEntry(new EntryReplicationRssdHost(this));
		collectionEntries.addEntry(new EntryReplicationRssdI3User(this));
		collectionEntries.addEntry(new EntryReplicationRssdPort(this));
		collectionEntries.addEntry(new EntryReplicationSqlIniPath(this));
		
		// Remote server name validation is the final entry.
		collectionEntries.addEntry(new EntryRemoteServerNameValidate(this));
		
		return collectionEntries;
	}
	
	@Override
	public void updateSummary(Summary summary) throws PssInternalException {
		// The parent summary is always written; only the mapping script is skipped in uninstall
		// mode.
		super.updateSummary(summary);
		if (getMode() instanceof SetupModeUninstall) {
			return ;
		}
		
		ScriptInput scriptInput = new ScriptInput();
		// Each value is read with the flag set to true and stored under the script's own line
		// name, e.g. the SQL ini path becomes "rs-interface-file".
		scriptInput.addLine(SCRIPTS_COMMON_PARAMETER_RS_INTERFACE_FILE,getParameters().getParameterValue(PARAMETER_REPLICATION_SQL_INI_PATH, true));
		scriptInput.addLine(SCRIPTS_COMMON_PARAMETER_RSSD_USER,getParameters().getParameterValue(PARAMETER_REPLICATION_RSSD_USER, true));
		// The encrypted RSSD password goes in by its parameter key through addLineDirect, not
		// through a value read here.
		scriptInput.addLineDirect(PARAMETER_REPLICATION_RSSD_ENCRYPTED_PASSWORD, this);
		scriptInput.addLine(SCRIPTS_COMMON_PARAMETER_RSSD_HOST,getParameters().getParameterValue(PARAMETER_REPLICATION_RSSD_HOST, true));
		scriptInput.addLine(SCRIPTS_COMMON_PARAMETER_RSSD_PORT,getParameters().getParameterValue(PARAMETER_REPLICATION_RSSD_PORT, true));
		scriptInput.addLine(SCRIPTS_COMMON_PARAMETER_RSSD_DATABASE,getParameters().getParameterValue(PARAMETER_REPLICATION_RSSD_DATABASE, true));
		// rs-instance receives the instance-name suffix, not the full instance name; rs-host comes
		// from "instance-server-machine-name".
		scriptInput.addLine(SCRIPTS_COMMON_PARAMETER_RS_INSTANCE,getParameters().getParameterValue(PARAMETER_REPLICATION_INSTANCE_NAME_SUFFIX, true));
		scriptInput.addLine(SCRIPTS_COMMON_PARAMETER_RS_HOST,getParameters().getParameterValue("instance-server-machine-name", true));
		
		// The script is invoked against the collector database server of this tier.
		Script script = new Script(this,"rs-instances-mapping",scriptInput, getCollectorDbServer());
		script.invoke();
		for (ScriptResult scriptResult : script.getScriptResults()) {
			// Each result is cast to ScriptResultDetect; a result of another type would throw
			// ClassCastException.
			ScriptResultDetect scriptResultDetect = (ScriptResultDetect) scriptResult;
			// Only the first result named "mapping" is used; if none exists the summary gets no
			// product message.
			if (scriptResultDetect.getDetectedName().equals("mapping")) {
				UiMessage message = new UiMessage(11100);
				String details = scriptResultDetect.getDetectedValue();
				// The detected value becomes the message's "details" parameter.
				message.setParameterSafe("details", details);
				
				summary.addProductMessage(message);
				break; // found the needed result
			}
		}
	}
	
	/**
	 * After the parent's removals, the derived "instance-name" is dropped as well.
	 */
	public void removeNonUserParameters() throws PssInternalException {
		super.removeNonUserParameters();
		getParameters().removeParameter("instance-name");
	}

	@Override
	public boolean isOsAuthenticationRequired(boolean isFieldEnableCheck)
			throws PssInternalException {
		// The result comes only from the DBMS parameters read through the proxy: Windows
		// authentication gives true, anything else false.
		DbProxy proxy = getProxy();
		DbmsParameters params = new DbmsParameters(proxy);
		if (params.isUsingWindowsAuthentication()) {
			return true;
		}
		
		return false;
	}
	

	@Override
	public boolean isAdditionalScopeRequiredForOsEntries() throws PssInternalException {
		// No extra scope is requested for the OS entries of this tier.
		return false;
	}

	@Override
	public String getCollectorServiceName() throws PssInternalException {
		String instanceName = getInstanceName();
		// A backslash in the instance name becomes "$" and the result is upper-cased, e.g.
		// "host\rs1" becomes "HOST$RS1".
		instanceName = new EnhancedString(instanceName).replaceAll("\\", "$");
		instanceName =EnhancedString.upper(instanceName);
		
		// Wraps the name as prefix + name + "80", e.g. "HOST$RS1" gives "PssRepServerHOST$RS180".
		String collectorServerName = new StringBuffer().append("PssRepServer").append(instanceName).append("80").toString();
		return collectorServerName;
	}
	
}
