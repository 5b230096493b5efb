package com.sydalia.sap.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.sap.setup.components.types.ComponentInstallationTypeSapCollector;
import com.sydalia.sap.setup.components.types.ComponentInstallationTypeSapFocal;
import com.sydalia.sap.setup.components.types.InstallationCodeSapCollector;
import com.sydalia.sap.setup.components.types.ProductCodeSap;
import com.sydalia.sap.setup.components.types.TechnologyCodeSap;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

/**
* The Class RegisteredProductSap.
*
*/
public class RegisteredProductSap extends RegisteredProduct {
	
	public static final ProductCodeSap PRODUCT_CODE = new ProductCodeSap();
	public static final TechnologyCodeSap TECHNOLOGY_SAP = new TechnologyCodeSap();
	public static final InstallationCodeSapCollector INSTALLATION_COLLECTOR = new InstallationCodeSapCollector();
	public static final ComponentInstallationTypeSapFocal TYPE_FOCAL = new ComponentInstallationTypeSapFocal();
	public static final ComponentInstallationTypeSapCollector TYPE_COLLECTOR = new ComponentInstallationTypeSapCollector();
	
	/**
	 * Null means the registry has not been read yet. Once set, the value is kept for the life of
	 * the process, so later registry changes are not seen.
	 */
	private static Boolean m_perInstance = null;

	/**
	 * Gets the product code.
	 *
	 * @return the product code
	 */
	public ProductCode getProductCode() {
		return PRODUCT_CODE;
	}

	/**
	 * Gets the components installations (Agent entity) of the product.
	 *
	 * @return the components installations
	 * @throws PssInternalException the pSS internal exception
	 */
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException {
		ComponentInstallationTypes result = new ComponentInstallationTypes();
		result.addType(TYPE_FOCAL);
		result.addType(TYPE_COLLECTOR);
		return result;
	}
	
	/**
	 * Gets the technologies managed by the product.
	 *
	 * @return the technologies managed
	 * @throws PssInternalException the pSS internal exception
	 */
	public TechnologiesCodes getTechnologies() throws PssInternalException {
		TechnologiesCodes result = new TechnologiesCodes();
		result.add(TECHNOLOGY_SAP);
		return result;
	}
	
	/**
	 * Gets the handler for setup processes (installation/upgrades/removals/retirement/etc).
	 * 
	 * @return the setup handler
	 */
	public ProductSetupHandler getSetupHandler() {
		return new ProductSetupHandlerSap();
	}

	/**
	 * Check by registry if is agent per sap instance.
	 *
	 * @return true, if is agent per instance
	 * @throws PssInternalException 
	 */
	public static boolean isAgentPerInstance() throws PssInternalException {
		// The check-then-set is unsynchronized, so concurrent first calls may each read the
		// registry. They get the same value unless the registry changes in between.
		if (m_perInstance == null) {
			// The value defaults to false when the registry key is absent.
			m_perInstance = QuickRegistry.getValueBooleanWithDefault("/registry/products/infrastructure/agents/settings/sap-per-agent", false);
		}
		return m_perInstance;
	}
	
}
