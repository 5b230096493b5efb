/*
 * Holds a batch of requests keyed by their ids and sends them together as one requests element
 * under a generated id. The batch is either applied locally through localPerform, or the server's
 * zip answer goes to processResult. processResult hands each entry to the copy request whose id
 * matches the entry name. m_checkAllDone decides whether a failed or unfinished request aborts the
 * batch or is tolerated.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.streams.SizedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom.Element;

public class Requests
{
	private Hashtable<String,Request> m_requests = new Hashtable<String,Request>();
	private String m_id;
	private boolean m_checkAllDone;

	public Requests(String uniqueName, boolean checkAllDone)
	{
		// The id combines the current millis, split before its last three digits, a random number
		// below 1000000 and uniqueName; for example, millis text 12345678 becomes 12345_678_, then
		// the random number, then uniqueName.
		int randon = (int) (1000000d * Math.random());
		m_id = new Long(System.currentTimeMillis()).toString();
		int len = m_id.length();
		m_id =
				m_id.substring(0, len - 3) + "_" + m_id.substring(len - 3)
						+ "_" + randon + "_" + uniqueName;
		m_checkAllDone = checkAllDone;
		return;
	}

	public void clear()
	{
		m_requests.clear();
		return;
	}

	public String getId()
	{
		return m_id;
	}

	public void localPerform() throws PssInternalException
	{
		// Hashtable values come in no defined order. When m_checkAllDone is false, an
		// InfraException from one request is swallowed and the loop goes on; other
		// PssInternalException types always propagate.
		for (Request request: m_requests.values())
		{
			try
			{
				request.localPerform();
			}
			catch (InfraException e)
			{
				if (m_checkAllDone)
					throw e;
			}
		}

		return;
	}

	public void append(Request request)
	{
		// A request with an id already present replaces the earlier one. The value returned by
		// returnStream is discarded.
		m_requests.put(request.getId(), request);
		request.returnStream();
		return;
	}

	public Element toXml() throws PssInternalException
	{
		Element main = new Element("requests");
		main.setAttribute("id", m_id);

		for (Request request: m_requests.values())
			main.addContent(request.toXml());

		return main;
	}

	public void processResult(InputStream in) throws PssInternalException
	{
		try
		{
			ZipInputStream zin = new ZipInputStream(in);

			processZipEntries(zin);

			zin.close();
		}
		catch (IOException e)
		{
			throw new InfraException(e, "cannot close zip result stream from server");
		}

		// Completion is checked only after every zip entry has been processed, so a missing copy
		// is found only at the end.
		if (m_checkAllDone)
			checkAllDone();

		return;
	}

	private void checkAllDone() throws PssInternalException
	{
		for (Request request : m_requests.values())
		{
			if ( !request.doneOK())
				throw new InfraException(null, "not all request were performed (" + 
						request.getId() + ")");
		}

	}

	private void processZipEntries(ZipInputStream zin)
			throws PssInternalException
	{
		while (true)
		{
			ZipEntry entry;

			try
			{
				entry = zin.getNextEntry();
			}
			catch (IOException e)
			{
				throw new InfraException(e, "error getting entry from zip result stream from server");
			}

			// getNextEntry returns null once the stream has no further entries, which ends the
			// loop.
			if (entry == null)
				return;

			handleZipEntry(zin, entry);
		}
	}

	private void handleZipEntry(ZipInputStream zin, ZipEntry entry)
			throws PssInternalException
	{
		String fileName = entry.getName();
		EnhancedFile efile = new EnhancedFile(fileName);
		// Standardized the same way the copy request standardizes its source, so the ids match.
		fileName = efile.getStandardName(true, false);

		String requestId =
				RequestCopyRemoteFile.ID_PREFIX + fileName;

		// An entry with no matching copy request aborts processing, and the remaining entries are
		// left unread.
		RequestCopyRemoteFile request =
				(RequestCopyRemoteFile) m_requests.get(requestId);

		if (request == null)
			throw new InfraException(null, "cannot get request id ("
					+ requestId + ")");

		// ZipEntry.getSize returns -1 when the zip header does not record the size. The entry time
		// becomes the local file's modification time in processResult.
		SizedInputStream sized = new SizedInputStream(zin, entry.getSize());
		
		sized.setAllowClose(false);

		request.processResult(sized, entry.getTime());

		return;
	}
}
