/*
 * Registers the storage product with the setup framework. Shared static constants hold its product
 * code, its installation codes, its collector and mapping component types and its two
 * technologies. The getters build new collections from those constants on each call and return a
 * new ProductSetupHandlerStorage. Because the constants are static, every instance and caller sees
 * the same code objects.
 */
package com.sydalia.storage.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.types.ComponentInstallationTypeStorageCollector;
import com.sydalia.storage.setup.components.types.ComponentInstallationTypeStorageMapping;
import com.sydalia.storage.setup.components.types.InstallationCodeStorageCollector;
import com.sydalia.storage.setup.components.types.InstallationCodeStorageMapping;
import com.sydalia.storage.setup.components.types.ProductCodeStorage;
import com.sydalia.storage.setup.components.types.TechnologyCodeStorage;
import com.sydalia.storage.setup.components.types.TechnologyCodeStorageMapping;

public class RegisteredProductStorage extends RegisteredProduct
{
    /**
     * Define the product code of this registered product.
     */
    public static final ProductCodeStorage PRODUCT_CODE = new ProductCodeStorage();

    /**
     * Installation codes for the collector and mapping sides of storage, paired with the component
     * types below.
     */
    public static final InstallationCodeStorageCollector INSTALLATION_COLLECTOR = new InstallationCodeStorageCollector();
    public static final InstallationCodeStorageMapping INSTALLATION_MAPPING =  new InstallationCodeStorageMapping();

    /**
     * Component installation types offered by this product. getComponentsInstallationsTypes adds
     * them collector first, then mapping.
     */
    public static final ComponentInstallationTypeStorageMapping TYPE_MAPPING = new ComponentInstallationTypeStorageMapping();
    public static final ComponentInstallationTypeStorageCollector TYPE_COLLECTOR = new ComponentInstallationTypeStorageCollector();
    
    /**
     * The plain storage technology and the storage mapping technology, both listed by
     * getTechnologies.
     */
    public static final TechnologyCodeStorage TECHNOLOGY_STORAGE = new TechnologyCodeStorage();
    public static final TechnologyCodeStorageMapping TECHNOLOGY_STORAGE_MAPPING = new TechnologyCodeStorageMapping();

    /**
     * Return the code of the product.
     *
     * @return the code of the product.
     */
    @Override
    public ProductCode getProductCode()
    {
        return PRODUCT_CODE;
    }

    /**
     * Return all the components supported by this product.
     *
     * @return all the components supported by this product.
     */
    @Override
    public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
    {
        // A new collection is built on each call, so callers can change it without touching the
        // shared constants.
        final ComponentInstallationTypes types = new ComponentInstallationTypes();

        types.addType(TYPE_COLLECTOR);
        types.addType(TYPE_MAPPING);

        return types;
    }
    
    @Override
    public ProductSetupHandler getSetupHandler()
    {
        // A new handler is created on each call; the handler class shown has no fields, so
        // separate instances carry no state.
        return new ProductSetupHandlerStorage();
    }

	/**
	 * @return all the technologies of this product.
	 */
	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException
	{
		// Lists both technologies in a new collection on each call, in the order storage, then
		// mapping.
		final TechnologiesCodes technologies = new TechnologiesCodes();

		technologies.add(TECHNOLOGY_STORAGE);
		technologies.add(TECHNOLOGY_STORAGE_MAPPING);
		
		return technologies;
	}
}
