package com.sydalia.infra.actionitem.requests;

import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * This class is responsible for handling the "batch-mode-set" request.
 * 
 */
public class RequestBatchModeSet implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "batch-mode-set";
	
	public void doWork(Element request, Element response) throws Throwable
	{
		// get the user name
		int login_user_id = XmlUtility.getChildTextMandatoryAsInt(request,"login-user-id");
		String userName = Users.getInstance().loadUserById(login_user_id).getName();
		
		// get the batch mode
		boolean batchMode = XmlUtility.getChildTextMandatoryAsBoolean(request,RequestBatchModeGet.BATCH_MODE);
		
		// set the batch mode to the new value
		String path = new StringBuffer().append("/registry/products/infrastructure/action-item/users/")
			.append(userName).toString();
		// The entry lives under the user's directory, so the directory is created before the value
		// is set, on every call.
		QuickRegistry.createDir(path);
		// This is the same path RequestBatchModeGet.getBatchMode reads.
		QuickRegistry.setValue(new StringBuffer().append(path).append("/").append(RequestBatchModeGet.BATCH_MODE).toString(), batchMode);
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
