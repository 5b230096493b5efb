/*
 * Reports the calling user's batch-mode flag as a single-row rowset. doWork wraps the result of
 * getBatchMode in rowset/row/batch-mode elements. getBatchMode is static so the
 * handle-action-items request can reuse it: it resolves login-user-id to a user name and reads a
 * per-user registry boolean.
 */
package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * This class is responsible for handling the "batch-mode-get" request.
 * 
 */
public class RequestBatchModeGet implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "batch-mode-get";

	/**
	 * Serves as the response element name, the registry key leaf and, in the set request, the
	 * input element name.
	 */
	public static final String BATCH_MODE = "batch-mode";
	
	public void doWork(Element request, Element response) throws Throwable
	{
		Element rowset = new Element("rowset");
		Element row = new Element("row");
		rowset.addContent(row);
		// Boolean.toString gives "true" or "false", e.g. a row holding batch-mode with text false.
		Element elem = new Element(BATCH_MODE).setText(Boolean.toString(getBatchMode(request)));
		row.addContent(elem);
		response.addContent(rowset);
	}
	
	public static boolean getBatchMode(Element request) throws PssInternalException {
		// get the user name
		int login_user_id = XmlUtility.getChildTextMandatoryAsInt(request,"login-user-id");
		String userName = Users.getInstance().loadUserById(login_user_id).getName();
		
		// get the batch mode
		boolean retVal = false;
		try {
			// For user name u1 the path is
			// /registry/products/infrastructure/action-item/users/u1/batch-mode.
			String regPath = new StringBuffer().append("/registry/products/infrastructure/action-item/users/")
					.append(userName).append("/").append(BATCH_MODE).toString();
			retVal = QuickRegistry.getValueBoolean(regPath);
		} catch (Exception e) {
			// Exceptions from building the path or reading the registry are logged and swallowed,
			// so retVal stays false; failures while resolving the user happen before the try and
			// propagate.
			ActionItemLogger.getLogger().fine("ignoring error",e);
		}
		
		return retVal;
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
