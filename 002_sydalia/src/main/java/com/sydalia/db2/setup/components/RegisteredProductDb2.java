/*
 * Registers DB2 as a product with the setup framework. It exposes shared singleton codes and
 * component installation types, returns a new DB2 setup handler on each request, and declares DB2
 * as its only technology. Two static helpers build registry paths for a tier setup process from
 * its collector server name and instance name. Both cast the process to SetupProcessTierDb2, so
 * any other process type throws ClassCastException.
 */
package com.sydalia.db2.setup.components;

import com.sydalia.db2.setup.components.processes.SetupProcessTierDb2;
import com.sydalia.db2.setup.components.types.ComponentInstallationTypeDb2Collector;
import com.sydalia.db2.setup.components.types.ComponentInstallationTypeDb2Focal;
import com.sydalia.db2.setup.components.types.ComponentInstallationTypeDb2SapInterPoint;
import com.sydalia.db2.setup.components.types.ComponentInstallationTypeDb2SymmetricCollector;
import com.sydalia.db2.setup.components.types.ComponentInstallationTypeDb2SymmetricMapping;
import com.sydalia.db2.setup.components.types.InstallationCodeDb2Collector;
import com.sydalia.db2.setup.components.types.InstallationCodeDb2SapInterPoint;
import com.sydalia.db2.setup.components.types.InstallationCodeDb2SymmetricCollector;
import com.sydalia.db2.setup.components.types.InstallationCodeDb2SymmetricMapping;
import com.sydalia.db2.setup.components.types.ProductCodeDb2;
import com.sydalia.db2.setup.components.types.TechnologyCodeDb2;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.PssInternalException;

public class RegisteredProductDb2 extends RegisteredProduct {

	/**
	 * Created once when the class loads; every caller that reads these constants gets the same
	 * objects, such as the add-on entries in this package that return TYPE_SAP_INTER_POINT and
	 * TYPE_SYMMETRIC_MAPPING.
	 */
	public static final ProductCodeDb2 PRODUCT_CODE = new ProductCodeDb2();
	public static final TechnologyCodeDb2 TECHNOLOGY_DB2 = new TechnologyCodeDb2();
	
	/*These are the installation codes*/
	public static final InstallationCodeDb2Collector INSTALLATION_COLLECTOR = new InstallationCodeDb2Collector();
	public static final InstallationCodeDb2SapInterPoint INSTALLATION_SAP_INTER_POINT = new InstallationCodeDb2SapInterPoint();
	public static final InstallationCodeDb2SymmetricMapping INSTALLATION_SYMMETRIC_MAPPING = new InstallationCodeDb2SymmetricMapping(); 
	public static final InstallationCodeDb2SymmetricCollector INSTALLATION_SYMMETRIC_COLLECTOR = new InstallationCodeDb2SymmetricCollector(); 

	
	/*This is the different types of installations*/
	public static final ComponentInstallationTypeDb2Focal TYPE_FOCAL = new ComponentInstallationTypeDb2Focal();
	public static final ComponentInstallationTypeDb2Collector TYPE_COLLECTOR = new ComponentInstallationTypeDb2Collector();
	public static final ComponentInstallationTypeDb2SapInterPoint TYPE_SAP_INTER_POINT = new ComponentInstallationTypeDb2SapInterPoint();	
	public static final ComponentInstallationTypeDb2SymmetricCollector TYPE_SYMMETRIC_COLLECTOR = new ComponentInstallationTypeDb2SymmetricCollector();	
	public static final ComponentInstallationTypeDb2SymmetricMapping TYPE_SYMMETRIC_MAPPING = new ComponentInstallationTypeDb2SymmetricMapping();
	
	/* Installed Instance registry folder name */
	public static final String DB2_INSTANCE_FOLDER = "db2";

	/* Installed Product registry folder name */
	public static final String DB2_PRODUCT_FOLDER = "indepth-db2";
	
	/* Default files folder */
	public static final String DB2_DEFAULTS_FOLDER = "db2";
	
	public ProductCode getProductCode() {

		return PRODUCT_CODE;
	}
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException {

        ComponentInstallationTypes types = new ComponentInstallationTypes();

		// A new collection is built on each call, holding all five DB2 types, with focal added
		// first and symmetric mapping last.
		types.addType(TYPE_FOCAL);
		types.addType(TYPE_COLLECTOR);
		types.addType(TYPE_SAP_INTER_POINT);
		types.addType(TYPE_SYMMETRIC_COLLECTOR);
		types.addType(TYPE_SYMMETRIC_MAPPING);
		return types;
	}

	@Override
	public ProductSetupHandler getSetupHandler() {
		// Each call creates a separate handler object.
		return new ProductSetupHandlerDb2();
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException {
		// DB2 is the only technology added.
		TechnologiesCodes codes = new TechnologiesCodes();
		codes.add(TECHNOLOGY_DB2);
		return codes;
	}


	public static String getInstanceRegistryPath(SetupProcess process) throws PssInternalException {

		// Throws ClassCastException unless the process is the DB2 tier process; the same cast is
		// made in getProductRegistryPath.
		SetupProcessTierDb2 processAppTier = (SetupProcessTierDb2)process;

		String server = processAppTier.getCollectorServerName();
		String instance = processAppTier.getInstanceName();

		// For collector server srv1 and instance inst1 this yields
		// /registry/instances/db2/srv1/inst1; a null name is appended as the text null.
		String path	= new StringBuffer()
							.append("/registry/instances")
							.append("/").append(DB2_INSTANCE_FOLDER)
							.append("/").append(server)
							.append("/").append(instance).toString();
		return path;
	}
	
	public static String getProductRegistryPath(SetupProcess process) throws PssInternalException {

		SetupProcessTierDb2 processAppTier = (SetupProcessTierDb2)process;

		String server = processAppTier.getCollectorServerName();
		String instance = processAppTier.getInstanceName();

		// For srv1 and inst1 this yields /registry/products/indepth-db2/hosts/srv1/inst1. It
		// differs from the instance path in the root, the folder and the extra hosts segment.
		String path	= new StringBuffer()
							.append("/registry/products")
							.append("/").append(DB2_PRODUCT_FOLDER)
							.append("/").append("hosts")
							.append("/").append(server)
							.append("/").append(instance).toString();
		return path;
	}

	
}
