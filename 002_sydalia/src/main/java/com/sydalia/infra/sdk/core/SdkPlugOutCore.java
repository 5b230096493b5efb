package com.sydalia.infra.sdk.core;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbProductInstallationType;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.core.RolesCache;
import com.sydalia.infra.roles.core.SystemPermissionComponents;
import com.sydalia.infra.sdk.core.technology.plugout.PlugOutActionItems;
import com.sydalia.infra.sdk.core.technology.plugout.PlugOutInternal;
import com.sydalia.infra.sdk.core.technology.plugout.PlugOutPublish;
import com.sydalia.infra.sdk.core.technology.plugout.PlugOutUpdate;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.InstallationCodeSdk;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.ArrayList;

/**
 * class for handling sdk within plug out of server
 * 
 */
public class SdkPlugOutCore
{
	/**
	 * Technology being plugged out; set once in the constructor and used for every request, the
	 * installation code and the permission removal.
	 */
	private TechnologyCode									m_technologyCode;
	private GuiApi											m_guiApi;
	private ArrayList<String>								m_productsList;
	private ActionItems 									m_actionItems;
	
	public static final String								SDK_ACTION_ITEMS =	"action-items";
	
	public SdkPlugOutCore( TechnologyCode technologyCode, GuiApi guiApi ) throws PssInternalException
	{
		// init members
		m_guiApi = guiApi;
		m_technologyCode = technologyCode;
		
		// init action items
		m_actionItems = new ActionItems();
		
		// the available products for plugout -\ingestion, training, focal (apis and selfService), infra
		this.iniProductsList();
		
		// inc progress by number of products to handle - for each product publish to products
		GuiApiProgress.updateProgress( guiApi, 0, m_productsList.size() * DbProxies.loadAll( true ).size() * 4, "initialize progress" );
	}

	/**
	 * init list of existing products for plugout/upgrade
	 */
	private void iniProductsList()
	{
		// init array
		m_productsList = new ArrayList<String>();
		
		// Order matters. It sets both the order of the plug-out requests and the order in which
		// action items are collected.
		m_productsList.add( "fs" );
		m_productsList.add( "is" );
		m_productsList.add( "pw" );
		m_productsList.add( "in" );
	}
	
	/**
	 * performing plugout process for sdk
	 */
	public ActionItems doPlugOut() throws PssInternalException
	{
		// remove sdk technology from all focal products (ingestion, focal, traing, infra)
		for( String productCode : m_productsList )
		{
			// Runs for every active proxy before the next product starts, so one product is
			// cleared on all proxies first.
			this.runPlugOutRequests( productCode );
			// update progress by 1 for each action of (plugout request/get action items)
			GuiApiProgress.updateProgress( m_guiApi, 1, "start handling sdk packages" );
		}
		
		// get all sync/manual action items
		this.getActionItems();
		
		// remove sdk technology from INFRA database table and system permission
		this.removeInfraDb();
		
		// refresh main browser tree
		CacheUpdate.updateMainStandard();
		
		return m_actionItems;
	}
	
	/**
	 * running the required requests for each product
	 * @param productCode
	 * @throws PssInternalException
	 */
	private void runPlugOutRequests( String productCode ) throws PssInternalException
	{
		// loop all available proxies (activated for sure)
		for( DbProxy proxy : DbProxies.loadAll( true ) )
		{
			// get focal machine
			DbInstallation focal = DbInstallation.loadByProductAndType( proxy, RegisteredProducts.getInstance().produceProduct( productCode ), InstallationCode.FOCAL, false, true );

			// remove sdk technology from focal of given product
			this.plugOutRequestInternal( productCode, focal );
			this.plugOutRequestPublish( productCode, focal );
			this.plugOutRequestUpdate( productCode, focal );
		}
	}
	
	/**
	 * perform plug out (destroy/delete) requests on internal level
	 * @param productCode
	 * @throws PssInternalException
	 */
	private void plugOutRequestInternal( String productCode, DbInstallation focal ) throws PssInternalException
	{
		// perform plug out internal
		PlugOutInternal internal = new PlugOutInternal( m_guiApi, m_technologyCode, productCode, focal.getServer() );
		internal.runSafe();
	}
	
