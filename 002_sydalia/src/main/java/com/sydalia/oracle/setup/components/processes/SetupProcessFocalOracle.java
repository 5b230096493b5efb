/*
 * Sets up the Oracle focal component. The base focal process handles most of the work, and this
 * class fills in the product-specific pieces. It reports the Oracle product code and appends four
 * Oracle-specific entries to the inherited collection entries. It also declares the single
 * installation that this process needs.
 */
package com.sydalia.oracle.setup.components.processes;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalPwLimitation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.entries.focal.EntryOracleFocalDefaultServer;
import com.sydalia.oracle.setup.components.entries.focal.EntryOracleFocalDependencies;
import com.sydalia.oracle.setup.components.entries.focal.EntryOracleFocalSupportMatrix;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class SetupProcessFocalOracle extends SetupProcessIndepthFocal {
	@Override
	public ProductCode getFocalProductCode() {
		return RegisteredProductOracle.PRODUCT_CODE;
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		// The inherited entries come first and the four Oracle entries are appended after them, so
		// the base focal entries are kept rather than replaced.
		CollectionEntries entries = super.getCollectionEntries();
		entries.addEntry(new EntryOracleFocalDefaultServer(this));
		entries.addEntry(new EntryOracleFocalSupportMatrix(this));
		entries.addEntry(new EntryOracleFocalDependencies(this));
		// The limitation entry is built with the Oracle focal installation type and a fresh Oracle
		// database type, so it works on Oracle focal installs.
		entries.addEntry(new EntryFocalPwLimitation(this, RegisteredProductOracle.TYPE_FOCAL, new DbTypeOracle()));
		return entries;
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException {
		ComponentsInstallations installations = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		// Produces exactly one mandatory, unique focal installation, tagged with the
		// "focal-server-machine-name" string. The returned collection therefore always holds a
		// single installation.
		ComponentInstallation installation = factory.produceMandatoryUnique(this, RegisteredProductOracle.TYPE_FOCAL, "focal-server-machine-name");
		installations.addComponentInstallation(installation);
		return installations;
	}
}
