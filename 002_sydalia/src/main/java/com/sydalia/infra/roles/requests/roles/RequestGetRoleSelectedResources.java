/*
 * Returns the keys of the resources a role holds as one comma-separated string in a single
 * resource-id element. The role's resources are used only when the role exists and its resource
 * type matches the requested scope. Otherwise the row carries an empty string.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestGetRoleSelectedResources implements InterfaceRequestXml 
{
	public static final String REQUEST_TYPE = "get-role-selected-resources";

	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
		List<Resource<?>> resources = new LinkedList<Resource<?>>();
		int roleId = RequestsCommonData.getRoleId(requestElement);		
		String roleScope = RequestsCommonData.getScope(requestElement, true);

		Role role = Roles.getInstance().getById(roleId);

		if(role!=null && role.getResourceType().toString().equals(roleScope))
		{
			resources = role.getResources();
		}
		
		StringBuffer resourcesId = new StringBuffer();
		
		// Keys are joined in the role's list order; resources with keys 4 and 11 give the text
		// 4,11.
		for (Resource<?> resource : resources) 
		{
			if (resourcesId.length() > 0)
			{
				resourcesId.append(",");
			}
			
			resourcesId.append(resource.getKeyValue());
		}
		
		Element rowset = new Element("rowset");
		
		Element row = new Element("row");
	
		Element	resourcesIdElement = new Element("resource-id");
		resourcesIdElement.addContent(resourcesId.toString());
		row.addContent(resourcesIdElement);			
		
		rowset.addContent(row);	
		
		responseElement.addContent(rowset);
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}	
}
