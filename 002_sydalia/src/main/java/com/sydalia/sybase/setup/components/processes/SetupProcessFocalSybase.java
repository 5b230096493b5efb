/*
 * Defines the setup process for the Sybase focal server. It reports the Sybase product code to the
 * inherited focal process. It adds Sybase-specific entries to the inherited entry collection, plus
 * a limitation entry that pairs the focal type with a SQL Server database type. It declares one
 * component: a mandatory unique focal installation named by the "focal-server-machine-name"
 * parameter.
 */
package com.sydalia.sybase.setup.components.processes;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalPwLimitation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.entries.focal.EntrySybaseFocalDefaultServer;
import com.sydalia.sybase.setup.components.entries.focal.EntrySybaseFocalDependencies;
import com.sydalia.sybase.setup.components.entries.focal.EntrySybaseFocalDrivers;
import com.sydalia.sybase.setup.components.entries.focal.EntrySybaseFocalSupportMatrix;
import com.sydalia.sybase.setup.components.entries.focal.EntrySybaseForceAdvancedForFocal;

public class SetupProcessFocalSybase extends SetupProcessIndepthFocal {

	@Override
	public ProductCode getFocalProductCode() {
		return RegisteredProductSybase.PRODUCT_CODE;
	}
	
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		// The parent's entries come first and the Sybase entries are appended after them in the
		// order written, so moving these calls changes the collection's order.
		CollectionEntries collectionEntries = super.getCollectionEntries();
		collectionEntries.addEntry(new EntrySybaseFocalDefaultServer(this));
		collectionEntries.addEntry(new EntrySybaseForceAdvancedForFocal(this));
		collectionEntries.addEntry(new EntrySybaseFocalDependencies(this));
		collectionEntries.addEntry(new EntrySybaseFocalSupportMatrix(this));
		collectionEntries.addEntry(new EntrySybaseFocalDrivers(this));
		
		// Unlike the other entries, this limitation is built from shared infrastructure,
		// parameterised with the Sybase focal type and a SQL Server database type.
		EntryFocalPwLimitation entryServerLimitation = new EntryFocalPwLimitation(this,RegisteredProductSybase.TYPE_FOCAL,new DbTypeSqlServer());
		collectionEntries.addEntry(entryServerLimitation);
		return collectionEntries;
	}
	
	@Override
	protected ComponentsInstallations getComponents()
			throws PssInternalException {
		ComponentsInstallations installations = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		// Only one component is produced here, so the returned installations hold exactly this
		// focal server entry.
		ComponentInstallation focalServer = factory.produceMandatoryUnique(this,RegisteredProductSybase.TYPE_FOCAL, "focal-server-machine-name");
		
		installations.addComponentInstallation(focalServer);
		return installations;
	}
	
	
}
