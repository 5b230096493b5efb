/*
 * Defines the setup process for a locally monitored MQ application tier. It names three MQ
 * parameter keys, appends MQ-specific questions and checks to the inherited collection entries,
 * reloads the instance's stored registry values when parameters are loaded, and asks for one
 * mandatory MQ collector component. The technology it reports is the Insight MQ technology, which
 * the focal and framework checks also receive.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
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
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqApptierInstanceNameValidate;
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqHomeDirectory;
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqInstanceName;
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqLibrary;
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqQueueManagerName;
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqServer;
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqVerifyInstance;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInstanceMq;
import com.sydalia.shared.util.exception.PssInternalException;

public class SetupProcessTierMq extends SetupProcessTierLocal
{
	public static final String PARAMETER_MQ_QUEUE_MANAGER_NAME = "mq-queue-manager-name";
	public static final String PARAMETER_MQ_HOME_DIRECTORY = "mq-home-directory";
	public static final String PARAMETER_MQ_LIBRARY = "mq-library";
		
	@Override public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductInsight.TECHNOLOGY_MQ;
	}
	
	@Override protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		// No prerequisite processes are declared; null is returned rather than an empty
		// collection.
		return null;
	}

	@Override public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		// Starts from the inherited entries and appends the MQ ones in sequence, so the base
		// entries always come first.
		CollectionEntries collectionEntries = super.getCollectionEntries();
		
		// Server, queue manager and instance verification come before home directory and library,
		// followed by instance naming and its validation.
		collectionEntries.addEntry(new EntryMqServer(this));
		collectionEntries.addEntry(new EntryMqQueueManagerName(this));
		collectionEntries.addEntry(new EntryMqVerifyInstance(this));
		collectionEntries.addEntry(new EntryMqHomeDirectory(this));
		collectionEntries.addEntry(new EntryMqLibrary(this));
		collectionEntries.addEntry(new EntryMqInstanceName(this));
		collectionEntries.addEntry(new EntryMqApptierInstanceNameValidate(this));
		// Tier name comes next, then the focal and framework entries, which receive the focal type
		// and the MQ technology.
		collectionEntries.addEntry(new EntryTierName(this));
		collectionEntries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductInsight.TYPE_FOCAL));
		collectionEntries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductInsight.TYPE_FOCAL, RegisteredProductInsight.TECHNOLOGY_MQ));
		collectionEntries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductInsight.TECHNOLOGY_MQ));
		
		return collectionEntries;
	}
	
	@Override protected void loadSelfParameters(final LoadPasswords loadPasswords, final boolean blockByServerVersion) throws PssInternalException
	{
		// The inherited load runs first, then a freshly created MQ instance installer reads the
		// registry for this process.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		
		InstallerInstanceMq installerInstanceMq = new InstallerInstanceMq(this);
		installerInstanceMq.registryLoad();
	}
	
	@Override protected ComponentsInstallations getComponents() throws PssInternalException
	{
		ComponentsInstallations componentsInstallations = new ComponentsInstallations();
		
		FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();
		
		// Exactly one mandatory collector of the MQ type is produced for this process and added as
		// the only component.
		ComponentInstallation insightMq = factoryComponentInstallation.produceMandatoryCollector(this, RegisteredProductInsight.TYPE_MQ);
		componentsInstallations.addComponentInstallation(insightMq);
		
		return componentsInstallations;
	}
}
