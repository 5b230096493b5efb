/*
 * Lists all nodes loaded from DbProxies as XML rows, each with its id, alias and a selected flag
 * telling whether the requested role includes that node. The role's proxy set is used only when
 * the role exists and its resource type matches the requested scope. Otherwise the set stays empty
 * and every row shows selected = false.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class RequestGetRoleProxies implements InterfaceRequestXml 
{
	public static final String REQUEST_TYPE = "get-role-proxies";

	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
		List<DbProxy> proxies = DbProxies.loadAll(true);
		Set<DbProxy> proxiesInRole = new HashSet<DbProxy>();
		String userType = RequestsCommonData.getScope(requestElement, true);
		int roleId = RequestsCommonData.getRoleId(requestElement);		
		
		Role role = Roles.getInstance().getById(roleId);
		
		if(role!=null && role.getResourceType().toString().equals(userType))
		{
			proxiesInRole = role.getProxies();
		}
				
		Element rowset = new Element("rowset");
		
		for(DbProxy proxy : proxies)
		{
			Element row = new Element("row");
					
			Element proxyIdElement = new Element("node-id");
			proxyIdElement.addContent(proxy.getKey().toString());
			row.addContent(proxyIdElement);			
			
			Element proxyNameElement = new Element("node-name");
			proxyNameElement.addContent(proxy.getAlias());
			row.addContent(proxyNameElement);			

			Element proxySelectedElement = new Element("selected");  
			// Membership is a HashSet lookup, so the result depends on DbProxy's equals and
			// hashCode treating a loaded node and the role's copy of it as the same.
			proxySelectedElement.addContent(Boolean.toString(proxiesInRole.contains(proxy)));
			row.addContent(proxySelectedElement);			

			rowset.addContent(row);		
		}

		responseElement.addContent(rowset);
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}	
}
