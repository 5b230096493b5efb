/*
 * File entry that also carries a size, written as a size element. An entry parsed from XML reads
 * the size when that element is present and otherwise keeps 0; toXml always writes the size.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import org.jdom.Element;

public class ActionFileSize extends ActionFile
{
	private static final String SIZE = "size"; //$NON-NLS-1$
	private long m_size;

	public ActionFileSize( String fileName, Boolean getFromCdInsteadOfUpdate, String cdVersion, String clientCd )
	{
		super( fileName, getFromCdInsteadOfUpdate, cdVersion, clientCd );
	}

	public ActionFileSize( Element xml )
	{
		super( xml );

		String size = xml.getChildText( SIZE );
		if ( size != null )
		{
			// Long.parseLong throws NumberFormatException on text that is not a plain number, such
			// as " 12" with a leading space.
			m_size = Long.parseLong( size );
		}
	}


	@Override
	public Element toXml()
	{
		Element result = super.toXml();
		result.addContent( new Element( SIZE ).setText( Long.toString( m_size ) ) );
		return result;
	}

	public long getSize()
	{
		return m_size;
	}

	public void setSize( long size )
	{
		m_size = size;
	}
}
