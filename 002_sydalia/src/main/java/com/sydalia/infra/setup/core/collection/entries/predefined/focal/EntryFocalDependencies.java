/*
 * Checks dependencies before a focal product is installed or removed, skipping all checks when
 * "component-still-active" is true. On uninstall it throws ERROR_DEPENDENCIES for the first
 * installation of the focal's product on the proxy that is neither a FOCAL installation nor wholly
 * tied to the chosen "instance-id". When a subclass supplies a technology code, it then lists
 * every instance of that technology other than the chosen one and throws error 17667 naming them.
 * On install it asks provideError to report a missing Pw focal. The chosen instance is read again
 * from the parameters each time it is needed.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.focal;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Iterator;

/**
 * EntryFocalDependencies
 *
 * <pre>
 * check installation dependencies of a Focal product.
 * The uninstall flow is divided to two stages. the first is to check if
 * all installations that have a relation with this specific focal product
 * are also uninstalled in this process.
 * The second stage is to check if there are no more instances of this 
 * focal altogether
 * </pre>
 *
 */
public class EntryFocalDependencies extends EntryRequiredComponent {

	/**
	 * Reported for a blocking installation; blocking instances use 17667 in errorCannotUninstall.
	 */
	public static final int ERROR_DEPENDENCIES = 17626;

	private ComponentInstallationTypeFocal m_focalType;

	public EntryFocalDependencies(SetupProcess setupProcess , ComponentInstallationTypeFocal focal) throws PssInternalException {
		super(setupProcess);
		addScope("setup-mode");
		addScope("detected-proxy-id");
		m_focalType = focal;
	}

	protected boolean isPwRequired() throws PssInternalException {
		// Subclasses can return false so that installing skips the Pw focal check.
		return true;
	}

	@Override
	protected boolean runInMode(SetupMode mode) throws PssInternalException {
		// Runs in every setup mode; execute picks the install or uninstall branch.
		return true;
	}

	protected TechnologyCode getInstancesTehcnology() {
		// Null turns off the instance stage of uninstall; subclasses return a technology to enable
		// it.
		return null;
	}


	@Override
	protected void execute() throws PssInternalException {
		// When the component stays active, nothing is checked in either mode.
		if(getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false) == true) return;
		if(getSetupProcess().getMode() instanceof SetupModeUninstall) checkUninstall();
		else checkInstall();
	}

	protected boolean isUninstallAllowedForExisting(DbInstallation dbInstallation) throws PssInternalException {

		// FOCAL installations never block. Others pass only if every instance is the chosen one:
		// with instance-id 5, instances 5 and 7 fail at 7, while an installation with no instances
		// passes.
		if(InstallationCode.FOCAL.equals(dbInstallation.getType().getInstallationCode())) return true;
		else {
			// without a chosen instance no installation may be removed
			if(getParameters().getParameterValueAsInteger("instance-id", false) == null) return false;

			// every instance of the installation must be the one chosen for uninstall
			for(DbInstanceInstallation dbInstanceInstallation : dbInstallation.getInstallationInstances(true)) {
				if(isUninstallAllowed(dbInstanceInstallation.getInstance()) == false) return false;
			}

			return true;
		}

	}

	protected void checkUninstall() throws PssInternalException {

		// Installations are checked before instances, so an installation conflict is reported even
		// when instances would also block.
		checkUninstallInstallations();
		checkUninstallInstances();
	}


	private void checkUninstallInstances() throws PssInternalException {

		TechnologyCode technologyCode = getInstancesTehcnology();
		if(technologyCode == null) return;


		DbInstances dbInstances =  new DbInstances();
		// Every instance of the technology on the proxy except the chosen one is collected; with
		// no instance-id, all of them are.
		for(DbInstance dbInstance : DbInstances.loadByTechnology(getSetupProcess().getProxy(), technologyCode, true)) {
			if(isUninstallAllowed(dbInstance) == false) dbInstances.add(dbInstance);
		}

		errorCannotUninstall(m_focalType, dbInstances , getParameters());
	}

	/**
	 * Static so other entries can raise the same error for their own type and instance list; an
	 * empty list returns without error. The instance description is rendered in the UI language
	 * taken from the parameters.
	 */
	public static void errorCannotUninstall(ComponentInstallationType type, DbInstances dbInstances, Parameters parameters) throws PssInternalException {
		if(dbInstances.size() == 0) return;
		UiLanguage uiLanguage = new UiLanguage(parameters); 
		InfraException e = new InfraException(null,"has dependencies");
		e.setErrorNumber(17667);

		e.setParameter("uninstalled-product", type.getProductCode());
		e.setParameter("uninstalled-installation", type.getInstallationCode());
		String instances = dbInstances.getDescription().getText(uiLanguage, false);
		e.setParameter("instances", instances);
		throw e;			
	}

	private boolean isUninstallAllowed(DbInstance dbInstance) throws PssInternalException {

		// only the instance chosen for uninstall may be removed
		Integer instanceId = getParameters().getParameterValueAsInteger("instance-id", false);
		if(instanceId == null) return false;
		// Unboxing makes this a numeric comparison of the ids.
		if(dbInstance.getId() != instanceId.intValue()) return false;
		return true;
	}


	private void checkUninstallInstallations() throws PssInternalException {

		DbInstallations dbInstallations = DbInstallations.loadByProxyAndProduct(getSetupProcess().getProxy() , m_focalType.getProductCode(), true);
		// The loop stops at the first blocking installation, whose type code and server name fill
		// the depend-* parameters; depend-product repeats the focal product because installations
		// were loaded by that product.
		for(Iterator<DbInstallation> iter = dbInstallations.iterator() ; iter.hasNext();) {
			DbInstallation dbInstallation = iter.next();
			if(isUninstallAllowedForExisting(dbInstallation) == false) {
				InfraException e = new InfraException(null,"has dependencies");
				e.setErrorNumber(ERROR_DEPENDENCIES);
				e.setParameter("uninstalled-product", m_focalType.getProductCode().getCode());
				e.setParameter("uninstalled-installation", m_focalType.getInstallationCode().getCode());
				e.setParameter("depend-product", m_focalType.getProductCode().getCode());
				e.setParameter("depend-installation", dbInstallation.getType().getCode());
				e.setParameter("depend-server", dbInstallation.getServer().getName());

				throw e;
			}
		}
	}

	private void checkInstall() throws PssInternalException {
		if(isPwRequired() == false) return;
		DbInstallation pw = DbInstallation.loadByComponentInstallationType(getSetupProcess().getProxy(), RegisteredProductPw.TYPE_FOCAL, false,false);
		// Without a Pw focal on the proxy, provideError reports it as a component that this focal
		// type requires.
		if(pw == null) provideError(RegisteredProductPw.TYPE_FOCAL , m_focalType);
	}


}
