package com.sydalia.infra.setup.core.product;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.autodiscovery.setup.components.RegisteredProductAutoDiscovery;
import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.InstallationCodeSdk;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.storage.setup.components.RegisteredProductStorage;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;
import com.sydalia.ui.setup.components.RegisteredProductUi;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Holds a list of Registered Products.
 * 
 */
public class RegisteredProducts {
    
    /**
     * Cached singleton; volatile makes a fully built instance visible to other threads.
     */
    private static volatile RegisteredProducts m_instance = null; 
    
    // Holds the registered products
    private HashMap<String, RegisteredProduct> m_products = new HashMap<>();
    private ComponentInstallationTypes m_types = new ComponentInstallationTypes();
    private ProductsSetupHandlers m_setupHandlers = new ProductsSetupHandlers();
    private TechnologiesCodes m_technologies = new TechnologiesCodes();
    
    
    /**
     * Double creation across threads is possible, since there is no lock; whichever instance is
     * stored last replaces the cache.
     */
    public static RegisteredProducts getInstance() throws PssInternalException {
    	RegisteredProducts r = m_instance ;
    	
    	if (r == null) {
    		// Construction runs as the main thread, and the caller's previous main-thread flag is
    		// restored even if construction throws.
    		boolean localMainThread = MainThread.isMainThread();
        	try {
    			MainThread.setMainThread(true);
    			r = new RegisteredProducts();
        		m_instance = r;
        	} finally {
        		MainThread.setMainThread(localMainThread);
        	}
        	
        	
    	}
    	
        return r;
    }
    
    /**
     * The next getInstance call rebuilds every product; callers already holding the old instance
     * keep it.
     */
    public static void clearCache() {
    	m_instance=null;
    }
    
    
    /**
     * Products must all be loaded before initialize merges their technologies, types and setup
     * handlers.
     */
    private RegisteredProducts() throws PssInternalException {
        loadProducts();
        initialize();
    }
    
    /**
     * Loads all registered products.
     */
    public void loadProducts() throws PssInternalException {
        loadProduct(new RegisteredProductAutoDiscovery());
        loadProduct(new RegisteredProductDotNet());
        loadProduct(new RegisteredProductForesight());
        loadProduct(new RegisteredProductInfrastructure());
        loadProduct(new RegisteredProductInsight());
        loadProduct(new RegisteredProductJ2ee());
        loadProduct(new RegisteredProductOracle());
        loadProduct(new RegisteredProductAlertsFocal());
        loadProduct(new RegisteredProductAlertsPoint());
        loadProduct(new RegisteredProductPw());
        loadProduct(new RegisteredProductSap());
        loadProduct(new RegisteredProductSqlServer());
        loadProduct(new RegisteredProductSybase());
        loadProduct(new RegisteredProductDb2());
        loadProduct(new RegisteredProductUi());
        loadProduct(new RegisteredProductWeb());
        loadProduct(new RegisteredProductTpm());
        loadProduct(new RegisteredProductStorage());
    }
    
    /**
     * Loads a product.
     * 
     * @param a_product to be loaded.
     */
    private void loadProduct(RegisteredProduct a_product) {
        // Keyed by product code; a later product with the same code replaces the earlier one.
        // Lookups upper-case the code, so the codes are expected in upper case.
        m_products.put(a_product.getProductCode().getCode(), a_product);
    }

    private void initialize() throws PssInternalException {
        for (RegisteredProduct product : m_products.values()) {
            initialize(product);
        }
    }

    
    private void initialize(RegisteredProduct a_product) throws PssInternalException {
        TechnologiesCodes technologies = a_product.getTechnologies();
        // A product may provide no technologies or no installation types; null is skipped rather
        // than merged.
        if (technologies != null) {
            m_technologies.add(technologies);
        }
        ComponentInstallationTypes installationTypes = a_product.getComponentsInstallationsTypes();
        if (installationTypes != null) {
            m_types.addTypes(installationTypes);
        }

        m_setupHandlers.addSetupHandler(a_product.getSetupHandler());
    }
    
    
    /**
     * Returns all types belonging to the registered products
     * 
     * @return types
     */
    public ComponentInstallationTypes getTypes() {
        return m_types;
    }
    
    
    /**
     * Returns all technologies of the registered products
     * 
     * @return technologies
     */
    public TechnologiesCodes getTechnologies() {
        return m_technologies;
    }
    
    
    /**
     * Returns all setup handlers of the registered products
     * 
     * @return setup handlers.
     */
    public ProductsSetupHandlers getSetupHandlers() {
        return m_setupHandlers;
    }
    
    

