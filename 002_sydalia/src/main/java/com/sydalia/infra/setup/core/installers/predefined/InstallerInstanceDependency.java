/*
 * Links a major and a minor database instance as a dependency during setup, and removes that link
 * on uninstall. Subclasses supply the two instances from the setup process. Install builds a
 * DbInstanceDependency and adds or updates it, while uninstall builds one and deletes it, and both
 * then report one unit of progress to the process. The priority follows the component's mode, so
 * the link is committed at a different stage for uninstall than for install.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class InstallerInstanceDependency extends InstallerComponent
{

	/**
	 * Progress units reported by install and uninstall; their time estimates return the same
	 * value, so reported and estimated progress agree.
	 */
	private static final int TIME_FOR_INSTANCE_DEPENDENCY = 1;

	/**
	 * Both lookups are called afresh with the current setup process on every install and
	 * uninstall, and the major side is always passed first to DbInstanceDependency.
	 */
	protected abstract DbInstance getMajorDbInstance(SetupProcess setupProcess) throws PssInternalException;
	protected abstract DbInstance getMinorDbInstance(SetupProcess setupProcess) throws PssInternalException;

	public InstallerInstanceDependency(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(process, componentInstallation);
	}

	@Override
	protected void doInstall() throws PssInternalException 
	{
		DbInstance majorDbInstance = getMajorDbInstance(getSetupProcess());
		DbInstance minorDbInstance = getMinorDbInstance(getSetupProcess());
		
		DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(majorDbInstance, minorDbInstance, true);
		dbInstanceDependency.addOrUpdate();
		getSetupProcess().progressReportCompleted(TIME_FOR_INSTANCE_DEPENDENCY, "commit of instance.");
	}


	@Override
	protected void doUninstall() throws PssInternalException 
	{
		DbInstance majorDbInstance = getMajorDbInstance(getSetupProcess());
		DbInstance minorDbInstance = getMinorDbInstance(getSetupProcess());
		
		// The third argument is false here but true on install, and the record is deleted rather
		// than added or updated.
		DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(majorDbInstance, minorDbInstance, false);
		dbInstanceDependency.delete();
		getSetupProcess().progressReportCompleted(TIME_FOR_INSTANCE_DEPENDENCY, "commit of instance.");
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException 
	{
		if (getComponentInstallation().getMode() instanceof SetupModeUninstall)
			return InstallerPriority.COMMIT_UNINSTALL_FIRST;
		else
			return InstallerPriority.COMMIT_INSTALL_CONNECTION;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		// Editing changes nothing, because doEdit is empty, so its estimate is zero.
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME_FOR_INSTANCE_DEPENDENCY;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME_FOR_INSTANCE_DEPENDENCY;
	}
}
