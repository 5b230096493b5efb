package com.sydalia.infra.inventory.requests;

import com.sydalia.infra.inventory.core.Inventory;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Wrapper for the inventory request: creates the inventory report and returns its file name.
 **/

public class InventoryRequest implements InterfaceRequestXml {

	// RequestType name
	public static final String REQUEST_TYPE = "in-inventory-request";

	public static final String FILE_NAME    = "file-name";


	public InventoryRequest(){
		// nothing to construct
	}

	public void doWork(Element requestRoot,
					   Element responseRoot)
		throws Throwable {

		// get the user id
		int userId = XmlUtility.getChildTextMandatoryAsInt(requestRoot, "login-user-id");
			
		// The boxed Integer is passed as the user id; a missing or non-numeric login-user-id
		// already failed in getChildTextMandatoryAsInt.
		Inventory inventory = new Inventory(Integer.valueOf(userId));

		String fileName = inventory.createReportForGui();

		// The response carries only the report file name under FILE_NAME, not the report content.
		Element fileNameXml = new Element(FILE_NAME);
		fileNameXml.setText(fileName);
	
		// add the report file name
		responseRoot.addContent(fileNameXml);

	}// end do work

	/** 
	 * Method is called only in case of streaming mode.
	 * Otherwise return null
	 **/
	public InputStream getReturnedStream() throws Throwable {
		// Not a streaming request, so there is never a stream to return.
		return null;
	}
	
}// end InventoryRequest
