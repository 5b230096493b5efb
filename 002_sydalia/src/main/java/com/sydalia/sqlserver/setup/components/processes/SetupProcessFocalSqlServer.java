/*
 * Defines the setup process for the focal side of the SQL Server product. It reports the product
 * code and appends focal-specific entries to the inherited collection entries. It also declares a
 * single mandatory, unique focal component. SetupProcessTierSqlServer creates an instance of this
 * class in getRequiredProcesses.
 */
package com.sydalia.sqlserver.setup.components.processes;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalPwLimitation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerFocalDefaultServer;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerFocalDependencies;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerFocalSupportMatrix;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerForceAdvancedForFocal;

public class SetupProcessFocalSqlServer extends SetupProcessIndepthFocal
{
	public ProductCode getFocalProductCode()
	{
		return RegisteredProductSqlServer.PRODUCT_CODE;
	}
	
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		// The base class entries come first, so the generic focal steps stay in place; the SQL
		// Server entries are appended after them, each bound to this process.
		CollectionEntries collectionEntries = super.getCollectionEntries();

		collectionEntries.addEntry(new EntrySqlServerFocalDefaultServer(this));
		collectionEntries.addEntry(new EntrySqlServerFocalSupportMatrix(this));
		collectionEntries.addEntry(new EntrySqlServerFocalDependencies(this));	
		collectionEntries.addEntry(new EntrySqlServerForceAdvancedForFocal(this));
		// This limitation check is built for the focal type and the SQL Server database type; the
		// tier process adds the same check for its collector type.
		collectionEntries.addEntry(new EntryFocalPwLimitation(this,RegisteredProductSqlServer.TYPE_FOCAL, new DbTypeSqlServer()));
	
		return collectionEntries;
	}

	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		ComponentsInstallations components = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();

		// Only one component is declared: mandatory and unique for the focal type, and tied to the
		// focal-server-machine-name value.
		ComponentInstallation focal = factory.produceMandatoryUnique(this, RegisteredProductSqlServer.TYPE_FOCAL, "focal-server-machine-name");

		components.addComponentInstallation(focal);

		return components;
	}
}
