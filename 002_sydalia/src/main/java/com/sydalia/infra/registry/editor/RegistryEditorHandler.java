/*
 * Maps the four request names the registry editor service accepts (search, get-files-tree,
 * set-file-content, run-query) to the request classes that carry them out, using addRequestType
 * inherited from Handler. The class objects are kept in static fields, so every handler instance
 * shares them and each is resolved only while its field is still null.
 */
package com.sydalia.infra.registry.editor;

import com.sydalia.infra.registry.editor.requests.RequestGetRegistryFilesTree;
import com.sydalia.infra.registry.editor.requests.RequestQueryFromDb;
import com.sydalia.infra.registry.editor.requests.RequestSearch;
import com.sydalia.infra.registry.editor.requests.RequestSetRegistryFileContent;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * 
 * The registry editor handler handles the registry editor requests and runs them.
 * 
 *
 */
public class RegistryEditorHandler extends Handler
{
	public static final String SERVICE_ID = "in-registry-editor";
	
	/**
	 * Class objects of the request types, shared by all instances; each stays null until
	 * fillRequestsTable first resolves it.
	 */
	private static Class requestQueryFromDbClass = null;
	private static Class requestGetRegistryFilesTreeClass = null;
	private static Class requestSearchClass = null;
	private static Class requestSetRegistryFileContentClass = null;
	
	public RegistryEditorHandler() throws PssInternalException
	{
		super();
	}
	
	/**
	 * Registers each request name with its class; a name not registered here has no request type
	 * in this handler's table.
	 */
	protected void fillRequestsTable() throws PssInternalException
	{
		// Create all the posible requests classes
		
		if (requestSearchClass == null)
		{
			// The component type of a zero-length RequestSearch array is RequestSearch's own
			// class, so this yields the same object as RequestSearch.class, stored for later
			// calls.
			RequestSearch[] requestSearches = new RequestSearch[0];
			requestSearchClass = requestSearches.getClass().getComponentType();
		}
		addRequestType("search", requestSearchClass);
		
		if (requestGetRegistryFilesTreeClass == null)
		{
			RequestGetRegistryFilesTree[] requestGetRegistryFilesTrees = new RequestGetRegistryFilesTree[0];
			requestGetRegistryFilesTreeClass = requestGetRegistryFilesTrees.getClass().getComponentType();
		}
		addRequestType("get-files-tree", requestGetRegistryFilesTreeClass);
		
		if (requestSetRegistryFileContentClass == null)
		{
			RequestSetRegistryFileContent[] requestSetRegistryFileContents = new RequestSetRegistryFileContent[0];
			requestSetRegistryFileContentClass = requestSetRegistryFileContents.getClass().getComponentType();
		}
		addRequestType("set-file-content", requestSetRegistryFileContentClass);
		
		if (requestQueryFromDbClass == null)
		{
			RequestQueryFromDb[] requestQueryFromDbs = new RequestQueryFromDb[0];
			requestQueryFromDbClass = requestQueryFromDbs.getClass().getComponentType();
		}
		addRequestType("run-query", requestQueryFromDbClass);
	}
}
