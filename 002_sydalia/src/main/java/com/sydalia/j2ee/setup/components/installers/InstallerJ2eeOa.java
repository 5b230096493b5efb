/*
 * Links an application server instance to the OA instance being set up. The constructor captures
 * the J2EE instance already tied to the OA instance and the one named in the parameters. Install
 * applies settings to the new one, edit removes the old one's settings and then applies the new
 * one's, and uninstall removes the new one's. Applying writes two registry values, stores a
 * dependency record and drops OA recommendations from that instance. Removing deletes those values
 * and the dependency.
 */
package com.sydalia.j2ee.setup.components.installers;

import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstallRecommends;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.types.form.FactoryOaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.shared.util.exception.PssInternalException;

@SuppressWarnings("nls")
public class InstallerJ2eeOa extends InstallerComponent {

	/**
	 * One time unit for install, uninstall and edit alike.
	 */
	private static final int TIME = 1;
	/**
	 * Either field may be null; removeSetting and updateSetting then return without doing
	 * anything.
	 */
	private String m_oldJ2eeInstance = null;
	private String m_newJ2eeInstance = null;

	public InstallerJ2eeOa(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
		super(setupProcess, componentInstallation);
		m_oldJ2eeInstance = RegisteredProductInsight.TYPE_OA.getExistingJ2eeInstance(setupProcess);
		m_newJ2eeInstance = setupProcess.getParameters().getParameterValue("j2ee-instance-name", false);
	}

	/**
	 * Removal runs before update, so when old and new name the same instance, its settings are
	 * deleted and then written again.
	 */
	@Override
	protected void doEdit() throws PssInternalException {
		removeSetting(m_oldJ2eeInstance);
		updateSetting(m_newJ2eeInstance);
	}

	private void removeSetting(String instance) throws PssInternalException {
		SetupProcessTierOa process = (SetupProcessTierOa)getSetupProcess();
		if (instance == null) {
			return;
		}
		String server = process.getParameters().getParameterValue("instance-server-machine-name", false);
		// With machine "srv1" and instance "jvm1", the keys are
		// "/registry/instances/j2ee/srv1/jvm1/je_oa_bytes_filter" and the matching
		// "oa_collection_mode" key.
		String prefix = "/registry/instances/j2ee/" + server + "/" + instance + "/";
		RegistryWrapper.delete(prefix + "je_oa_bytes_filter", process);
		RegistryWrapper.delete(prefix + "oa_collection_mode", process);

		DbInstance oaInstance = process.getDbInstance();
		DbInstance j2eeInstance = DbInstance.loadByServerTechnologyAndName(oaInstance.getServer(), RegisteredProductJ2ee.TECHNOLOGY_J2EE, instance, false, true);
		// The dependency has the J2EE instance as major and the OA instance as minor, the same
		// order updateSettingDb creates it in; it is deleted only if found.
		DbInstanceDependency dbInstanceDependency = DbInstanceDependency.load(j2eeInstance, oaInstance, false);
		if (dbInstanceDependency != null) {
			dbInstanceDependency.delete();
		}
	}

	private void updateSetting(String instance) throws PssInternalException {
		if (instance == null) {
			return;
		}

		// Only servlet form mode with Insight installed gets these settings
		String mode = getParameters().getParameterValue("oa-form-mode", true);
		if (!new FactoryOaFormMode().getByName(mode).equals(OaFormMode.SERVLET)) {
			return;
		}
		if (!getParameters().getParameterValueAsBoolean("install-insight", true)) {
			return;
		}

		updateSettingRegistry(instance);
		updateSettingDb(instance);
	}

	private void updateSettingDb(String instance) throws PssInternalException {
		SetupProcessTierOa process = (SetupProcessTierOa)getSetupProcess();
		DbInstance oaInstance = process.getDbInstance();
		DbInstance j2eeInstance = DbInstance.loadByServerTechnologyAndName(oaInstance.getServer(), RegisteredProductJ2ee.TECHNOLOGY_J2EE, instance, false, true);
		DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(j2eeInstance, oaInstance, false);
		dbInstanceDependency.addOrUpdate();
		// After the dependency is stored, every install recommendation from this J2EE instance
		// whose technology is OA is deleted; recommendations for other technologies stay.
		for (DbInstallRecommend dbRecommend : DbInstallRecommends.loadBySourceInstance(j2eeInstance)) {
			if (dbRecommend.getTechnology().equals(RegisteredProductOracle.TECHNOLOGY_OA)) {
				dbRecommend.delete();
			}
		}
	}

	private void updateSettingRegistry(String instance) throws PssInternalException {
		SetupProcess process = getSetupProcess();
		String mode = getSetupProcess().getParameters().getParameterValue("oa-form-mode", true);
		String server = process.getParameters().getParameterValue("instance-server-machine-name", false);
		String prefix = "/registry/instances/j2ee/" + server + "/" + instance + "/";
		// The stored collection mode is the raw "oa-form-mode" text, which updateSetting has
		// already checked resolves to SERVLET; the bytes filter is the fixed string "10".
		RegistryWrapper.setValue(prefix + "oa_collection_mode", mode, process);
		RegistryWrapper.setValue(prefix + "je_oa_bytes_filter", "10", process);
	}

	@Override
	protected void doInstall() throws PssInternalException {
		updateSetting(m_newJ2eeInstance);
	}

	/**
	 * Uses the instance named in the parameters, not the one captured as already existing.
	 */
	@Override
	protected void doUninstall() throws PssInternalException {
		removeSetting(m_newJ2eeInstance);
	}

	@Override
	protected InstallerPriority getPriority() {
		return InstallerPriority.COMMIT_INSTALL_COLLECTOR;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return TIME;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return TIME;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		return TIME;
	}

}
