/*
 * Notification whose XML is the base NotifyRequest element with the wrapped file action's XML
 * appended as a child; that child is an element named after the action, holding one file element
 * per entry.
 */
package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionsFiles;

import org.jdom.Element;

public class NotifyRequestFiles extends NotifyRequest
{
	/**
	 * Must be non-null by the time toXml runs.
	 */
	private ActionsFiles m_action;

	public NotifyRequestFiles( ActionsFiles action )
	{
		m_action = action;
	}

	@Override
	public Element toXml() throws PssInternalException
	{
		Element result = super.toXml();
		result.addContent( m_action.toXml() );
		return result;
	}


}