    /**
     * Returns a product instance based on product code.
     * 
     * @param a_productCode to be searched for.
     * @return product instance.
     * @throws PssInternalException in case product code doesnt exists.
     */
    public ProductCode produceProduct(String a_productCode) throws PssInternalException {
        // Lookup is case-insensitive for the caller because the code is upper-cased first; an
        // unknown code throws and lists the valid codes.
        RegisteredProduct product = (m_products.get(EnhancedString.upper(a_productCode)));        
        if (product == null) {
            String message = "invalid product code (" + a_productCode + "). It should be one of " + new EnhancedSet(m_products.keySet()).toNiceString();
            throw new InfraException(null, message);
        }
        return product.getProductCode();
    }
    
    /**
     * Returns all products of the product list.
     * 
     * @return products.
     */
    public Collection<ProductCode> getProducts() {
        // Order follows HashMap iteration and is not the registration order.
        LinkedList<ProductCode> productCodes = new LinkedList<ProductCode>();
        for (RegisteredProduct product : m_products.values()) {
            productCodes.add(product.getProductCode());
        }
        return productCodes;
    }
    
      
    /**
     * Returns all technologies belonging to a specific product.
     * @param dbProxy proxy on which refine technologies
     * @param a_productCode to be searched for.
     * @return technologies belonging to the product.
     */
    public TechnologiesCodes getProductTechnologies(ProductCode a_productCode, DbProxy dbProxy) throws PssInternalException {
        TechnologiesCodes codes = new TechnologiesCodes();
        for (TechnologyCode technology : m_technologies.getAll()) {
            // The focal product depends on the proxy; technologies that have none for this proxy
            // are skipped.
            ProductCode code = technology.getFocalProductCode(dbProxy);
            if (code == null) {
            	continue;
            }
            if (code.equals(a_productCode)) {
                codes.add(technology);
            }
        }
        return codes;
    }
    
    
    /**
     * Returns a technology instance based on technology code.
     * 
     * @param a_technologyCode to be searched for.
     * @return technology instance registered.
     * @throws PssInternalException if the code is invalid (doesnt exist).
     */
    public TechnologyCode produceTechnology(String a_technologyCode) throws PssInternalException {
        return produceTechnology(a_technologyCode, true);
    }
        

    /**
     * Returns a technology instance based on a technology code.
     * 
     * @param a_technologyCode The technology code.
     * @param a_mandatory whether a missing technology code is an error.
     * @return technology instance registered.
     * @throws PssInternalException In case the code is invalid (doesnt exist)
     */
    public TechnologyCode produceTechnology(String a_technologyCode, boolean a_mandatory) throws PssInternalException {
        TechnologyCode technologyCode = m_technologies.getTechnology(a_technologyCode, a_mandatory);
        return technologyCode;
    }
    
	/**
	 * Returns technology code, considered with its delay attribute.
	 * 
	 * @param a_technologyName
	 *            technology name
	 * @return technology code
	 * @throws PssInternalException
	 */
	public TechnologyCode produceTechnologyDynamic(String a_technologyName) throws PssInternalException {
		return produceTechnologyDynamic(a_technologyName, true);
	}

    
	/**
     * Returns technology code, considered with its delay attribute.
     * @param a_technologyName technology name
     * @param a_delayLoading determines if loading problems should raise exceptions.
     * @return technology code
     * @throws PssInternalException
     */
    public TechnologyCode produceTechnologyDynamic(String a_technologyName, boolean a_delayLoading) throws PssInternalException {
        TechnologyCode technologyCode = m_technologies.getTechnologyDynamic(a_technologyName, a_delayLoading);
        return technologyCode;
    }
    
	/**
	 * Returns an installation instance based on installation code.
	 * In case the installation isn't found it is assumed that our installation is based on SDK. All other tests against validity are 
	 * in other level.
	 * 
	 * @param a_installationCode
	 *            to be searched for.
	 * @return installation instance.
	 * @throws PssInternalException
	 */
	public InstallationCode produceInstallationDynamic(String a_installationCode) throws PssInternalException {
		// Unknown codes never fail here: they are wrapped as an SDK installation, and validity is
		// checked elsewhere.
		InstallationCode installationCode = produceInstallation(a_installationCode, false);
		if (installationCode == null) {
			installationCode = new InstallationCodeSdk(a_installationCode);
		}
		return installationCode;
		
	}
    
    
    
   
    
    
    /**
     * Returns an installation instance based on installation code.
     * 
     * @param a_installationCode to be searched for.
     * @return installation instance.
     * @throws PssInternalException in case installation code doesnt exists.
     */
    public InstallationCode produceInstallation(String a_installationCode) throws PssInternalException {
        return produceInstallation(a_installationCode, true);
    }
    
    /**
     * Returns an installation instance based on installation code.
     * 
     * @param a_installationCode to be searched for.
     * @return installation instance.
     * @throws PssInternalException in case installation code doesnt exists.
     */
    public InstallationCode produceInstallation(String a_installationCode, boolean a_mandatory) throws PssInternalException {
        InstallationCode installationCode = m_types.produceInstallation(a_installationCode, a_mandatory);
        return installationCode;
    }
    
}
