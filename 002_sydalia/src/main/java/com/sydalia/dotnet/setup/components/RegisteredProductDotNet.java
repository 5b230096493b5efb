/*
 * Registers the .NET product with the setup infrastructure. It exposes the product code, one
 * technology code, two component installation types and a factory for its setup handler. The code
 * objects live in public static final fields, so other classes refer to the same instances, and
 * each getter wraps them in a newly built collection.
 */
package com.sydalia.dotnet.setup.components;

import com.sydalia.dotnet.setup.components.types.ComponentInstallationTypeDotNetCollector;
import com.sydalia.dotnet.setup.components.types.ComponentInstallationTypeDotNetRemoteCollector;
import com.sydalia.dotnet.setup.components.types.InstallationCodeDotNetCollector;
import com.sydalia.dotnet.setup.components.types.InstallationCodeDotNetRemoteCollector;
import com.sydalia.dotnet.setup.components.types.ProductCodeDotNet;
import com.sydalia.dotnet.setup.components.types.TechnologyCodeDotNet;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.PssInternalException;

public class RegisteredProductDotNet extends RegisteredProduct
{
	
	/**
	 * These shared instances are the exact objects other classes return or compare against. For
	 * example, EntryDotNetAppTierSupportMatrix returns TYPE_COLLECTOR from here.
	 */
	public static final ProductCodeDotNet PRODUCT_CODE = new ProductCodeDotNet();
	
	public static final TechnologyCodeDotNet TECHNOLOGY_DOTNET = new TechnologyCodeDotNet();
	
	public static final InstallationCodeDotNetCollector INSTALLATION_COLLECTOR = new InstallationCodeDotNetCollector();
	
	public static final InstallationCodeDotNetRemoteCollector INSTALLATION_REMOTE = new InstallationCodeDotNetRemoteCollector();
	
	public static final ComponentInstallationTypeDotNetCollector TYPE_COLLECTOR = new ComponentInstallationTypeDotNetCollector();
	
	public static final ComponentInstallationTypeDotNetRemoteCollector TYPE_REMOTE = new ComponentInstallationTypeDotNetRemoteCollector();
	

	public ProductCode getProductCode()
	{
		return PRODUCT_CODE;
	}
	
	/**
	 * Returns a new collection on each call that holds TYPE_COLLECTOR followed by TYPE_REMOTE.
	 */
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
	{
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		
		types.addType(TYPE_COLLECTOR);
		types.addType(TYPE_REMOTE);
		
		return types;
	}
	
	/**
	 * Creates a new ProductSetupHandlerDotNet on each call. That class declares no fields of its
	 * own.
	 */
	public ProductSetupHandler getSetupHandler()
	{
		return new ProductSetupHandlerDotNet();
	}
	
	/**
	 * The product reports exactly one technology, TECHNOLOGY_DOTNET.
	 */
	public TechnologiesCodes getTechnologies() throws PssInternalException
	{
		TechnologiesCodes codes = new TechnologiesCodes();
		
		codes.add(TECHNOLOGY_DOTNET);
		
		return codes;
	}
	
}
