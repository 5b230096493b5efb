/*
 * Registers the J2EE product with the setup framework: its product code, one J2EE technology,
 * three component installation types and a new ProductSetupHandlerJ2ee on each request. Product,
 * technology, installation and collector type codes are held in public static final fields, so the
 * same objects come back on every call and can be referenced elsewhere. filterInstances is a
 * static helper that narrows a DbInstances collection to either remote or non-remote instances, as
 * judged by ThinInstance.isRemote.
 */
package com.sydalia.j2ee.setup.components;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.infra.thin.core.server.ThinInstance;
import com.sydalia.j2ee.setup.components.types.ComponentInstallationTypeJ2eeCollector;
import com.sydalia.j2ee.setup.components.types.ComponentInstallationTypeJ2eeFocal;
import com.sydalia.j2ee.setup.components.types.ComponentInstallationTypeJ2eeRemoteCollector;
import com.sydalia.j2ee.setup.components.types.InstallationCodeJ2eeCollector;
import com.sydalia.j2ee.setup.components.types.InstallationCodeJ2eeRemoteCollector;
import com.sydalia.j2ee.setup.components.types.ProductCodeJ2ee;
import com.sydalia.j2ee.setup.components.types.TechnologyCodeJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Iterator;

/**
 * Registered product for j2ee
 */
public class RegisteredProductJ2ee extends RegisteredProduct
{

	public static final ProductCodeJ2ee PRODUCT_CODE = new ProductCodeJ2ee();
	public static final TechnologyCodeJ2ee TECHNOLOGY_J2EE = new TechnologyCodeJ2ee();
	
	public static final InstallationCodeJ2eeCollector INSTALLATION_COLLECTOR = new InstallationCodeJ2eeCollector();
	public static final InstallationCodeJ2eeRemoteCollector INSTALLATION_REMOTE= new InstallationCodeJ2eeRemoteCollector();

	public static final ComponentInstallationTypeJ2eeCollector TYPE_COLLECTOR = new ComponentInstallationTypeJ2eeCollector();
	public static final ComponentInstallationTypeJ2eeRemoteCollector TYPE_REMOTE_COLLECTOR = new ComponentInstallationTypeJ2eeRemoteCollector();
	

	@Override
	public ProductCode getProductCode()
	{
		return PRODUCT_CODE;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
	{
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		types.addType(TYPE_COLLECTOR);
		types.addType(TYPE_REMOTE_COLLECTOR);
		// Unlike the two collector types, the focal type is created anew on each call rather than
		// taken from a shared constant.
		types.addType(new ComponentInstallationTypeJ2eeFocal());
		
		return types;
	}

	@Override
	public ProductSetupHandler getSetupHandler()
	{
		return new ProductSetupHandlerJ2ee();
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException
	{
		TechnologiesCodes technologies = new TechnologiesCodes();
		technologies.add(TECHNOLOGY_J2EE);
		
		return technologies;
	}
	
	/**
	 * Removes, in place, the instances whose remote state differs from p_remote.
	 */
	public static DbInstances filterInstances(DbInstances p_instances, boolean p_remote) throws PssInternalException
	{
		// No copy is made: the local alias points at the caller's collection, so removals show up
		// in p_instances and the returned object is the same one.
		DbInstances instances = p_instances;
		
		Iterator<DbInstance> dbInstanceIt = instances.iterator();
		while(dbInstanceIt.hasNext())
		{
			DbInstance instance = dbInstanceIt.next();
			if(ThinInstance.isRemote(instance) != p_remote)
			{
				// Removing through the iterator keeps the walk valid while elements drop out; for
				// example, with A remote and B not, p_remote true removes B and keeps A.
				dbInstanceIt.remove();
			}
		}
	
		return instances;
	}
	
	
	
}
