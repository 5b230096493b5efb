/*
 * Adds, updates and removes the database record of one installation, keyed by server, product code
 * and installation code. add looks the record up including unmonitored ones, creates it with a new
 * key if absent, overwrites its fields, links it to a focal installation and saves with
 * addOrUpdate. remove either deletes the record together with its instance links or only marks it
 * unmonitored. Both check they run on the main thread unless setMainThreadOnly(false) is called
 * first.
 */
package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbProduct;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class EntityInstallation {
	
	private DbServer m_dbServer;
	private ProductCode m_productCode;
	private InstallationCode m_installationCode;
	/**
	 * While true, add and remove call MainThread.verifyMainThread before touching the database.
	 */
	private boolean m_mainThreadOnly=true;

	public EntityInstallation(DbServer dbServer, ComponentInstallationType type) {
		this(dbServer, type.getProductCode(), type.getInstallationCode());
	}

	public EntityInstallation(DbProxy dbProxy, String serverName, ComponentInstallationType type) throws PssInternalException{
		// The server is loaded as mandatory, so an unknown server name fails here.
		this(DbServer.loadByProxyAndName(dbProxy, serverName, true, true), type.getProductCode(), type.getInstallationCode() );
		
	}

	public EntityInstallation(DbServer dbServer, ProductCode productCode, InstallationCode installationCode) {
		
		m_dbServer = dbServer;
		m_productCode = productCode;
		m_installationCode = installationCode;
		
	}

	public EntityInstallation(DbProxy dbProxy, String serverName, ProductCode productCode,
			InstallationCode installationCode) throws PssInternalException {
		
		this(DbServer.loadByProxyAndName(dbProxy, serverName, true, true), productCode, installationCode);
		
	}

	public EntityInstallation(DbInstallation dbInstallation) throws PssInternalException {
		// Rebuilds the three key values from an existing record, so add or remove act on that same
		// record.
		this(dbInstallation.getServer(), dbInstallation.getProduct().getProductCode(), dbInstallation.getType().getInstallationCode());
		
	}

	public DbInstallation getDbInstallation(boolean includeUnmonitored, boolean mandatory) throws PssInternalException {

		DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(m_dbServer, m_productCode, m_installationCode, includeUnmonitored, mandatory);
		return dbInstallation;
	}

	public DbInstallation add() throws PssInternalException {
		
		// Without an explicit version, the infrastructure version from the registry is recorded.
		String version = QuickRegistry.getValue("/registry/products/infrastructure/settings/infra-version");
		return add (version);
	}

	public DbInstallation add(String version) throws PssInternalException {
		
		if(m_mainThreadOnly){
			// restrict to the main thread
			MainThread.verifyMainThread();
		}

		// Unmonitored records are included, so re-adding a previously un-monitored installation
		// revives the same row instead of creating a duplicate.
		DbInstallation dbInstallation = getDbInstallation(true, false);
		if (dbInstallation==null){
			dbInstallation = new DbInstallation();
			dbInstallation.setTranslatedId(DatabaseObjectKeyInteger.getNewId());
		}

		dbInstallation.setServer(m_dbServer);
		dbInstallation.setProduct(DbProduct.loadByCode(m_productCode, true));
		dbInstallation.setType(DbInstallationType.loadByCode(m_installationCode, true));
		dbInstallation.setProxy(m_dbServer.getProxy());
		dbInstallation.setVersion(version);
		// Re-adding always resets enabled and monitored to true, even if they were switched off
		// earlier.
		dbInstallation.setEnabled(true);	// default to enabled
		dbInstallation.setMonitored(true);	// default to monitored
		// Must follow the setters above, because setFocal reads the record's type, product and
		// proxy.
		setFocal(dbInstallation);
		dbInstallation.addOrUpdate();
		
		return dbInstallation;
	}
	/**
	 * Chooses the focal installation by installation code: none, web focal with infrastructure
	 * fallback, or the product's focal product.
	 */
	private void setFocal(DbInstallation dbInstallation) throws PssInternalException {

		DbInstallation dbFocal;
		InstallationCode installationCode = dbInstallation.getType().getInstallationCode();
				
		
		// Focal, BA and main installations are themselves roots, so their focal is cleared.
		if (installationCode.equals(InstallationCode.FOCAL)  						// this is a focal. obviously it has no focal
				|| installationCode.equals(RegisteredProductInfrastructure.INSTALLATION_BA) 		
				|| installationCode.equals(RegisteredProductInfrastructure.INSTALLATION_MAIN) ) {	

			dbFocal = null;
		
		}else if (installationCode.equals(RegisteredProductWeb.INSTALLATION_REMOTE)) { 					// this is a target remote check if there is a focal installed
			
			// Remote web installations prefer a web focal on the same proxy; the load is optional
			// so a missing one falls back to the installed infrastructure focal.
			dbFocal = DbInstallation.loadByProductAndType(dbInstallation.getProxy(), RegisteredProductWeb.PRODUCT_CODE, InstallationCode.FOCAL, false, false);
			if (dbFocal==null){
				
				dbFocal = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallation(dbInstallation.getProxy());
			}
		
		}else{
			
			// map by using the product's focal product - could map to self
			ProductCode focalProduct = dbInstallation.getProduct().getProductCode().getFocalProduct(dbInstallation.getProxy());
			// Mandatory load: throws if the focal product has no focal installation on this proxy;
			// the focal product may be the installation's own product.
			dbFocal = DbInstallation.loadByProductAndType(m_dbServer.getProxy(), focalProduct, InstallationCode.FOCAL, false, true);
		}

		dbInstallation.setFocal(dbFocal);
	}

	public String getDescription() throws PssInternalException {
		return m_productCode + "-" + m_installationCode + " on server " + m_dbServer.getName();
	}

	public void remove(boolean realDelete) throws PssInternalException {
		
		if(m_mainThreadOnly){
			// restrict to the main thread
			MainThread.verifyMainThread();
			
		}

		DbInstallation dbInstallation = getDbInstallation(true, false);

		if (dbInstallation==null){
			// A missing record is only traced, not treated as an error.
			SetupLogger.trace("remove installation - not located, cannot delete: " + getDescription() );
			return;
		}
		
		if (realDelete){
			// Instance links are deleted before the installation row they refer to.
			removeInstallationInstance(dbInstallation);
			dbInstallation.delete();	
			SetupLogger.trace("remove installation - deleted: " + getDescription() );	
		
		}else{
			
			// set as not-monitored only
			SetupLogger.trace("remove installation - un-monitored: " + getDescription() );
			// Keeps the row so a later add finds and re-monitors it.
			dbInstallation.setMonitored(false); 
			dbInstallation.update(); 
	
		}
		
	}
	private void removeInstallationInstance(DbInstallation dbInstallation) throws PssInternalException {
		
		for(DbInstanceInstallation dbInstanceInstallation : dbInstallation.getInstallationInstances(true)){
			dbInstanceInstallation.delete();
		}
	}

	public void setMainThreadOnly(boolean onlyMain){
		m_mainThreadOnly = onlyMain;
	}

}
