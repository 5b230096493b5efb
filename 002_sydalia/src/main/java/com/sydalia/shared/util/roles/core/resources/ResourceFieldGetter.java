/*
 * Maps a Resource list element and a column name to the string shown in that column. The
 * "selected" and resource-id columns work for any resource. Other columns are chosen by the kind
 * of wrapped object: DbInstance, DbAppTier, DbEnvironment or TechnologyCode. An unknown object
 * kind or an unknown column raises InfraException whose message names the offender. The UiLanguage
 * given at construction localizes the technology texts.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.collection.EnhancedListFieldInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

public class ResourceFieldGetter implements EnhancedListFieldInterface
{
	private UiLanguage m_language;
	
	public ResourceFieldGetter(UiLanguage language)
	{
		m_language = language;
	}
	
	public String getFieldValue(Object listElement, String columnName) throws PssInternalException
	{
		// Every list element must be a Resource, or this cast throws ClassCastException.
		Resource<?> resource = (Resource<?>)listElement;
		
		if ("selected".equals(columnName))
		{
			return Boolean.toString(resource.isSelectedInRole());
		}
		
		if (Resource.RESOURCE_ID_PARAMETER.equals(columnName))
		{
			return resource.getKeyValue();
		}
		
		// Uses exact class equality, so a subclass of DbInstance, DbAppTier or DbEnvironment falls
		// through to the exception. TechnologyCode below uses instanceof and so also accepts
		// subclasses. getActualResource must be non-null here.
		if (resource.getActualResource().getClass().equals(DbInstance.class))
		{
			return getInstanceColumns(resource, columnName);
		}
		else if (resource.getActualResource().getClass().equals(DbAppTier.class))
		{
			return getApptierColumns(resource, columnName);
		}
		else if (resource.getActualResource().getClass().equals(DbEnvironment.class))
		{
			return getEnvColumns(resource, columnName);
		}
		else if (resource.getActualResource() instanceof TechnologyCode)
		{
			return getTechColumns(resource, columnName);
		}
		
		// The message names the wrapped object's class, e.g. "Unexpected resource type - class …".
		throw new InfraException(new Exception(), new StringBuffer().append("Unexpected resource type - ").append(resource.getActualResource().getClass().toString()).toString());
	}
	
	private String getInstanceColumns(Resource<?> resource, String columnName) throws PssInternalException
	{
		DbInstance instance = (DbInstance) resource.getActualResource();
		if (Resource.RESOURCE_NAME_PARAMETER.equals(columnName))
		{
			return resource.getNameValue();
		}
		
		if ("INSTANCE_SERVER".equals(columnName))
		{
			return instance.getServer().getName();
		}
		
		if ("INSTANCE_TECHNOLOGY_CODE".equals(columnName))
		{
			// The message key is "tech_" followed by the instance's technology code, resolved in
			// the chosen language.
			return new UiMessageConstants(m_language).getConstant(new StringBuffer().append("tech_").append(instance.getTechnologyCode()).toString());
		}
		
		if ("PROXY_FULL_NAME".equals(columnName))
		{
			// An instance's proxy alias is reached through its server.
			return instance.getServer().getProxy().getAlias();
		}
		
		throw new InfraException(new Exception(), new StringBuffer().append("Unexpected instance field requested - ").append(columnName).toString());
	}
	
	private String getApptierColumns(Resource<?> resource, String columnName) throws PssInternalException
	{
		DbAppTier apptier = (DbAppTier) resource.getActualResource();
		if (Resource.RESOURCE_NAME_PARAMETER.equals(columnName))
		{
			return resource.getNameValue();
		}
		
		if ("ENVIRONMENT_NAME".equals(columnName))
		{
			return apptier.getEnvironment().getName();
		}
		
		if ("PROXY_FULL_NAME".equals(columnName))
		{
			// A tier's proxy alias is taken through its environment, not from the tier's own
			// proxy.
			return apptier.getEnvironment().getProxy().getAlias();
		}
		
		throw new InfraException(new Exception(), new StringBuffer().append("Unexpected app tier field requested - ").append(columnName).toString());
	}
	
	private String getEnvColumns(Resource<?> resource, String columnName) throws PssInternalException
	{
		DbEnvironment env = (DbEnvironment) resource.getActualResource();
		if (Resource.RESOURCE_NAME_PARAMETER.equals(columnName))
		{
			return resource.getNameValue();
		}
		
		if ("PROXY_FULL_NAME".equals(columnName))
		{
			return env.getProxy().getAlias();
		}
		
		throw new InfraException(new Exception(), new StringBuffer().append("Unexpected Environment field requested - ").append(columnName).toString());
	}
	
	private String getTechColumns(Resource<?> resource, String columnName) throws PssInternalException
	{
		TechnologyCode tech = (TechnologyCode) resource.getActualResource();
		if (Resource.RESOURCE_NAME_PARAMETER.equals(columnName))
		{
			// The name column for a technology is its localized text, not getNameValue.
			return tech.getResourceText(m_language);
		}
		
		throw new InfraException(new Exception(), new StringBuffer().append("Unexpected Technology field requested - ").append(columnName).toString());
	}
	
}
