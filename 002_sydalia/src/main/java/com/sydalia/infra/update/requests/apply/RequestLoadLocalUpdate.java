/*
 * Rebuilds an update from XML files carried inside the request and loads it. Each file element
 * names a relative path, and its first child element is printed to that path under a fresh
 * temporary folder. The folder is then handed to UpdateLocalLoader under the requested update id
 * and deleted afterwards. Progress goes through this GuiApiProgress instance and is marked
 * completed at the end.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.load.UpdateLocalLoader;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.Random;

import org.jdom.Element;

public class RequestLoadLocalUpdate extends GuiApiProgress
{
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void performRequest(Element request, Element response) throws PssInternalException
	{
		UpdateLocalLoader loader;
		UpdateId updateId;
		String tempFolder;
		File folder;
		String rawName;
		
		Update.verifyPermissions(request, false);
		updateId = new UpdateId(XmlUtility.getChildTextMandatory(request, UPDATE));
		// The folder name joins a file-name-safe timestamp with a random long, so repeated or
		// concurrent loads get separate directories.
		tempFolder = "./products/i3fp/update/temp/" + new EnhancedTime().getTimeForFileName() + "_" + new Random().nextLong();
		
		folder = new File(tempFolder);
		folder.mkdirs();
		for (Object obj : request.getChildren(FILE))
		{
			Element elm = (Element) obj;
			String name = elm.getAttributeValue(NAME);
			// A name containing ".." aborts the whole request with an InfraException; files
			// already written for earlier file elements stay in the temporary folder.
			if (name.indexOf("..") != -1)
				throw new InfraException(null, "security error");

			rawName = tempFolder + "/" + name;
			
			// Only the first child element of each file element becomes the file content; any
			// further children are ignored.
			Element sub = (Element) elm.getChildren().get(0);
			XmlPrinter printer = new XmlPrinter(sub);
			printer.print(rawName);
		
		}
		loader = new UpdateLocalLoader(this);
		loader.loadUpdateFolder(updateId, tempFolder, false);
		
		// Cleanup happens only after the loader returns; if the loader throws, the temporary
		// folder is left in place.
		new LocalFilesUtility().deleteFileRecursive(tempFolder);

		updateProgressCompleted(this);
	}




	/**
	 * The request code
	 */
	public final static String REQUEST_CODE = "load-local-update";

	
	/**
	 * These are the names read from the request: UPDATE holds the update id text, FILE the
	 * repeated file elements, and NAME the attribute with each file's relative path.
	 */
	public static final String UPDATE = "update";
	public static final String FILE = "file";
	public static final String NAME = "name";





}
