/*
 * Defines the focal setup process for the SAP product. It adds five SAP-specific collection
 * entries to the inherited ones. It declares two mandatory unique components, the focal and the
 * collector, and resolves both from the same focal-server-machine-name parameter, which places the
 * collector with the focal. SetupProcessTierSap creates this process as its only required process.
 */
package com.sydalia.sap.setup.components.processes;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.entries.focal.EntrySapCollectorSupportMatrix;
import com.sydalia.sap.setup.components.entries.focal.EntrySapFocalDefaultServer;
import com.sydalia.sap.setup.components.entries.focal.EntrySapFocalDependencies;
import com.sydalia.sap.setup.components.entries.focal.EntrySapFocalSupportMatrix;
import com.sydalia.sap.setup.components.entries.focal.EntrySapForceAdvancedForFocal;
import com.sydalia.shared.util.exception.PssInternalException;

public class SetupProcessFocalSap
	extends SetupProcessIndepthFocal
{
	@Override
	public ProductCode getFocalProductCode()
	{
		// The inherited focal logic receives the SAP product code from here.
		return RegisteredProductSap.PRODUCT_CODE;
	}

	@Override
	public CollectionEntries getCollectionEntries()
		throws PssInternalException
	{
		// The inherited entries come first, and the five SAP entries are appended after them in
		// the order they are added here.
		CollectionEntries collectionEntries = super.getCollectionEntries();
		collectionEntries.addEntry(new EntrySapFocalDefaultServer(this));
		collectionEntries.addEntry(new EntrySapFocalSupportMatrix(this));
		collectionEntries.addEntry(new EntrySapCollectorSupportMatrix(this));
		collectionEntries.addEntry(new EntrySapFocalDependencies(this));
		collectionEntries.addEntry(new EntrySapForceAdvancedForFocal(this));
		return collectionEntries;
	}

	@Override
	protected ComponentsInstallations getComponents()
		throws PssInternalException
	{
		ComponentsInstallations componentsInstallations = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();

		// produceMandatoryUnique takes the component type and the name of the parameter that
		// supplies its server.
		ComponentInstallation focal =
			factory.produceMandatoryUnique(this, RegisteredProductSap.TYPE_FOCAL, "focal-server-machine-name");
		componentsInstallations.addComponentInstallation(focal);

		// The collector reads the same focal-server-machine-name parameter as the focal, so both
		// components resolve to one machine.
		ComponentInstallation collector =
			factory.produceMandatoryUnique(this, RegisteredProductSap.TYPE_COLLECTOR, "focal-server-machine-name");
		componentsInstallations.addComponentInstallation(collector);

		return componentsInstallations;
	}
}
