/*
 * File entry that adds a transfer progress value, written as file-progress. The value starts at 0
 * and is not read from XML, so a parsed entry reports 0 until setProgress is called.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import org.jdom.Element;

public class ActionFileTransfer extends ActionFile
{
	private int m_progress = 0;

	public ActionFileTransfer( String fileName, Boolean getFromCdInsteadOfUpdate, String cdVersion, String clientCd )
	{
		super( fileName, getFromCdInsteadOfUpdate, cdVersion, clientCd );
	}

	public ActionFileTransfer( Element xml )
	{
		super( xml );
	}

	/**
	 * No range check is made; any int is written as it is.
	 */
	public void setProgress( int progress )
	{
		m_progress = progress;
	}

	@Override
	public Element toXml()
	{
		Element result = super.toXml();
		result.addContent( new Element( "file-progress" ).setText( Integer.toString( m_progress ) ) );
		return result;
	}
}
