package com.sydalia.infra.sitemap.requests;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Request to retrieve IDS of entities which are associated with users.
 */
public class RequestGetUserSitemapEntitiesIds extends GuiApi 
{
	/** The name of the request type. */
	public static final String REQUEST_TYPE = "get-user-entities";
	
	/** The environments element. */
	private static final String ENVIRONMENTS = "environments";
	
	/** The environment element. */
	private static final String ENVIRONMENT = "environment";
	
	/** The apptiers element. */
	private static final String APPTIERS = "apptiers";
	
	/** The apptier element. */
	private static final String APPTIER = "apptier";
	
	/** The id element. */
	private static final String ID = "id";

	@Override
	public void performRequest(Element xmlRequest, Element xmlResponse) throws Throwable 
	{
		// Environments are added before apptiers, so the response always holds the environments
		// element first.
		int userId = XmlUtility.getChildTextMandatoryAsInt(xmlRequest, "login-user-id");
		
		addEnvironments(xmlRequest, xmlResponse, userId);
		
		addApptiers(xmlRequest, xmlResponse, userId);
	}

	/**
	 * Adds apptiers to response if user has permission to view them.
	 * @param xmlRequest			The request
	 * @param xmlResponse			The response
	 * @param userId				The user ID
	 * @throws PssInternalException	In case of illegal access
	 */
	private void addApptiers(Element xmlRequest, Element xmlResponse,
			int userId) throws PssInternalException 
	{
		Element apptiersIds = xmlRequest.getChild(APPTIERS);
		// With no apptiers list in the request, every apptier is checked instead of only the
		// requested ids.
		if (apptiersIds == null)
		{
			addAllApptiers(xmlResponse, userId);
		}
		else
		{
			User user = User.loadById(userId);
			Element userApptiers = new Element(APPTIERS);
			List<?> ids = XmlUtility.getChildren(apptiersIds, APPTIER);
			for (Object obj : ids)
			{
				Element apptier = (Element) obj;
				String originalApptierId = apptier.getAttributeValue(ID);
				// A non-numeric or missing id attribute makes parseInt throw, which fails the
				// whole request.
				DbAppTier dbApptier = DbAppTier.loadById(Integer.parseInt(originalApptierId), true);
				addApptier(dbApptier, userApptiers, user);
			}
			
			xmlResponse.addContent(userApptiers);
		}
		
	}

	/**
	 * Adds all apptiers which user is allowed to view.
	 * @param xmlResponse			The response
	 * @param userId				The user ID
	 * @throws PssInternalException	In case of illegal access
	 */
	private void addAllApptiers(Element xmlResponse, int userId) throws PssInternalException 
	{
		Element userApptiers = new Element(APPTIERS);
		User user = User.loadById(userId);
		LinkedList<DbAppTier> apptiers = DbAppTiers.loadAll();
		for (DbAppTier apptier : apptiers)
		{
			addApptier(apptier, userApptiers, user);
		}
		
		xmlResponse.addContent(userApptiers);
	}

	/**
	 * Add a single apptier.
	 * @param apptier				The apptier to add
	 * @param userApptiers			The host container where to add the apptier
	 * @param user					The user
	 * @throws PssInternalException	In case of illegal access
	 */
	private void addApptier(DbAppTier apptier, Element userApptiers, User user) throws PssInternalException 
	{
		// Apptiers without monitor-view permission are skipped silently rather than reported as an
		// error.
		if (!user.hasPermission(UserPermissionsManager.MONITOR_VIEW, 
							ResourceTypeApptier.getInstance().getResourceById(apptier.getId()))) 
		{
			return;
		}
		addEntity(userApptiers, APPTIER, Integer.toString(apptier.getId()));
	}

	/**
	 * Adds an entity to the user entities.
	 * @param entities		The host container where entity should be added
	 * @param entityName	The tag for the entity
	 * @param entityId		The original entity ID
	 */
	private void addEntity(Element entities, String entityName, String entityId) 
	{
		Element entity = new Element(entityName);		
		// The original and user ids are written with the same value, and the attribute names are
		// built from the tag, for example original-apptier-id.
		entity.setAttribute("original-" + entityName + "-id", entityId);
		entity.setAttribute("user-" + entityName + "-id", entityId);
		entities.addContent(entity);
	}

	/**
	 * Add environments which user is allowed to access.	
	 * @param xmlRequest			The request
	 * @param xmlResponse			The response
	 * @param userId				The user ID
	 * @throws PssInternalException	In case of illegal access
	 */
	private void addEnvironments(Element xmlRequest, Element xmlResponse,
			int userId) throws PssInternalException 
	{
		
		Element environmentsIds = xmlRequest.getChild(ENVIRONMENTS);
		// With no environments list in the request, all environments are checked; an empty list
		// yields an empty environments element.
		if (environmentsIds == null)
		{
			addAllEnvironments(xmlResponse, userId);
		}
		else
		{
			User user = User.loadById(userId);
			Element userEnvironments = new Element(ENVIRONMENTS);
			// Unlike the apptier path, the environment ids are passed on as strings and not
			// checked to be numbers here.
			List<?> ids = environmentsIds.getChildren(ENVIRONMENT);
			for (Object obj : ids)
			{
				Element environment = (Element) obj;
				String originalEnvironmentId = environment.getAttributeValue(ID);
				addEnvironment(originalEnvironmentId, userEnvironments, user);
			}
			
			xmlResponse.addContent(userEnvironments);
		}
	}

	/**
	 *  Add all environments which user is allowed to access.
	 * @param xmlResponse			The response
	 * @param userId				The user ID
	 * @throws PssInternalException	In case of illegal access
	 */
	private void addAllEnvironments(Element xmlResponse, int userId) throws PssInternalException 
	{
		User user = User.loadById(userId);
		Element userEnvironments = new Element(ENVIRONMENTS);
		DbEnvironments environmets = DbEnvironments.loadAll();
		for (DbEnvironment environment : environmets)
		{
			addEnvironment(Integer.toString(environment.getId()), userEnvironments, user);
		}
		
		xmlResponse.addContent(userEnvironments);
	}

	/**
	 * Add a single environment.
	 * @param originalEnvironmentId	The original ID of the environment
	 * @param userEnvironments		The user environments
	 * @param user					The user
	 * @throws PssInternalException	In case of illegal access
	 */
	private void addEnvironment(String originalEnvironmentId,
			Element userEnvironments, User user) throws PssInternalException 
	{

		// Environments without monitor-view permission are left out of the response without an
		// error.
		if (!user.hasPermission(UserPermissionsManager.MONITOR_VIEW, 
				ResourceTypeEnvironment.getInstance().getResourceById(originalEnvironmentId))) 
		{
			return;
		}
		addEntity(userEnvironments, ENVIRONMENT, originalEnvironmentId);
		
	}
}
