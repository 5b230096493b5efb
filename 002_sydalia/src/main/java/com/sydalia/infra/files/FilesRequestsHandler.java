/*
 * Registers four request names, each mapped to the class that serves it, through the inherited
 * addRequestType. The class objects are cached in static fields, so every instance of this handler
 * shares them.
 */
package com.sydalia.infra.files;

import com.sydalia.infra.files.requests.RequestDeleteTempFile;
import com.sydalia.infra.files.requests.RequestFilesList;
import com.sydalia.infra.files.requests.RequestGetServers;
import com.sydalia.infra.files.requests.RequestViewFile;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class FilesRequestsHandler extends Handler
{
	public static final String SERVICE_ID = "in-files-handler";
	
	private static Class requestGetServersClass;
	private static Class requestFilesListClass;
	private static Class requestDeleteTempFileClass;
	private static Class requestViewFileClass;
    
    public FilesRequestsHandler() throws PssInternalException
    {
    }

	/**
	 * Each class object is looked up only while its static field is still null, and then reused on
	 * later calls. Taking the component type of an empty array gives the same Class as the element
	 * type's class literal. The four names are registered on every call, including calls after the
	 * cache is filled.
	 */
	protected void fillRequestsTable() throws PssInternalException
	{
		if (requestDeleteTempFileClass == null)
		{
			requestDeleteTempFileClass = new RequestDeleteTempFile[0].getClass().getComponentType();
		}
		addRequestType("delete-temp-file", requestDeleteTempFileClass);

		if (requestViewFileClass == null)
		{
			requestViewFileClass = new RequestViewFile[0].getClass().getComponentType();
		}
		addRequestType("view-file", requestViewFileClass);

		if (requestFilesListClass == null)
		{
			requestFilesListClass = new RequestFilesList[0].getClass().getComponentType();
		}
		addRequestType("files-list", requestFilesListClass);
		
		if (requestGetServersClass == null)
		{
			requestGetServersClass = new RequestGetServers[0].getClass().getComponentType();
		}
		addRequestType("get-servers", requestGetServersClass);
	}

}
