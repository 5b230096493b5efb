/*
 * Installs an OA collector component across an Oracle instance and any RAC instances listed in
 * "oa-rac-instances". Install runs the "or-actions-oa" script on the first-dialog instance and
 * then on each listed instance. Edit installs on listed instances that have no dependency record
 * yet and uninstalls from Oracle instances the OA instance depends on that are no longer listed.
 * Uninstall runs a script on the component server and then an uninstall script for every dependent
 * Oracle instance. Every per-instance script runs on that Oracle instance's own server. Time
 * estimates are five units per counted instance.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerOaCollector extends InstallerComponent
{	
	public InstallerOaCollector(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(process, componentInstallation);
	}
	
	protected void doInstall() throws PssInternalException
	{
		installPerRacInstance(getOracleInstanceOnFirstDialog());
		
		installRacComponents();
	}
	
	protected void doEdit() throws PssInternalException
	{
		// The list starts with the first-dialog instance. installOnAddedRacInstances appends every
		// listed RAC instance, so it must run before uninstallOnRemovedRacInstances, which treats
		// the list as the set to keep.
		DbInstances includedOracleInstances = new DbInstances();
		includedOracleInstances.add(getOracleInstanceOnFirstDialog());
		
		installOnAddedRacInstances(includedOracleInstances);
		uninstallOnRemovedRacInstances(includedOracleInstances);
	}
	
	protected void doUninstall() throws PssInternalException
	{
		ScriptInput input = new ScriptInput();
		input.addLine("i3-home", getComponentInstallation().getServer().getInstallationFolder());
		runScriptOnComponentServer("or-oa-uninstall", input, true, false);
		
		// also, uninstall from every Oracle instance the OA instance depends on
		uninstallAllRacInstances();
	}
	
	private void uninstallAllRacInstances() throws PssInternalException
	{
		SetupProcessTierOa process = (SetupProcessTierOa) getSetupProcess();
		DbInstance oaInstance = process.getDbInstance();
		
		// The OA instance's dependencies are narrowed to Oracle-technology major instances, so
		// other dependent technologies are left alone.
		for (DbInstance oracleInstance : oaInstance.getDependentMajorInstances().filterByMajorTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE).getMajorInstances())
			uninstallPerRacInstance(oracleInstance);
	}
	
	private void uninstallOnRemovedRacInstances(DbInstances includedOracleInstances) throws PssInternalException
	{
		SetupProcessTierOa process = (SetupProcessTierOa) getSetupProcess();
		DbInstance oaInstance = process.getDbInstance();
		
		for (DbInstance oracleInstance : oaInstance.getDependentMajorInstances().filterByMajorTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE).getMajorInstances())
			if (!includedOracleInstances.contains(oracleInstance))
				uninstallPerRacInstance(oracleInstance);
	}
	
	private void uninstallPerRacInstance(DbInstance oracleInstance) throws PssInternalException
	{
		SetupProcessTierOa process = (SetupProcessTierOa) getSetupProcess();
		
		ScriptInput input = new ScriptInput();
		input.addLine("i3-home", getComponentInstallation().getServer().getInstallationFolder());
		input.addLine("server", process.getInstanceServerName());
		input.addLine("instance", process.getInstanceName());
		// "server" and "instance" describe the OA process instance, while "SID" is the Oracle
		// instance being detached.
		input.addLine("SID", oracleInstance.getName());
		
		runScriptForOracleInstance("or-oa-uninstall-action-items", input, FactorySetupMode.UNINSTALL , oracleInstance);
	}
	
	
	//in the instance installation / uninstall, we need to run the scripts from the oracle instance server
	protected ScriptInstallation runScriptForOracleInstance(String messageCode, ScriptInput input, SetupMode setupMode, DbInstance oracelInstance) throws PssInternalException
	{
		// A collector installation is bound to the Oracle instance's server with the given mode,
		// so the script runs there rather than on the component's server.
		ComponentInstallation installation = new ComponentInstallation(RegisteredProductOracle.TYPE_COLLECTOR, oracelInstance.getServer());
		installation.setMode(setupMode);
		ScriptInstallation script = new ScriptInstallation(getSetupProcess(), messageCode, input, oracelInstance.getServer());
		script.setOldStdoutFormat(true, true);
		script.setComponentInstallation(installation);
		script.invoke();
		
		return script;
	}
	
	private void installRacComponents() throws PssInternalException
	{
		// A required complex parameter; each sub-parameter gives a "server" and a "name" attribute
		// for one RAC instance.
		ComplexParameter rac = (ComplexParameter) getParameters().getParameter("oa-rac-instances", true);
		
		for (ComplexSubParameter subParameter : rac.getSubParameters())
		{
			String oracleServerName= subParameter.getAttribute("server").getValue();
			String oracleInstanceName = subParameter.getAttribute("name").getValue();
			
			DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), oracleServerName, false, true);
			DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductOracle.TECHNOLOGY_ORACLE, oracleInstanceName, false, true);
			
			installPerRacInstance(dbInstance);
		}
	}
	
	private void installOnAddedRacInstances(DbInstances includedOracleInstances) throws PssInternalException	
	{
		ComplexParameter rac = (ComplexParameter) getParameters().getParameter("oa-rac-instances", true);
		
		for (ComplexSubParameter subParameter : rac.getSubParameters())
		{
			String oracleServerName= subParameter.getAttribute("server").getValue();
			String oracleInstanceName = subParameter.getAttribute("name").getValue();
			
			DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), oracleServerName, false, true);
			DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductOracle.TECHNOLOGY_ORACLE, oracleInstanceName, false, true);
			
			includedOracleInstances.add(dbInstance);
			
			// An instance is already installed when a dependency record links it to the OA
			// instance; those are added to the keep-list but not reinstalled.
			if (!isAlreadyInstalled(dbInstance))
				installPerRacInstance(dbInstance);
		}
	}
	
	private boolean isAlreadyInstalled(DbInstance oracleInstance) throws PssInternalException
	{
		SetupProcessTierOa process = (SetupProcessTierOa) getSetupProcess();
		DbInstance oaInstance = process.getDbInstance();
		
		DbInstanceDependency dependency = DbInstanceDependency.load(oracleInstance, oaInstance, false);
		
		// A missing dependency record (null) means the actions have not been installed on that
		// Oracle instance.
		if (dependency == null)
			return false;
		else
			return true;
	}
	
	/**
	 * Runs the OA actions script on the Oracle instance's server, passing the instance's registry
	 * connection settings and Oracle home.
	 */
	private void installPerRacInstance(DbInstance oracleInstance) throws PssInternalException
	{
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false); // input is given explicitly for all parameters
		
		// For server "dbhost1" and instance "ORCL" the prefix is
		// "/registry/instances/oracle/dbhost1/ORCL/". Each value is read from the registry under
		// that path and passed to the script keyed by the same full path.
		String prefix = "/registry/instances/oracle/" + oracleInstance.getServer().getName() + "/" + oracleInstance.getName() + "/";
		input.addLineWithoutValue(prefix);
		input.addLine(prefix + "connection/user", RegistryWrapper.getValue(prefix + "connection/user", getSetupProcess()));
		// The stored password value goes in as a password line rather than a plain one.
		input.addPasswordLine(prefix + "connection/password", RegistryWrapper.getValue(prefix + "connection/password", getSetupProcess()));
		input.addLine(prefix + "connection/oracle-listener-port", RegistryWrapper.getValue(prefix + "connection/oracle-listener-port", getSetupProcess()));
		input.addLine(prefix + "connection/version", RegistryWrapper.getValue(prefix + "connection/version", getSetupProcess()));
		input.addLine(prefix + "home", RegistryWrapper.getValue(prefix + "home", getSetupProcess()));
		
		input.addLine("server-full-name", oracleInstance.getServer().getFullName());
		
		runScriptForOracleInstance("or-actions-oa", input, FactorySetupMode.INSTALL, oracleInstance);
	}
	
	private DbInstance getOracleInstanceOnFirstDialog() throws PssInternalException
	{
		// The first-dialog instance lives on the component's own server and is looked up by the
		// "oracle-instance-name" parameter.
		DbServer oracleServer = getComponentInstallation().getServer();
		String oracleInstanceName = getSetupProcess().getParameters().getParameterValue("oracle-instance-name", true);
		
		DbInstance oracleInstance = DbInstance.loadByServerTechnologyAndName(oracleServer, RegisteredProductOracle.TECHNOLOGY_ORACLE,
				oracleInstanceName, false, true);
		return oracleInstance;
	}
	
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_NORMAL;
	}
	
	/**
	 * For two RAC sub-parameters this returns 3.
	 */
	private int getRacInstancesAmount(Parameters parameters) throws PssInternalException
	{
		ComplexParameter rac = (ComplexParameter) parameters.getParameter("oa-rac-instances", true);
		return rac.getSubParameters().size() + 1; // +1 is for the instance the user entered on the first dialog
	}
	
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		// total number of RAC instances, current + old, plus 1
		int instancesAmount = getRacInstancesAmount(getParameters());
		instancesAmount += getRacInstancesAmount(getSetupProcess().getParametersBeforeEditChange());
		
		// With 3 instances now and 2 before the edit, the sum is 5 and the estimate is (1 + 5) * 5
		// = 30.
		return (1 + instancesAmount) * 5;
	}
	
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		// With 3 instances, 3 * 5 = 15.
		return getRacInstancesAmount(getParameters()) * 5;
	}
	
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		// With 3 instances, (1 + 3) * 5 = 20.
		return (1 + getRacInstancesAmount(getParameters())) * 5;
	}
}
