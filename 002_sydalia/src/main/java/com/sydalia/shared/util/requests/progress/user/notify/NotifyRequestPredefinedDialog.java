/*
 * Message notification that also names a dialog to show and can carry data for it. It always uses
 * the default ERROR icon, and its XML appends a predefined-dialog element and an optional
 * dialog-data element after the message and icon.
 */
package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

public class NotifyRequestPredefinedDialog extends NotifyRequestMessageNotification
{
	private String m_dialogName;
	private Element m_dialogData;

	public NotifyRequestPredefinedDialog( UiButtons allowedButtons, UiMessage message, String dialogName, Element dialogData )
	{
		super( allowedButtons, message );
		m_dialogName = dialogName;
		m_dialogData = dialogData;
	}

	@Override
	public Element toXml() throws PssInternalException
	{
		Element result = super.toXml();
		result.addContent( new Element( "predefined-dialog" ).setText( m_dialogName ) );
		if ( m_dialogData != null )
		{
			Element dialogData = new Element( "dialog-data" );
			// JDOM's removeContent detaches every child of the supplied element and moves it under
			// dialog-data, which leaves the caller's element empty; a second toXml call therefore
			// writes an empty dialog-data.
			dialogData.addContent( m_dialogData.removeContent() );
			result.addContent( dialogData );
		}
		return result;
	}
}
