/*
 * One file entry in a file action. It holds a name, an optional CD version, an optional client CD
 * path and a flag that chooses the CD over an update, and it serializes them as a file element.
 * Entries sort by file name, which is also the key ActionsFiles stores them under. Subclasses add
 * their own child elements after calling super.toXml.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public abstract class ActionFile implements Comparable
{
	private static final String FILE_NAME = "file-name"; //$NON-NLS-1$
	private static final String CD_VERSION = "cd-version"; //$NON-NLS-1$
	private static final String CLIENT_CD = "client-cd"; //$NON-NLS-1$
	private String m_fileName;
	private String m_cdVersion;
	private String m_clientCdPath;
	private boolean m_getFromCdInsteadOfUpdate;

	public ActionFile( String fileName, boolean getFromCdInsteadOfUpdate, String cdVersion, String clientCd )
	{
		m_fileName = fileName;
		m_getFromCdInsteadOfUpdate = getFromCdInsteadOfUpdate;
		m_cdVersion = cdVersion;
		m_clientCdPath = clientCd;
	}

	/**
	 * Reads only the file name and the client-cd path. The CD version stays null and the from-cd
	 * flag stays false, so toXml on a parsed entry writes get-from-cd false and no cd-version.
	 */
	public ActionFile( Element xml )
	{
		m_fileName = xml.getChildText( FILE_NAME );
		m_clientCdPath = xml.getChildText( CLIENT_CD );

	}

	public Element toXml()
	{
		Element fileTransfer = new Element( "file" );
		fileTransfer.addContent( new Element( FILE_NAME ).setText( m_fileName ) );
		// Always written, as the text "true" or "false".
		fileTransfer.addContent( new Element( "get-from-cd" ).setText( Boolean.toString( m_getFromCdInsteadOfUpdate ) ) );
		// Optional elements are left out when their value is null; an empty string is still
		// written.
		if ( m_cdVersion != null )
		{
			fileTransfer.addContent( new Element( CD_VERSION ).setText( m_cdVersion ) );
		}

		if ( m_clientCdPath != null )
		{
			fileTransfer.addContent( new Element( CLIENT_CD ).setText( m_clientCdPath ) );
		}

		return fileTransfer;
	}

	@Override
	public String toString()
	{
		String result = m_fileName + " from-cd:" + m_getFromCdInsteadOfUpdate ; //$NON-NLS-1$
		if ( m_cdVersion != null )
		{
			result += " cd-version " + m_cdVersion; //$NON-NLS-1$
		}
		// The client path is appended only when EnhancedString finds it non-empty, while toXml
		// writes any non-null value. For example "a.bin from-cd:false cd-version 3" has no client
		// part when the path is "".
		if ( !new EnhancedString( m_clientCdPath ).isEmptyOrNull() )
		{
			result += " client-cd " + m_clientCdPath; //$NON-NLS-1$
		}
		return result;
	}

	public String getFileName()
	{
		return m_fileName;
	}

	/**
	 * Uses case-sensitive String ordering, so "B.txt" sorts before "a.txt"; both names must be
	 * non-null.
	 */
	public int compareTo( ActionFile fileAction )
	{
		return getFileName().compareTo( fileAction.getFileName() );
	}

	public String getClientCdPath()
	{
		return m_clientCdPath;
	}

	/**
	 * Raw Comparable entry point used by Collections.sort; any argument that is not an ActionFile
	 * throws ClassCastException.
	 */
	public int compareTo( Object other )
	{
		return compareTo( (ActionFile)other );
	}
}
