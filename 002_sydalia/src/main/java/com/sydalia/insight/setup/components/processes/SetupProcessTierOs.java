/*
 * Defines the setup process for a locally monitored OS application tier. It reports the Insight OS
 * technology, appends server lookup, instance setting and validation entries, plus the tier name
 * and the focal and framework checks, to the inherited entries, and requests one mandatory OS
 * collector. Unlike the MQ tier, it does not override parameter loading.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.entries.apptier.os.EntryOsApptierInstanceNameValidate;
import com.sydalia.insight.setup.components.entries.apptier.os.EntryOsGetServers;
import com.sydalia.insight.setup.components.entries.apptier.os.EntryOsSetInstance;
import com.sydalia.shared.util.exception.PssInternalException;

public class SetupProcessTierOs extends SetupProcessTierLocal
{
	@Override public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductInsight.TECHNOLOGY_OS;
	}

	@Override protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		// No prerequisite processes are declared; null is returned, not an empty collection.
		return null;
	}

	@Override public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		// Inherited entries stay first; the OS entries follow in the order they are added.
		final CollectionEntries collectionEntries = super.getCollectionEntries();
		// Server lookup comes before setting the instance, and instance name validation follows
		// both.
		collectionEntries.addEntry(new EntryOsGetServers(this));
		collectionEntries.addEntry(new EntryOsSetInstance(this));
		collectionEntries.addEntry(new EntryOsApptierInstanceNameValidate(this));
		collectionEntries.addEntry(new EntryTierName(this));
		// The focal checks receive the focal type and, together with the framework entry, the OS
		// technology.
		collectionEntries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductInsight.TYPE_FOCAL));
		collectionEntries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductInsight.TYPE_FOCAL, RegisteredProductInsight.TECHNOLOGY_OS));
		collectionEntries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductInsight.TECHNOLOGY_OS));

		return collectionEntries;
	}

	@Override protected ComponentsInstallations getComponents() throws PssInternalException
	{
		final ComponentsInstallations componentsInstallations = new ComponentsInstallations();

		final FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();

		// One mandatory collector of the OS type is produced for this process and added as the
		// only component.
		final ComponentInstallation insightOs = factoryComponentInstallation.produceMandatoryCollector(
			this, RegisteredProductInsight.TYPE_OS);
		componentsInstallations.addComponentInstallation(insightOs);

		return componentsInstallations;
	}
}
