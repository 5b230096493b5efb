/*
 * Keeps a static, process-wide registry of sessions keyed by id, backed by a synchronized
 * Hashtable. On a miss, lookups fall back to the session's serialized file and register what they
 * load. Every successful lookup refreshes the access time. Expired sessions are dropped by
 * destroyExpired, which DestroySessionsTask runs.
 */
package com.sydalia.shared.util.session;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public class SessionManager
{
	private static Hashtable m_sessions = new Hashtable();
	
	public static void register(Session session)
	{
		m_sessions.put(session.getId(),session);
		SessionLogger.getLogger().fine("session added "+session.getId());
	}
	public static Session getSession(String id)  throws PssInternalException
	{
		return 	getSession(id,true);
	}
	public static Session getSession(String id,boolean mandatory)  throws PssInternalException
	{
		// On a memory miss the file on disk is tried, and a loaded session is registered so later
		// lookups find it in memory.
		Session s =  (Session)m_sessions.get(id);
		if (s==null)
		{
			SessionLogger.getLogger().finest("trying to load session from file "+id);
			s = Session.loadFromFile(id);
			if (s == null)
			{
				if (mandatory==false)
				{
					return null;
				}
				throw new InfraException(null,"session ("+id+") does not exist");
			}
			register(s);
		}
		SessionLogger.getLogger().finest("session returned "+id);
		// Refreshing here makes any fetch count as activity, postponing expiry by a full TTL.
		s.setAccessed();
		return s;
	}
	public static void destroy(Session session)  throws PssInternalException
	{
		if (session==null)
		{
			throw new InfraException(null,"wrong usage");
		}
		// Removes only the registry entry; file deletion is done by Session.destroy before it
		// calls this.
		m_sessions.remove(session.getId());
		
	}
	public static void destroyExpired()  throws PssInternalException
	{
		// Expired sessions are gathered first and removed in a second pass, so the table is not
		// changed while its values are being iterated.
		LinkedList toRemove = new LinkedList();
		Iterator i = m_sessions.values().iterator();
		while (i.hasNext())
		{
			Session session = (Session)i.next();
			if (session.isExpired())
			{
				toRemove.add(session);
			}
		}
		Iterator j = toRemove.iterator();
		while (j.hasNext())
		{
			Session session = (Session)j.next();
			destroy(session);	
		}
	}
	
	public static void list(PrintStream out)  throws PssInternalException
	{
		out.println("seesions start");
		Iterator i = m_sessions.values().iterator();
		while (i.hasNext())
		{
			Session session = (Session)i.next();
			try
			{
				session.print(out);
			}
			catch (Exception e)
			{
				PssInternalException.printMessageStackTrace(e);
			}
			out.println();
		
		}
		out.println("seesions end");
	}

	public static long getSessionTtlMilliseconds()  throws PssInternalException
	{			
		long ttlMinutes = QuickRegistry.getValueLong("/registry/products/infrastructure/requests/settings/session-ttl-minutes");
		// The registry holds minutes; for example 30 minutes gives 30*60*1000 = 1,800,000 ms,
		// computed in long arithmetic.
		return ttlMinutes*60*1000;
	}
	
}
