/*
 * Process-wide buffer of keys of handled packages. Workers append keys, and sendHandled drains
 * them into one string.
 */
package com.sydalia.infra.thin.core.server.consumer;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class ThinActiveInstances
{
	private static volatile ThinActiveInstances m_instance;
	
	private LinkedList<String> m_handledKeys;
	
	public static synchronized ThinActiveInstances getInstance() throws PssInternalException
	{
		if (m_instance == null)
		{
			m_instance = new ThinActiveInstances();
		}
		
		return m_instance;
	}
	
	private ThinActiveInstances()
	{
		m_handledKeys = new LinkedList<String>();
	}
	
	public synchronized void handled(String handledKey)
	{
		m_handledKeys.add(handledKey);
	}
	
	/**
	 * Each key is preceded by a newline, so keys a and b give "\na\nb" and an empty buffer gives
	 * "". The buffer is replaced, so each key is returned once.
	 */
	public synchronized String sendHandled()
	{
		StringBuffer result = new StringBuffer();
		for (String key:m_handledKeys)
		{
			result.append("\n" + key);
		}
		
		m_handledKeys = new LinkedList<String>();
		return result.toString();
	}
}
