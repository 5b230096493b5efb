/*
 * Deletes one file; remotely only its standardized name is sent. localPerform deletes the file
 * locally. If the file still exists afterwards, a file whose path looks like a tac file gets an
 * empty marker file, and the deletion counts as handled. Any other remaining file raises an
 * InfraException.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FileOutputStream;

import org.jdom.Element;

public class RequestDeleteRemoteFile extends Request
{
	public static final String ID_PREFIX = "delete-remote-file";
	private String m_fileName;

	public RequestDeleteRemoteFile(String fileName) throws PssInternalException
	{
		m_fileName = (new EnhancedFile(fileName)).getStandardName(true, false);
		return;
	}

	public void localPerform() throws PssInternalException
	{
		File file = new File(m_fileName);
		file.delete();

		// The result of delete is ignored and existence is checked instead, so a file that was
		// already absent also passes.
		if (file.exists())
			handleTacBypass();

		return;
	}

	private boolean isTacFile()
	{
		// The lowercased path is matched, so for example X.TAC or a path containing /JE-JDBC both
		// qualify.
		if (EnhancedString.lower(m_fileName).indexOf("/je-jdbc") != -1)
			return true;

		if (EnhancedString.lower(m_fileName).endsWith(".tac"))
			return true;

		return false;
	}

	private boolean createIndicationFile() throws PssInternalException
	{
		// A name with no dot gets no marker, so the bypass fails even when the path matched on
		// /je-jdbc.
		int pos = m_fileName.lastIndexOf(".");

		if (pos == -1)
			return false;

		// The marker sits beside the file: for a.tac it is a.tac.harvester_failure. Opening and
		// closing the stream creates an empty file, or empties an existing one.
		String indicationFile = m_fileName + ".harvester_failure";

		try
		{
			(new FileOutputStream(indicationFile)).close();
		}

		catch (Exception e)
		{
			// Failure to create the marker is not raised here; returning false makes
			// handleTacBypass throw the delete error.
			return false;
		}

		HarvesterLogger.logConfig("tac bypass invoked for file ("
				+ m_fileName + ")");
		return true;
	}

	// a tac file that cannot be deleted is marked by an indication file instead
	private void handleTacBypass() throws PssInternalException
	{
		if (isTacFile())
		{
			if (createIndicationFile())
				return;
		}

		// Reached when the file is not a tac file or no marker could be made.
		throw new InfraException(null, "failed to delete file(" + m_fileName
				+ ")");
	}

	public Element toXml()
	{
		Element request = new Element("request");
		request.setAttribute("type", RequestDeleteRemoteFile.ID_PREFIX);
		request.addContent((new Element("file-name"))
				.setText(m_fileName));
		return request;
	}

	public boolean returnStream()
	{
		return false;
	}

	public String getId()
	{
		return RequestDeleteRemoteFile.ID_PREFIX + m_fileName;
	}

	public boolean doneOK()
	{
		return true;
	}
}
