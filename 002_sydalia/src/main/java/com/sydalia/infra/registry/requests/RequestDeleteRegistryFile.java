/*
 * Deletes one registry file named by the request's "id" attribute. It first checks that the path
 * resolves inside the registry folder, then holds both the SafeFile monitor and its lock while
 * deleting. The answer element is left untouched, and getReturnedStream returns null.
 */
package com.sydalia.infra.registry.requests;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Element;

public class RequestDeleteRegistryFile implements InterfaceRequestXml
{
	/** message type */
	public static final String TYPE = "sync-proxy-delete-registry-file";

	/** folder holding the registry files */
	private static final String REGISTRY_FOLDER = "./products/i3fp/registry";

	public void doWork(Element doc, Element answer) throws Throwable
	{
		deleteRegistryFile(doc);
	}

	/**
	 * get the response stream if there is any.
	 * @return input stream with the response
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	private void deleteRegistryFile(Element tree) throws PssInternalException
	{
		String path = tree.getAttributeValue("id");
		checkRegistryPath(path);
		SafeFile file = LockingEngine.get(path);
		synchronized(file)
		{
   		    file.lock();
			try
			{
   			    // A file that is already gone is not treated as an error, so repeating the same
   			    // delete request succeeds.
   			    if (file.exists())
   			    {
				    if (!file.delete())
				    {
			           InfraException infraexception = new InfraException(null, "error deleting file" + path);
				       infraexception.setErrorNumber(11154);
				       infraexception.setParameter("path", path);
				       throw infraexception;
				    }
   			    }
			}
			finally
			{
				file.unLock();
			}
		}
	}

	private static void checkRegistryPath(String path) throws PssInternalException
	{
		if (path == null)
		{
			return;
		}
		try
		{
			String base = new File(REGISTRY_FOLDER).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Adding the separator makes the folder itself and look-alike siblings fail the check.
			// For example, a base of "/x/registry" accepts "/x/registry/a.xml" but rejects
			// "/x/registry2/a.xml" and "/x/registry".
			if (!target.startsWith(base + File.separator))
			{
				throw new InfraException(null, "path is outside the registry folder " + path);
			}
		}
		catch (IOException e)
		{
			throw new InfraException(e, "invalid registry path " + path);
		}
	}
}
