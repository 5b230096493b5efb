/*
 * Takes a VMware center instance out of setup: its registry entry is deleted, and the minor
 * instances that depend on it in the database are handled before the inherited uninstall or
 * database removal runs. Adding or editing needs no registry work.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.virtualization.core.InformDelayedServers;
import com.sydalia.insight.setup.components.processes.SetupProcessTierVmware;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;

public class InstallerInstanceVc extends InstallerInstance
{
	public InstallerInstanceVc(final SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override protected void registryAdd() throws PssInternalException
	{
		// nothing to do
	}

	@Override protected void registryEdit() throws PssInternalException
	{
		// nothing to do
	}

	@Override protected void registryRemove() throws PssInternalException
	{
		// The registry key comes from the VMware tier process, so registry removal depends on that
		// process's instance data.
		RegistryWrapper.delete(getInstanceRegistryPath(), getSetupProcess());
	}

	private String getInstanceRegistryPath() throws PssInternalException
	{
		return SetupProcessTierVmware.getRegistryInstance(getSetupProcess());
	}

	@Override protected String getInstanceVendor() throws PssInternalException
	{
		return "VMWARE";
	}

	@Override protected void doUninstall() throws PssInternalException
	{
		// Passing true keeps minors whose technology supports historical data and only unmonitors
		// them; the inherited uninstall runs only after every minor is handled.
		this.removeMinorInstances(true);
		super.doUninstall();
	}

	@Override protected void dbRemove() throws PssInternalException
	{
		// Passing false deletes every dependent minor, including those with historical data.
		this.removeMinorInstances(false);

		super.dbRemove();
	}

	private void removeMinorInstances(final boolean checkShowHistoricalDataSupported) throws PssInternalException
	{
		// The cast needs the setup process to be a SetupProcessTier; any other process type throws
		// ClassCastException here.
		final SetupProcessTier setupProcessTier = (SetupProcessTier)this.getSetupProcess();
		final DbInstance vcInstance = setupProcessTier.getDbInstance();
		// Collects the changes from each removal, so the proxy is informed once after the loop
		// rather than once per minor.
		final InformDelayedServers informServers = new InformDelayedServers();
		for (final DbInstanceDependency dependVm : vcInstance.getDependentMinorInstances())
		{
			// get the vm DB instance and remove it
			final DbInstance minorInstance = dependVm.getMinorInstance();
			// Example: with the flag true and two minors, one supporting historical data, that one
			// is kept and updated as unmonitored while the other is deleted.
			if (checkShowHistoricalDataSupported && minorInstance.getTechnologyCode().isShowHistoricalDataSupported())
			{
				// vm with historical data must not be deleted when removing a vc
				minorInstance.setMonitored(false);
				minorInstance.update();
			}
			else
			{
				final UiMessage message = new UiMessage(17736,"removing VM");
				message.setParameter("server", minorInstance.getServer().getName());
				GuiApiProgress.updateProgressMessage(this.getSetupProcess().getGuiApi(), message);

				// The dependency row is deleted before the minor entity itself is removed.
				dependVm.delete();
				new EntityInstance(minorInstance).remove(true, informServers);
			}
		}

		// Inform the proxy of all accumulated changes.
		informServers.syncAndInform(getSetupProcess().getProxy().getId());
	}
}
