/*
 * Handles the files-list request. It reads the mandatory path, resolves the target server through
 * getFilesHandler, lists the files under that path on the server and appends their XML to the
 * response. RequestViewFile also uses the static getFilesHandler to reach a server's files.
 */
package com.sydalia.infra.files.requests;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.Files;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Request the list of files in a directory
 *
 */
public class RequestFilesList implements InterfaceRequestXml {

	public final static String REQUEST_TYPE = "files-list";
	
	public static final String PATH 				= "path";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		// No stream is returned; the result travels only in the response element.
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		// Path is read before getFilesHandler runs, so a request without a path fails before the
		// permission check.
		String path = XmlUtility.getChildTextMandatory(request, PATH);

		FilesHandler filesHandler = getFilesHandler(request);
		Files files = filesHandler.listFiles(path);
		
		response.addContent(files.toXml());
	}
	
	/**
	 * Marks the thread as main and verifies admin rights before loading anything. It then reads
	 * the mandatory integer "server" element and loads that server by id, so a missing or
	 * non-numeric id fails here.
	 */
	public static FilesHandler getFilesHandler(Element request) throws PssInternalException {
		MainThread.setMainThread(true);
		
		UserPermissionsManager.verifyPreciseAdmin(request);
		
		int serverId = XmlUtility.getChildTextMandatoryAsInt(request, "server");
		
		DbServer server = DbServer.loadById(serverId, true);
		
		FilesHandler filesHandler = new FilesHandler(server);
		return filesHandler;
	}

}
