/*
 * Parses an XML string inside a ThreadTimedCommand so the caller can bound how long parsing may
 * take. XmlBuilder.loadStringWithTimeout starts it, waits until completion or timeout, then reads
 * getElement. The constructor's timeout is what getTimeout hands the base class.
 */
package com.sydalia.shared.util.xml;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.ThreadTimedCommand;

import org.jdom.Element;

public class XmlLoadingThread extends ThreadTimedCommand
{
	//=========================================================================
	// MEMBERS
	//=========================================================================
	private String m_data;
	private Element m_root;
	private long m_timeout;
	
	//=========================================================================
	// PUBLIC
	//=========================================================================
	public XmlLoadingThread(String data, long timeOutInMilis)
	{
		m_data = data;
		m_timeout = timeOutInMilis;
	}

	protected long getTimeout() throws PssInternalException
	{
		return m_timeout;
	}
	
	protected void performTimedWork() throws Exception
	{
		m_root = XmlBuilder.loadString(m_data).getRoot();
	}
	
    /**
     * m_root stays null until performTimedWork finishes, so this returns null if parsing has not
     * completed.
     */
    public Element getElement() 
    { 
        return m_root;
    }    

}
