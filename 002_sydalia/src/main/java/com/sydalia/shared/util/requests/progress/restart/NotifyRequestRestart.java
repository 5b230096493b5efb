/*
 * Builds a notification that offers a restart with a timeout in milliseconds. Building its XML
 * also publishes the handling class and user id to ActionRestart's static fields. That is where
 * ActionRestart reads them when the user's answer arrives.
 */
package com.sydalia.shared.util.requests.progress.restart;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;

import org.jdom.Element;

public class NotifyRequestRestart extends NotifyRequest
{
	public static final String		RESTART = "restart";
	public static final String		TIMEOUT	= "timeout";

	private int 							m_userId;
	private int  							m_timeout;
	private Class <? extends InterfaceRestartRecover>	m_handlingClass;
	
	// timeout in millis
	public 	 NotifyRequestRestart(Integer timeout, Class <? extends InterfaceRestartRecover> handlingClass, int userId)
	{
		if ( timeout == null )
		{
			// A null timeout defaults to 5 * 60 * 1000 = 300000 ms, that is five minutes.
			m_timeout = 5 * 60 * 1000;
		}
		else
		{
			m_timeout = timeout.intValue();
		}
		
		m_handlingClass	= handlingClass;
		m_userId = userId;
	}
	
	public Element toXml() throws PssInternalException
	{
		Element element		= super.toXml();
		Element restart		= new Element(RESTART);
		// Appends a restart element holding a timeout element with the millisecond value, for
		// example 300000 for the default.
		restart.addContent(new Element(TIMEOUT).setText(Integer.toString(m_timeout)));
		element.addContent(restart);

		// Save data for restart action
		ActionRestart.m_handlingClass	= m_handlingClass;
		ActionRestart.m_userId			= Integer.valueOf(m_userId);
		
		return element;
	}
}
