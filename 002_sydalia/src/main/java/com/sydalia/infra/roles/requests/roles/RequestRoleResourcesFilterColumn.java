package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceFieldGetter;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * gets the filter list for a resource for a scope.
 *
 */
public class RequestRoleResourcesFilterColumn implements InterfaceRequestXml
{
	/**
	 * the request type.
	 */
	public static final String REQUEST_TYPE = "role-resource-filter-list";

	/**
	 * prints the filters
	 * 
	 * @param out
	 *            the output
	 * @param fieldName
	 *            the name of the fields
	 * @param request
	 *            the request
	 * @param removeEmpty
	 *            should the empty strings be removed
	 * @param resourcesParam
	 *            the resources.
	 * @throws PssInternalException
	 *             on error.
	 */
	private void listFilter(Element out, String fieldName, Element request, boolean removeEmpty,
			List<Resource<?>> resourcesParam) throws PssInternalException
	{
		UiLanguage lang = new UiLanguage(request);
		// The resources are copied into a new list so that filtering, sorting and paging never
		// change the caller's list.
		List<Resource<?>> resources = new LinkedList<Resource<?>>();
		resources.addAll(resourcesParam);

		EnhancedList<Resource<?>> enhancedList = new EnhancedList<Resource<?>>(resources, new ResourceFieldGetter(lang));

		// The flags are passed positionally to handleFilterSortAndPaging; their meaning lives in
		// EnhancedList, so keep this order when editing.
		enhancedList.handleFilterSortAndPaging(request, true, false, false);
		// Only the values of the named field are printed, and with removeEmpty true the empty
		// strings are dropped.
		enhancedList.printList(out, fieldName, lang, removeEmpty);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		// The scope is read with the second argument set to true and then mapped to its resource
		// type; the filter list covers every resource of that type.
		String scope = RequestsCommonData.getScope(request, true);
		ResourceType resourceType = ResourcesFactory.produce(scope);
		List<Resource<?>> allResources = resourceType.getResources();
		// The column name is taken as sent, with no check, and is used as the field to list.
		String columnName = request.getChildText("column-name");
		listFilter(response, columnName, request, true, allResources);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
