/*
 * Registers the SQL Server product with the setup framework. It holds shared singleton codes for
 * the product, technology, installations and component installation types, along with registry
 * path roots. It also provides the methods the framework queries for the product code,
 * installation types, setup handler and technologies.
 */
package com.sydalia.sqlserver.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerCollector;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerFocal;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerPeopleSoft;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerSap;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerSiebel;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerWindows;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerCollector;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerPeopleSoft;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerSap;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerSiebel;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerWindows;
import com.sydalia.sqlserver.setup.components.types.ProductCodeSqlServer;
import com.sydalia.sqlserver.setup.components.types.TechnologyCodeSqlServer;

public class RegisteredProductSqlServer extends RegisteredProduct
{
	// Codes - Start --------------------------------------------------

	public final static ProductCodeSqlServer 					PRODUCT_CODE = new ProductCodeSqlServer();
	public final static TechnologyCodeSqlServer 				TECHNOLOGY_SQL = new TechnologyCodeSqlServer();
	
	/**
	 * Installation codes for the collector and for each application environment the product
	 * serves.
	 */
	public final static InstallationCodeSqlServerCollector 		INSTALLATION_COLLECTOR = new InstallationCodeSqlServerCollector();
	public final static InstallationCodeSqlServerPeopleSoft 	INSTALLATION_PEOPLESOFT = new InstallationCodeSqlServerPeopleSoft();
	public final static InstallationCodeSqlServerSap 			INSTALLATION_SAP = new InstallationCodeSqlServerSap();
	public final static InstallationCodeSqlServerSiebel 		INSTALLATION_SIEBEL = new InstallationCodeSqlServerSiebel();
	public final static InstallationCodeSqlServerWindows 		INSTALLATION_WINDOWS = new InstallationCodeSqlServerWindows();
	
	/**
	 * Six component installation types; getComponentsInstallationsTypes adds all of them.
	 */
	public final static ComponentInstallationTypeSqlServerCollector 		TYPE_COLLECTOR = new ComponentInstallationTypeSqlServerCollector();
	public final static ComponentInstallationTypeSqlServerFocal 			TYPE_FOCAL = new ComponentInstallationTypeSqlServerFocal();
	public final static ComponentInstallationTypeSqlServerPeopleSoft 		TYPE_PEOPLESOFT = new ComponentInstallationTypeSqlServerPeopleSoft();
	public final static ComponentInstallationTypeSqlServerSap 				TYPE_SAP = new ComponentInstallationTypeSqlServerSap();
	public final static ComponentInstallationTypeSqlServerWindows 			TYPE_WINDOWS = new ComponentInstallationTypeSqlServerWindows();
	public final static ComponentInstallationTypeSqlServerSiebel 			TYPE_SIEBEL = new ComponentInstallationTypeSqlServerSiebel();

	/**
	 * Registry roots ending in a slash so names can be appended directly; REGISTRY_PRODUCTS_HOSTS
	 * evaluates to "/registry/products/indepth-sql-server/hosts/".
	 */
	public final static String REGISTRY_PRODUCTS = "/registry/products/indepth-sql-server/";
	public final static String REGISTRY_PRODUCTS_HOSTS = REGISTRY_PRODUCTS + "hosts/";
	/**
	 * Root for SQL Server instances, parallel to the "/registry/instances/siebel/" root used by
	 * InstallerInstanceSiebel.
	 */
	public final static String REGISTRY_INSTANCES = "/registry/instances/sql-server/";
	
	
	
	@Override
	public ProductCode getProductCode() {
		return PRODUCT_CODE;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException {

		// A new collection is built on each call, with focal added first and PeopleSoft last.
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		types.addType(TYPE_FOCAL);
		types.addType(TYPE_COLLECTOR);
		types.addType(TYPE_WINDOWS);
		types.addType(TYPE_SAP);
		types.addType(TYPE_SIEBEL);
		types.addType(TYPE_PEOPLESOFT);
		
		return types;
	}

	@Override
	public ProductSetupHandler getSetupHandler()
	{
		// A new handler is returned each time; ProductSetupHandlerSqlServer declares no fields, so
		// separate instances hold no state of their own.
		return new ProductSetupHandlerSqlServer();
	}


	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException {
		
		// The product reports exactly one technology, the SQL Server code.
		TechnologiesCodes technologiesCodes = new TechnologiesCodes();
		technologiesCodes.add(TECHNOLOGY_SQL);
		
		return technologiesCodes;
	}


}
