/*
 * Registers the Oracle product with the setup framework. It publishes shared singleton codes for
 * the product, its two technologies, its installations and its component types. It reports which
 * component types and technologies belong to the product and hands out a new
 * ProductSetupHandlerOracle on each request. It also builds registry paths for an Oracle instance
 * and its product entry from a collector server name and an instance name.
 */
package com.sydalia.oracle.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOa;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleCollector;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleCrossPoint;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleFocal;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOraclePeopleSoft;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleSap;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleSiebel;
import com.sydalia.oracle.setup.components.types.InstallationCodeOa;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleCollector;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleCrossPoint;
import com.sydalia.oracle.setup.components.types.InstallationCodeOraclePeopleSoft;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleSap;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleSiebel;
import com.sydalia.oracle.setup.components.types.ProductCodeOracle;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOa;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class RegisteredProductOracle extends RegisteredProduct
{
	/**
	 * Single shared instances that other classes compare against, such as the handler's
	 * TYPE_SIEBEL and TYPE_FOCAL.
	 */
	public static final ProductCodeOracle    PRODUCT_CODE = new ProductCodeOracle();
	public static final TechnologyCodeOracle TECHNOLOGY_ORACLE = new TechnologyCodeOracle();
	public static final TechnologyCodeOa     TECHNOLOGY_OA = new TechnologyCodeOa();
	
	public static final InstallationCodeOa                INSTALLATION_OA        = new InstallationCodeOa();
	public static final InstallationCodeOracleCollector   INSTALLATION_COLLECTOR = new InstallationCodeOracleCollector();
	public static final InstallationCodeOracleCrossPoint  INSTALLATION_CROSS_POINT = new InstallationCodeOracleCrossPoint();
	public static final InstallationCodeOraclePeopleSoft  INSTALLATION_PEOPLESOFT = new InstallationCodeOraclePeopleSoft();
	public static final InstallationCodeOracleSap         INSTALLATION_SAP = new InstallationCodeOracleSap();
	public static final InstallationCodeOracleSiebel      INSTALLATION_SIEBEL = new InstallationCodeOracleSiebel();
	
	public static final ComponentInstallationTypeOa          TYPE_OA         = new ComponentInstallationTypeOa();
	public static final ComponentInstallationTypeOracleCrossPoint TYPE_CROSS_POINT = new ComponentInstallationTypeOracleCrossPoint();
	public static final ComponentInstallationTypeOracleCollector TYPE_COLLECTOR  = new ComponentInstallationTypeOracleCollector();
	public static final ComponentInstallationTypeOracleFocal TYPE_FOCAL      = new ComponentInstallationTypeOracleFocal();
	public static final ComponentInstallationTypeOracleSap   TYPE_SAP        = new ComponentInstallationTypeOracleSap();
	public static final ComponentInstallationTypeOracleSiebel TYPE_SIEBEL   = new ComponentInstallationTypeOracleSiebel();
	public static final ComponentInstallationTypeOraclePeopleSoft TYPE_PEOPLESOFT = new ComponentInstallationTypeOraclePeopleSoft();
	
	
	@Override
    public ProductCode getProductCode()
    {
		return PRODUCT_CODE;
    }
	
	
	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
	{
		// A new collection is built on each call with seven types, starting with focal and ending
		// with PeopleSoft.
		ComponentInstallationTypes componentsInstallationsTypes = new ComponentInstallationTypes();
		
		componentsInstallationsTypes.addType( TYPE_FOCAL );
		componentsInstallationsTypes.addType( TYPE_COLLECTOR );
		componentsInstallationsTypes.addType( TYPE_CROSS_POINT );
		componentsInstallationsTypes.addType( TYPE_SAP );
		componentsInstallationsTypes.addType( TYPE_OA );
		componentsInstallationsTypes.addType( TYPE_SIEBEL );
		componentsInstallationsTypes.addType( TYPE_PEOPLESOFT );
		
		return componentsInstallationsTypes;
	}
	
	
	@Override
	public ProductSetupHandler getSetupHandler()
	{
		// Each call returns a new handler. The handler keeps no state, so separate instances
		// behave the same.
		return new ProductSetupHandlerOracle();
	}


	/**
	 * Joins the parts with no escaping, so serverName "srv1" and instance "ORCL" give
	 * "/registry/instances/oracle/srv1/ORCL/". A slash inside either name would add path levels.
	 */
	public static String getRegistryInstance( String serverName , String oracleInstanceName )
	{
		return "/registry/instances/" + "oracle/" + serverName + "/" + oracleInstanceName + "/";
	}


	public static String getRegistryInstance( SetupProcess setupProcess ) throws PssInternalException
	{
		// The process must be a SetupProcessTierWithCollector, otherwise the cast throws
		// ClassCastException.
		SetupProcessTierWithCollector setupProcessWithCollector = ( SetupProcessTierWithCollector ) setupProcess;
		return getRegistryInstance( setupProcessWithCollector.getCollectorServerName() , 
				setupProcessWithCollector.getInstanceName() );
	}

	
	private static String getRegistryProduct( String serverName , String entryPointName )
	{
		// With "srv1" and "ORCL" this yields
		// "/registry/products/indepth-oracle/hosts/srv1/oracle/ORCL/".
		return "/registry/products/" + 
			  "indepth-oracle/" + "hosts/" + serverName + "/" + "oracle/" + entryPointName + "/";
	}
	
	
	public static String getRegistryProduct( SetupProcess setupProcess ) throws PssInternalException
	{
		// The process's instance name is passed as the entry point name, so both registry paths
		// end in the same name segment. The process must be a SetupProcessTierWithCollector, or
		// the cast throws.
		SetupProcessTierWithCollector setupProcessWithCollector = ( SetupProcessTierWithCollector ) setupProcess;
		return getRegistryProduct( setupProcessWithCollector.getCollectorServerName() , 
			setupProcessWithCollector.getInstanceName() );
	}
	
	
	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException
	{
		// Adds the OA technology before Oracle, and a new collection is built on each call.
		TechnologiesCodes technologies = new TechnologiesCodes();
		technologies.add( TECHNOLOGY_OA );
		technologies.add( TECHNOLOGY_ORACLE );
		
		return technologies;
	}	
}
