package com.sydalia.infra.files.requests;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.InputStream;

import org.jdom.Element;

/**
 * Delete a temporary file from the fileserver
 *
 */
public class RequestDeleteTempFile implements InterfaceRequestXml {

	public final static String REQUEST_TYPE = "delete-temp-file";
	
	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {

		MainThread.setMainThread(true);
		
		// Only a Precise admin may delete files.
		UserPermissionsManager.verifyPreciseAdmin(request);
		
		String name = XmlUtility.getChildTextMandatory(request, "name");
		// only the file name is used, so the file stays inside the distribution folder
		String fullFileName = "products/gui/website/webapps/i3/distribution/" + new File(name).getName();
		
		File deletedFile = new File(fullFileName);
		// The result of delete is ignored, so a missing file gives no error.
		deletedFile.delete();
	}

}
