/*
 * Handles the view-file request. After the admin check, it copies the file at the requested path
 * on the chosen server into the GUI distribution folder, keeping only the name without folder.
 */
package com.sydalia.infra.files.requests;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Copy a remote file to the GUI distribution folder for viewing
 *
 */
public class RequestViewFile implements InterfaceRequestXml {

	public final static String REQUEST_TYPE = "view-file";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		MainThread.setMainThread(true);

		UserPermissionsManager.verifyPreciseAdmin(request);
		
		String path = XmlUtility.getChildTextMandatory(request, RequestFilesList.PATH);
		
		// Only the name without folder is kept, so the copy lands directly in the distribution
		// folder rather than in subfolders.
		String fileName = new EnhancedFile(path).getFileWithoutFolder();
		
		String localFileName = "products/gui/website/webapps/i3/distribution/" + fileName;

		// The server id is resolved through the shared helper, which also repeats the main-thread
		// mark and permission check.
		FilesHandler fileHandler = RequestFilesList.getFilesHandler(request);

		// Fetches the remote file at the full path and writes it to the local name built above.
		fileHandler.getFile(path, localFileName);

	}

}
