package com.sydalia.infra.registry.requests;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Element;

/**
 * request handler from the focal to the proxies.
 * this request will add/update a single registry file
 */
public class RequestRegistryFileProxySync implements InterfaceRequestXml
{
	/** message type */
	public static final String TYPE = "sync-proxy-registry-file";

	/** folder holding the registry files */
	private static final String REGISTRY_FOLDER = "./products/i3fp/registry";

	public void doWork(Element doc, Element answer) throws Throwable
	{
		syncFile(doc);
	}//doWork

	/**
	 * get the response stream if there is any.
	 * @return input stream with the response
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}//getReturnedStream

	private void syncFile(Element tree) throws PssInternalException
	{
		String path = tree.getAttributeValue("id");
		// The first child element is the file content; a request with no children fails here with
		// an index error before the path is checked.
		Element fileContent = (Element)tree.getChildren().get(0);
		// Rejects paths outside the registry folder before anything is written; a missing id skips
		// the check.
		checkRegistryPath(path);
		
		SafeFile file = LockingEngine.get(path);
		synchronized(file){

			file.lock();
			try
			{
				EnhancedFile enhFile = new EnhancedFile(path);		
				// Parent folders are created first so printing to a new path under a missing
				// folder does not fail.
				enhFile.createFoldersForFile();
				XmlPrinter xmlPrinter = new XmlPrinter(fileContent);
				// The whole file is overwritten with the received XML, so a sync both adds and
				// updates.
				xmlPrinter.print(file);
			}//try
			finally
			{
				// Unlocked in finally so a failed write does not keep the file locked.
				file.unLock();
			}//finally
		}//synchronized(file)

	}//syncFile

	private static void checkRegistryPath(String path) throws PssInternalException
	{
		if(path == null)
		{
			return;
		}//if(path == null)
		try
		{
			String base = new File(REGISTRY_FOLDER).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling folder like "registry2" from matching the
			// prefix.
			if(!target.startsWith(base + File.separator))
			{
				throw new InfraException(null, "path is outside the registry folder " + path);
			}//if
		}//try
		catch(IOException e)
		{
			throw new InfraException(e, "invalid registry path " + path);
		}//catch
	}//checkRegistryPath

}//RequestRegistryFileProxySync
