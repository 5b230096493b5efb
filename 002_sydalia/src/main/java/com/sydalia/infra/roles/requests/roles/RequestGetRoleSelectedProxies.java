/*
 * Reports a role's nodes as one comma-separated string of alias$count pairs, inside a single row.
 * The role's full proxy list can name a node more than once. It is used only when the role exists
 * and matches the requested scope; otherwise the string is empty.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class RequestGetRoleSelectedProxies implements InterfaceRequestXml 
{
	public static final String REQUEST_TYPE = "get-role-selected-proxies";

	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
		List<DbProxy> proxies = new LinkedList<DbProxy>();
		String userType = RequestsCommonData.getScope(requestElement, true);
		int roleId = RequestsCommonData.getRoleId(requestElement);		
		
		Role role = Roles.getInstance().getById(roleId);
		
		if(role!=null && role.getResourceType().toString().equals(userType))
		{
			proxies = role.getProxiesFullList();
		}
		
		Map<DbProxy, Integer> roleProxiesMap = new HashMap<DbProxy, Integer>();
		
		// Counts how often each node occurs; for a list A, B, A the map holds A to 2 and B to 1,
		// giving A$2,B$1 in HashMap iteration order, which is not fixed.
		for (DbProxy dbProxy : proxies)
		{
			Integer i = roleProxiesMap.get(dbProxy);
			
			if (i == null)
			{
				i = Integer.valueOf(0);
			}
			
			i++;
			
			roleProxiesMap.put(dbProxy, i);
		}
		
		StringBuffer proxiesNames = new StringBuffer();
		
		for (Map.Entry<DbProxy, Integer> entiry : roleProxiesMap.entrySet())
		{
			// A comma is written before every pair except the first, so no trailing comma has to
			// be removed.
			if (proxiesNames.length() > 0)
			{
				proxiesNames.append(",");
			}
			
			proxiesNames.append(entiry.getKey().getAlias()).append("$").append(entiry.getValue());
		}
		
		Element rowset = new Element("rowset");
		
		Element row = new Element("row");
	
		Element	proxsNamesElement = new Element("node-name");
		proxsNamesElement.addContent(proxiesNames.toString());
		row.addContent(proxsNamesElement);			
		
		rowset.addContent(row);	
		
		responseElement.addContent(rowset);
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}	
}
