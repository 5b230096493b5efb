/*
 * Sets up an OA application tier that runs remotely against Oracle. It declares one mandatory OA
 * collector installation and adds OA, RAC, tier-name and focal-check entries to the inherited
 * collection entries. When its own parameters load, it runs the inherited load first, then the OA
 * instance installer's registry load, and last it rebuilds the RAC instance list. That list comes
 * from the Oracle instances the OA instance depends on. The parameter-name constants are public so
 * that other classes can use the same keys.
 */
package com.sydalia.oracle.setup.components.processes;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaInstanceServer;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaOracleInstance;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaOracleInstanceServer;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaOracleInstanceServerValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaOracleInstanceValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaRacInstances;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaRacInstancesVerify;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOa;
import com.sydalia.shared.util.exception.PssInternalException;

public class SetupProcessTierOa extends SetupProcessTierRemote {
	public static final String PARAMETER_OA_FORM_MODE = "oa-form-mode";
	public static final String PARAMETER_OA_REAL_INSTANCE_NAME = "oa-real-instance-name";
	public static final String PARAMETER_ORACLE_INSTANCE_NAME = "oracle-instance-name";
	public static final String PARAMETER_J2EE_INSTANCE_NAME = "j2ee-instance-name";
	public static final String PARAMETER_ADDON_INSIGHT = "install-insight";

	/**
	 * The key of a complex parameter whose sub-parameters each pair an instance name with a server
	 * name under the two keys below.
	 */
	public static final String PARAMETER_OA_RAC_INSTANCES = "oa-rac-instances";
	public static final String SUB_PARAMETER_OA_RAC_INSTANCE_NAME = "name";
	public static final String SUB_PARAMETER_OA_RAC_INSTANCE_SERVER = "server";

	@Override
	public TechnologyCode getInstanceTechnology() {
		return RegisteredProductOracle.TECHNOLOGY_OA;
	}

	@Override
	public ComponentInstallationType getCollectorType() throws PssInternalException {
		return RegisteredProductOracle.TYPE_OA;
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException {
		ComponentsInstallations installations = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		ComponentInstallation installation = factory.produceMandatoryCollector(this, RegisteredProductOracle.TYPE_OA);
		installations.addComponentInstallation(installation);
		return installations;
	}

	/**
	 * Returns null, so this process declares no required processes.
	 */
	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException {
		return null;
	}

	/**
	 * The RAC list is built last, so it reads the parameter values that the inherited load and the
	 * installer's registry load have left.
	 */
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		new InstallerInstanceOa(this).registryLoad();
		loadRacParameters();
	}

	/**
	 * Rebuilds the RAC instance list from the OA instance's dependencies on Oracle-technology
	 * major instances. The instance named in the first dialog is left out of that list.
	 */
	private void loadRacParameters() throws PssInternalException {
		// A new, empty complex parameter is created on every load, so earlier RAC sub-parameters
		// never carry over.
		ComplexParameter rac = new ComplexParameter(PARAMETER_OA_RAC_INSTANCES, "");
		String[] names = {SUB_PARAMETER_OA_RAC_INSTANCE_NAME, SUB_PARAMETER_OA_RAC_INSTANCE_SERVER};
		DbInstance oaInstance = this.getDbInstance();
		for (DbInstanceDependency dbInstanceDependency : oaInstance.getDependentMajorInstances().filterByMajorTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE)) {
			DbInstance oracleInstance = dbInstanceDependency.getMajorInstance();
			// The instance name and collector server typed in the first dialog are the reference
			// for the comparison below.
			String firstDialogInstanceName = this.getParameters().getParameterValue(PARAMETER_ORACLE_INSTANCE_NAME, true);
			String firstDialogInstanceServer = this.getParameters().getParameterValue("collector-server-machine-name", true);
			// A dependency is skipped only when both name and server match the first-dialog
			// values. For example, with a first dialog of ORCL on srv1 and dependencies ORCL@srv1
			// and ORCL@srv2, only ORCL/srv2 is added. If a first-dialog value is null, equals is
			// false, so the dependency is added.
			if (!oracleInstance.getName().equals(firstDialogInstanceName) || !oracleInstance.getServer().getName().equals(firstDialogInstanceServer)) {
				rac.addSubParameter(names, oracleInstance.getName(), oracleInstance.getServer().getName());
			}
		}
		// The parameter is stored even when it has no sub-parameters, which replaces any earlier
		// RAC value.
		this.getParameters().setParameter(rac);
	}

	/**
	 * The base entries are kept and eleven entries are appended after them. These cover the OA
	 * instance server, the Oracle instance and server with their validations, the RAC instances
	 * and their check, the tier name, and the checks that the focal is up and installed and that
	 * the framework is present.
	 */
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		CollectionEntries entries = super.getCollectionEntries();
		entries.addEntry(new EntryOaInstanceServer(this));
		entries.addEntry(new EntryOaOracleInstance(this));
		entries.addEntry(new EntryOaOracleInstanceValidate(this));
		entries.addEntry(new EntryOaOracleInstanceServer(this));
		entries.addEntry(new EntryOaOracleInstanceServerValidate(this));
		entries.addEntry(new EntryOaRacInstances(this));
		entries.addEntry(new EntryOaRacInstancesVerify(this));
		entries.addEntry(new EntryTierName(this));
		entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductOracle.TYPE_FOCAL));
		entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductOracle.TYPE_FOCAL, RegisteredProductOracle.TECHNOLOGY_OA));
		entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductOracle.TECHNOLOGY_OA));
		return entries;
	}
}