	/**
	 * perform plug out (destroy/delete) requests on publish level
	 * @param productCode
	 * @throws PssInternalException
	 */
	private void plugOutRequestPublish( String productCode, DbInstallation focal ) throws PssInternalException
	{
		// perform plug out publish
		PlugOutPublish publish = new PlugOutPublish( m_guiApi, m_technologyCode, productCode, focal.getServer() );
		publish.runSafe();
	}
	
	/**
	 * perform plug out (destroy/delete) requests on update level
	 * @param productCode
	 * @param focal
	 * @throws PssInternalException
	 */
	private void plugOutRequestUpdate( String productCode, DbInstallation focal ) throws PssInternalException
	{
		// perform plug out update
		PlugOutUpdate update = new PlugOutUpdate( m_guiApi, m_technologyCode, productCode, focal.getServer() );
		update.runSafe();
	}
	
	/**
	 * get for each product all sync/manual action items
	 * @throws PssInternalException
	 */
	private void getActionItems() throws PssInternalException
	{
		// for each product (apis - fs, insight - app infra and self service - is, pw )
		for( String productCode : m_productsList )
		{
			// One action-item request is made per product code, with no loop over proxies.
			PlugOutActionItems actionItems = new PlugOutActionItems( m_technologyCode, productCode );
			// if in the process we get exception - throw exception upwards
			m_actionItems.add( actionItems.runSafe( m_guiApi, true ) );
		}
	}

	/**
	 * remove infra DB from sdk in dynamic
	 */
	private void removeInfraDb() throws PssInternalException
	{
		// remove product installation type
		this.removeProductInstallationType();

		// remove sdk installation type per technology
		DbInstallationType dbInstallationType = DbInstallationType.loadByCode( new InstallationCodeSdk( SdkUtilities.getSdkInstallationCode( m_technologyCode ) ), false );
		if( dbInstallationType != null )
		{
			// remove from table
			dbInstallationType.delete();
		}
		
		// remove technology
		DbTechnology dbTechnology = DbTechnology.loadByCode( m_technologyCode, false );
		// Tiers are removed before the technology row, because they are loaded by that technology.
		// A missing technology also skips the tier removal.
		if( dbTechnology != null )
		{
			for( DbAppTier appTier : DbAppTiers.loadByTechnology( dbTechnology ) )
			{
				// remove application tiers of technology 
				new EntityTier( appTier ).remove( true );
			}
			
			// remove from table
			dbTechnology.delete();
		}

		// remove system permissions
		this.updateSystemPermissions();
	}

	/**
	 * remove product installation type from infra db
	 * @throws PssInternalException
	 */
	private void removeProductInstallationType() throws PssInternalException
	{
		// The product-installation link is looked up with the same derived SDK code, so it must be
		// removed before or with the installation type. Null means it is already gone.
		DbProductInstallationType type = DbProductInstallationType.loadByProductAndType( RegisteredProductInsight.PRODUCT_CODE, new InstallationCodeSdk( SdkUtilities.getSdkInstallationCode( m_technologyCode ) ), false );
		if( type != null )
		{
			type.delete();
		}
	}
	
	/**
	 * update system permission components - remove technology form supported technologies and clear all permissions cache
	 * @throws PssInternalException
	 */
	private void updateSystemPermissions() throws PssInternalException
	{
		// remove technology from supported technologies
		SystemPermissionComponents.removeSdkTechnology();
		// Remove technology permissions from component (without save - will be done later in permissions clear cache)
		Roles.getInstance().removeTechnologyRelatedPermissions( m_technologyCode.getCode() );
		// update the permission system configuration file and clear cache
		RolesCache.clearCache( false, true, null );
	}

	/**
	 * get plug out action item for main page
	 * @return ActionItem
	 * @throws PssInternalException
	 */
	public static ActionItem getPlugOutActionItem( TechnologyCode technoloyCode ) throws PssInternalException
	{
		UiMessage actionMessage = new UiMessage( 17510, "plug out" );
		actionMessage.setParameter( "product", technoloyCode );
		actionMessage.setParameter( "cli-action", "in-sdk-plug-out" );
		// Produces "sdk-technology-code=<code>" as the replacement value for the CLI action.
		actionMessage.setParameter( "cli-dynamic-parameter-to-replace1", new StringBuffer().append( "sdk-technology-code=" ).append( technoloyCode ).toString() );
		
		// The item is attached to the installed main infrastructure installation and marked as an
		// uninstall origin.
		ActionItem item = new ActionItem( RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), null, ActionItemOrigin.UNINSTALL, null, actionMessage, null );
		return item;
	}
	
}
