package com.sydalia.infra.eventviewer;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.shared.loader.LoadBuilder;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.SafeFile;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;

/**
 * Parses and loads the harvested event files of one server's folder, and holds the load state
 * shared by all servers' loads.
 */
public class DirectoryUpdater
{
	public static final String EVT_DATA_FILES_RELATIVE_PATH = "logs" + File.separatorChar + "events" + File.separatorChar + "data";
	public static final String EVT_PWLOAD_RELATIVE_PATH = "logs" + File.separatorChar + "events" + File.separatorChar + "pwload";

	/** The columns of PW_INED_EVENT_DETAILS_T that an event fills, in load order. */
	public static final List<Object> listOfColumns = Arrays.<Object>asList(EventItem.COLUMNS);

	public static int loadCounter = 0;
	public static boolean m_dbDown = false;
	public static boolean silentLoad = false;

	/**
	 * @param folder the folder of one server's event files, named by the server's id
	 */
	public void update(String folder) throws PssInternalException
	{
		// listFiles() gives null when the folder is missing or is not a directory, and then
		// nothing is loaded.
		File[] files = new File(folder).listFiles();
		if (files == null)
			return;
		// The folder name must equal the server id as decimal text; a folder that matches no known
		// server is skipped without an error.
		DbServer server = findServer(new File(folder).getName());
		if (server == null)
			return;
		// The pwload folder is made relative to the working directory before any file is parsed;
		// mkdirs() does nothing when it already exists.
		new File(EVT_PWLOAD_RELATIVE_PATH).mkdirs();
		for (File file : files)
		{
			// Only files with the event extension are parsed, in the order listFiles() returns
			// them, which is not sorted.
			if (file.getName().endsWith(ParsEventFile.EVENT_FILE_EXT))
				new ParsEventFile(new SafeFile(file), server).perform();
		}
	}

	private static DbServer findServer(String id) throws PssInternalException
	{
		for (DbServer server : DbServers.loadAll(false, true))
		{
			// Ids are compared as text, so a folder named "07" does not match the server of id 7.
			if (String.valueOf(server.getId()).equals(id))
				return server;
		}
		return null;
	}

	/**
	 * Sends a load file to the Performance Warehouse loader and returns its answer.
	 */
	public static Document sendLoadToPW(InputStream in) throws PssInternalException
	{
		ClientRequestor requestor = new ClientRequestor(LoadBuilder.LOADER_MESSAGE_CODE, "/product_n_code/PW/FP");
		return requestor.sendAndReceive(new ClientData(in)).getReturnedXml();
	}
}
