/*
 * Copies one file to a local target path, either directly on this machine or through a remote
 * answer. localPerform streams the source straight into the target. Otherwise toXml sends only the
 * source name and the compress-faster flag. The file content then comes back in a result stream,
 * which Requests passes to processResult; that method writes the content and marks the request
 * done. Both paths append or overwrite according to m_appendToLocalFile and set the target's
 * modification time afterwards.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Element;

/*
On the remote side, only file names are sent. On the local side, file contents
are sent.
*/
public class RequestCopyRemoteFile extends Request
{
	/**
	 * Serves both as the XML type attribute and as the prefix of getId, which Requests rebuilds
	 * from each zip entry name to find this request.
	 */
	public static final String ID_PREFIX = "copy-remote-file";
	private String m_sourceFileName;
	private String m_targetFileName;
	private boolean m_done = false;
	private boolean m_appendToLocalFile = false;
	private boolean m_zipCompressFaster;

	public RequestCopyRemoteFile(String fromFile, String toFile)
			throws PssInternalException
	{
		// Both names are standardized so that the id built from the source name equals the id
		// Requests derives from a standardized zip entry name.
		m_sourceFileName =
				(new EnhancedFile(fromFile)).getStandardName(true, false);
		m_targetFileName =
				(new EnhancedFile(toFile)).getStandardName(true, false);
		return;
	}

	public void setAppendToLocalFile(boolean append)
	{
		m_appendToLocalFile = append;
		return;
	}

	public void setZipCompressFaster(boolean compressFaster)
	{
		m_zipCompressFaster = compressFaster;
		return;
	}

	public void localPerform() throws PssInternalException
	{
		FileInputStream in;

		try
		{
			in = new FileInputStream(m_sourceFileName);
		}
		catch (IOException e)
		{
			throw new InfraException(e, "cannot get source file ("
					+ m_sourceFileName + ")");
		}

		FileOutputStream out;

		try
		{
			// The second argument selects appending instead of truncating; it stays false unless
			// setAppendToLocalFile(true) was called.
			out = new FileOutputStream(m_targetFileName, m_appendToLocalFile);
		}
		catch (IOException e)
		{
			// The source stream is already open, so it is closed before the target error is
			// thrown; a failure of that close is ignored, and the target error is the one
			// reported.
			try
			{
				in.close();
			}
			catch (Exception ignore)
			{
			}

			throw new InfraException(e, "cannot get target file ("
					+ m_targetFileName + ")");
		}

		EnhancedInputStream ein = new EnhancedInputStream(in);

		try
		{
			ein.copyTo(out);
		}
		catch (PssInternalException e)
		{
			throw new InfraException(e, "failed copy from (" + m_sourceFileName
					+ ") to (" + m_targetFileName + ")");
		}

		// take the last modified time from the source file
		(new File(m_targetFileName)).setLastModified((new File(m_sourceFileName))
				.lastModified());

		return;
	}

	public Element toXml()
	{
		Element request = new Element("request");
		request.setAttribute("type", RequestCopyRemoteFile.ID_PREFIX);
		// The flag is sent as the text "true" or "false"; it is false unless setZipCompressFaster
		// was called.
		request.addContent((new Element("compress-faster")).setText(String
				.valueOf(m_zipCompressFaster)));
		request.addContent((new Element("file-name"))
				.setText(m_sourceFileName));
		return request;
	}

	public boolean returnStream()
	{
		return true;
	}

	public String getId()
	{
		// The prefix and the standardized source name are joined with no separator, so two copies
		// of the same source share an id.
		return RequestCopyRemoteFile.ID_PREFIX + m_sourceFileName;
	}

	public void processResult(InputStream in, long time)
			throws PssInternalException
	{

		try
		{
			(new EnhancedFile(m_targetFileName)).createFoldersForFile();

			// Missing parent folders are created first, since the target may point into folders
			// that do not exist locally.
			FileOutputStream fout =
					new FileOutputStream(m_targetFileName,
							m_appendToLocalFile);

			EnhancedInputStream ein = new EnhancedInputStream(in);
			ein.copyTo(fout);

			// take the last modified time from the remote file
			(new File(m_targetFileName)).setLastModified(time);

			// Set only after both the copy and the timestamp succeed; doneOK reports it to
			// Requests.checkAllDone.
			m_done = true;
		}
		catch (Exception e)
		{
			// Any failure here, including one from copyTo, is wrapped with the target name.
			throw new InfraException(e, "cannot write to local file ("
					+ m_targetFileName + ")");
		}

		return;
	}

	public boolean doneOK()
	{
		return m_done;
	}
}
