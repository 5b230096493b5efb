/*
 * Registers the Sybase product with the setup framework. It holds one shared instance each of its
 * product code, collector installation code, two technology codes and three component installation
 * types as static constants, along with registry path prefixes for the Sybase and Sybase
 * replication products and instances. The overridden getters hand these constants to the
 * framework. getComponentsInstallationsTypes and getTechnologies build new collections of them on
 * each call, and getSetupHandler returns a new ProductSetupHandlerSybase each time.
 */
package com.sydalia.sybase.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.types.ComponentInstallationTypeSybaseCollector;
import com.sydalia.sybase.setup.components.types.ComponentInstallationTypeSybaseFocal;
import com.sydalia.sybase.setup.components.types.ComponentInstallationTypeSybaseReplicationServer;
import com.sydalia.sybase.setup.components.types.InstallationCodeSybaseCollector;
import com.sydalia.sybase.setup.components.types.ProductCodeSybase;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybase;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybaseReplicationServer;

public class RegisteredProductSybase extends RegisteredProduct {
	/**
	 * These static instances are shared by other classes; for example,
	 * EntryReplicationCollectorServer passes TYPE_REPLICATION_SERVER to its base class and calls
	 * isServerValid on it.
	 */
	public static final ProductCodeSybase PRODUCT_CODE = new ProductCodeSybase();

	public static final InstallationCodeSybaseCollector INSTALLATION_COLLECTOR = new InstallationCodeSybaseCollector();

	public static final TechnologyCodeSybase TECHNOLOGY_SYBASE = new TechnologyCodeSybase();
	public static final TechnologyCodeSybaseReplicationServer TECHNOLOGY_REPLICATION = new TechnologyCodeSybaseReplicationServer();

	public static final ComponentInstallationTypeSybaseFocal TYPE_FOCAL = new ComponentInstallationTypeSybaseFocal();
	public static final ComponentInstallationTypeSybaseCollector TYPE_COLLECTOR = new ComponentInstallationTypeSybaseCollector();
	public static final ComponentInstallationTypeSybaseReplicationServer TYPE_REPLICATION_SERVER = new ComponentInstallationTypeSybaseReplicationServer();
	
	public static final String REGISTRY_PRODUCTS_SY = "/registry/products/indepth-sybase/";
	/**
	 * The hosts path is built by appending to the product prefix, so the prefix must keep its
	 * trailing slash; this one resolves to /registry/products/indepth-sybase/hosts/.
	 */
	public static final String REGISTRY_PRODUCTS_SY_HOSTS = REGISTRY_PRODUCTS_SY+"hosts/";
	public static final String REGISTRY_SY_INSTANCES = "/registry/instances/sybase/";
	
	public static final String REGISTRY_PRODUCTS_RS = "/registry/products/indepth-sybase-replication/";
	/**
	 * Same pattern for the replication product, resolving to
	 * /registry/products/indepth-sybase-replication/hosts/.
	 */
	public static final String REGISTRY_PRODUCTS_RS_HOSTS = REGISTRY_PRODUCTS_RS+"hosts/";
	public static final String REGISTRY_RS_INSTANCES = "/registry/instances/sybase-replication/";
	
	@Override
	public ProductCode getProductCode() {
		return PRODUCT_CODE;
	}
	
	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes()
			throws PssInternalException {
		// Types are added in the order focal, collector, replication server, into a new collection
		// on each call.
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		types.addType(TYPE_FOCAL);
		types.addType(TYPE_COLLECTOR);
		types.addType(TYPE_REPLICATION_SERVER);
		return types;
	}

	@Override
	public ProductSetupHandler getSetupHandler() {
		// A new handler is made on every call; the handler keeps no fields, so separate instances
		// behave the same.
		return new ProductSetupHandlerSybase();
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException {
		// Both technologies are listed, plain Sybase first and the replication server second.
		TechnologiesCodes technologies = new TechnologiesCodes();
		technologies.add(TECHNOLOGY_SYBASE);
		technologies.add(TECHNOLOGY_REPLICATION);
		return technologies;
	}
}
