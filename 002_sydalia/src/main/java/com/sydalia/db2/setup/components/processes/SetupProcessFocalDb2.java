/*
 * Sets up the DB2 focal product. It reports the DB2 product code and declares one component
 * installation, which the factory builds from the focal type and the "focal-server-machine-name"
 * parameter. It also extends the inherited collection entries with DB2 focal entries for the
 * default server, the dependencies and the support matrix, plus a PW limitation entry bound to the
 * focal type.
 */
package com.sydalia.db2.setup.components.processes;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.entries.focal.EntryDb2FocalDefaultServer;
import com.sydalia.db2.setup.components.entries.focal.EntryDb2FocalDependencies;
import com.sydalia.db2.setup.components.entries.focal.EntryDb2FocalSupportMatrix;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalPwLimitation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class SetupProcessFocalDb2 extends SetupProcessIndepthFocal {

	@Override
	public ProductCode getFocalProductCode() {
		return RegisteredProductDb2.PRODUCT_CODE;
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException {
		// A fresh container holds just the one mandatory focal component, so this process never
		// declares optional add-ons the way the tier process does.
		ComponentsInstallations componentsInstallations = new ComponentsInstallations();
		FactoryComponentInstallation componentsFactory = new FactoryComponentInstallation();
		ComponentInstallation componentInstallation = componentsFactory.produceMandatoryUnique(this,
				RegisteredProductDb2.TYPE_FOCAL, "focal-server-machine-name");
		componentsInstallations.addComponentInstallation(componentInstallation);
		return componentsInstallations;
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		// The base class supplies the collection first, and the DB2 focal entries are added to it
		// afterwards.
		CollectionEntries collectionEntries = super.getCollectionEntries();
		collectionEntries.addEntry(new EntryDb2FocalDefaultServer(this));
		collectionEntries.addEntry(new EntryDb2FocalDependencies(this));
		collectionEntries.addEntry(new EntryDb2FocalSupportMatrix(this));
		
		// The limitation entry here is keyed to TYPE_FOCAL. The tier process adds the same entry
		// class keyed to TYPE_COLLECTOR.
		collectionEntries.addEntry(new EntryFocalPwLimitation(this, RegisteredProductDb2.TYPE_FOCAL, new DbTypeOracle()));
		return collectionEntries;
	}

}
