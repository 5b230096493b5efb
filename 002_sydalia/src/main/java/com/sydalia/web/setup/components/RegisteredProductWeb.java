/*
 * Registers the web product with the setup framework. It holds shared constants for the product
 * code, the technology, four installation codes and five component installation types, and returns
 * them through the RegisteredProduct hooks. getComponentsInstallationsTypes lists the five types,
 * getTechnologies lists the one web technology, and getSetupHandler returns a
 * ProductSetupHandlerWeb, which chooses packages and reports setup processes.
 */
package com.sydalia.web.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.types.ComponentInstallationTypeWebDynamicInstrumentation;
import com.sydalia.web.setup.components.types.ComponentInstallationTypeWebFilter;
import com.sydalia.web.setup.components.types.ComponentInstallationTypeWebFocal;
import com.sydalia.web.setup.components.types.ComponentInstallationTypeWebNewCollector;
import com.sydalia.web.setup.components.types.ComponentInstallationTypeWebRemoteCollector;
import com.sydalia.web.setup.components.types.InstallationCodeWebDynamicInstrumentation;
import com.sydalia.web.setup.components.types.InstallationCodeWebFilters;
import com.sydalia.web.setup.components.types.InstallationCodeWebNewCollector;
import com.sydalia.web.setup.components.types.InstallationCodeWebRemoteCollector;
import com.sydalia.web.setup.components.types.ProductCodeWeb;
import com.sydalia.web.setup.components.types.TechnologyCodeWeb;

public class RegisteredProductWeb extends RegisteredProduct
{
	
	/**
	 * These static constants are created once, when the class is initialized. The getters below
	 * return these same objects, so other code can compare against these exact instances.
	 */
	public static final ProductCodeWeb PRODUCT_CODE = new ProductCodeWeb();
	public static final TechnologyCodeWeb TECHNOLOGY_WEB = new TechnologyCodeWeb();
	/**
	 * Installation codes and component types come in matching pairs for dynamic instrumentation,
	 * filters, new collector and remote. The types add a focal entry that has no matching
	 * installation code here.
	 */
	public static final InstallationCodeWebDynamicInstrumentation INSTALLATION_DYNAMIC_INSTRUMENTATION = new InstallationCodeWebDynamicInstrumentation();
	public static final InstallationCodeWebFilters INSTALLATION_FILTERS = new InstallationCodeWebFilters();
	public static final InstallationCodeWebNewCollector INSTALLATION_NEW_COLLECTOR = new InstallationCodeWebNewCollector();
	public static final InstallationCodeWebRemoteCollector INSTALLATION_REMOTE = new InstallationCodeWebRemoteCollector();
	public static final ComponentInstallationTypeWebFocal TYPE_FOCAL = new ComponentInstallationTypeWebFocal();
	public static final ComponentInstallationTypeWebDynamicInstrumentation TYPE_DYNAMIC_INSTRUMENTATION = new ComponentInstallationTypeWebDynamicInstrumentation();
	public static final ComponentInstallationTypeWebFilter TYPE_FILTERS = new ComponentInstallationTypeWebFilter();
	public static final ComponentInstallationTypeWebNewCollector TYPE_NEW_COLLECTOR = new ComponentInstallationTypeWebNewCollector();
	public static final ComponentInstallationTypeWebRemoteCollector TYPE_REMOTE = new ComponentInstallationTypeWebRemoteCollector();
	
	public RegisteredProductWeb()
	{
		super();
	}

	@Override
	public ProductCode getProductCode()
	{
		// Returns the shared constant, whereas RegisteredProductUi returns a new product code
		// instance on each call.
		return PRODUCT_CODE;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException 
	{
		// Fills a new collection on each call with the five type constants. The order is focal,
		// dynamic instrumentation, new collector, filters, remote, so filters comes after new
		// collector, unlike in the field order.
		ComponentInstallationTypes componentInstallationTypes = new ComponentInstallationTypes();
 
		componentInstallationTypes.addType(TYPE_FOCAL);
		componentInstallationTypes.addType(TYPE_DYNAMIC_INSTRUMENTATION);
		componentInstallationTypes.addType(TYPE_NEW_COLLECTOR);
		componentInstallationTypes.addType(TYPE_FILTERS);
		componentInstallationTypes.addType(TYPE_REMOTE);
		
		return componentInstallationTypes;
	}

	@Override
	public ProductSetupHandler getSetupHandler() 
	{
		// Returns a new handler on each call. ProductSetupHandlerWeb declares no fields of its
		// own.
		return new ProductSetupHandlerWeb();
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException 
	{
		// Builds a new collection on each call that holds the one TECHNOLOGY_WEB constant.
		TechnologiesCodes technologiesCodes = new TechnologiesCodes();
		technologiesCodes.add(TECHNOLOGY_WEB);
		return technologiesCodes;
	}
}
