/*
 * Holds a keyed set of objects with a time-to-live counted from its last access. Its id is either
 * supplied or built from the current time and a secure random long. The constructor registers the
 * session with SessionManager at once, whose lookups refresh the access time; destroy removes both
 * its file and its registry entry. A session can be written with Java serialization to a per-id
 * file under a fixed relative folder and read back by loadFromFile. Both refuse a path whose
 * canonical parent is not that folder.
 */
package com.sydalia.shared.util.session;

import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.collection.SafeSerializedHashMap;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;

@SuppressWarnings("unchecked")
public class Session implements Serializable
{
	private static final long serialVersionUID = 3154396989803867564L;
	private long m_ttlMilliseconds;
	private long m_lastAccess;
	private String m_id;
	private SafeSerializedHashMap m_objects = new SafeSerializedHashMap();
	
	public Session(long ttlMillis)
	{
		this(ttlMillis,null);
	}
	public Session(long ttlMillis, String forcedSessionId)
	{
		if (forcedSessionId==null)
		{
			m_id = generateId();	
		}
		else
		{
			m_id = forcedSessionId;
		}
		m_ttlMilliseconds = ttlMillis;
		m_lastAccess = System.currentTimeMillis();
		// Registration happens inside the constructor, so the session is visible in SessionManager
		// as soon as it exists; a forced id equal to an existing one replaces that registry entry.
		SessionManager.register(this);
	}
	
public boolean isExpired()
	{
		// Example: last access 1000 and ttl 500 mean the session counts as expired from time 1500
		// on; a ttl of zero or less makes it expired immediately.
		if ((m_lastAccess + m_ttlMilliseconds) > System.currentTimeMillis())
		{
			return false;
		}
		
		return true;
	}
	public HashMap getObjects()
	{
		// Returns the field itself, so changes made through it change the session's contents
		// directly.
		return m_objects;
	}
	public void setSessionObject(String name,Object object) throws PssInternalException
	{
		 m_objects.put(name,object);
	}
	public void setSessionObjectByClass(Object o) throws PssInternalException
	{
		// Stored under the fully qualified class name, which is the key getSessionObject(Class)
		// and removeSessionObject(Class) look up; a subclass instance goes under its own name, not
		// its parent's.
		setSessionObject(o.getClass().getName(),o);
	}
	public Object getSessionObject(String name,boolean mandatory) throws PssInternalException
	{
		Object result = m_objects.get(name);
		// With mandatory false an absent key just returns null; with true it raises error 17401
		// and logs the keys that do exist.
		if (mandatory)
		{
			if (result==null)
			{
				InfraException e = new InfraException(null,"object("+name+") not found in session("+m_id+"). this might be caused since i3 FocalPoint was restarted.");
				e.setErrorNumber(17401);
				String existing = "existing keys are: "+(new EnhancedSet(m_objects.keySet())).toNiceString();
				e.addLogAdditionalParameter(existing);
				throw e;
			}
		}
		return result;
	}
	public Object getSessionObject(Class objectClass,boolean mandatory) throws PssInternalException
	{
		return getSessionObject(objectClass.getName(),mandatory);
	}
	public Object removeSessionObject(String name) throws PssInternalException
	{
		return m_objects.remove(name);
	}
	public Object removeSessionObject(Class theClass) throws PssInternalException
	{
		return removeSessionObject(theClass.getName());
	}
	
	public  String generateId()
	{
		// Id format is '<millis>_<random long>', for example '123_-45'; the random part is signed,
		// so an id can contain a minus sign.
		String id = (new Long(System.currentTimeMillis()).toString());
		long rnd = (new SecureRandom()).nextLong();
		id = id+"_"+(new Long(rnd)).toString();
		return id;
	}
	public String getId()
	{
		return m_id;
	}
	
	public void destroy()  throws PssInternalException
	{
		// delete the session file
		File f = new File(getFileName(getId()));
		// The file is deleted only when its canonical parent is the session folder, so an id
		// containing path segments such as '../' cannot point the delete elsewhere.
		if (isInSessionFolder(f))
		{
			f.delete();
		}
		// The registry entry is removed even when the file was not deleted.
		SessionManager.destroy(this);
	}
	
	public static String getFileName(String id)
	{
		// Relative path, so the folder resolves against the process working directory.
		return "./products/i3fp/tmp/session_"+id+".txt";
	}
	private static boolean isInSessionFolder(File file)
	{
		try
		{
			// Builds a name without an id only to take its parent folder, then compares canonical
			// parents so an id whose separators lead out of the folder is rejected.
			File folder = new File(getFileName("")).getParentFile().getCanonicalFile();
			File parent = file.getCanonicalFile().getParentFile();
			return folder.equals(parent);
		}
		catch (IOException e)
		{
			// A failure to resolve canonical paths counts as being outside the folder.
			return false;
		}
	}
	public void saveToFile() throws PssInternalException
	{
		// Refuses to write when the id would place the file outside the session folder.
		if (isInSessionFolder(new File(getFileName(m_id)))==false)
		{
			throw new InfraException(null,"failed to serialize session");
		}
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getFileName(m_id)));
			oos.writeObject(this);
			oos.close();
		}
		catch (Exception e)
		{
			// Any failure while opening or writing the stream is reported as an InfraException.
			throw new InfraException(e,"failed to serialize session");
			
		}
	}
	public static Session loadFromFile(String id) throws PssInternalException
	{
		File file = new File(getFileName(id));
		if (isInSessionFolder(file)==false)
		{
			// An invalid path and a missing file both return null, leaving SessionManager to
			// decide whether a missing session is an error.
			return null;
		}
		if (file.exists()==false)
		{
			return null;
		}
		try
		{
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
			// The loaded session keeps the last-access time it was saved with and is not
			// registered here; SessionManager.getSession does that.
			Session session = (Session)ois.readObject();
			ois.close();
			return session;
		}
		catch (Exception e)
		{
			SessionLogger.getLogger().fine("failed loading from file "+id,e);
			throw new InfraException(e,"failed to load serialized session");
		}
	}
	
	public void print(PrintStream out)
	{
		out.println("===> session data <===");
		out.println("ID:"+m_id);
		out.println("last access:"+m_lastAccess);
		Iterator i = m_objects.keySet().iterator();
		while (i.hasNext())
		{
			String key = (String)i.next();
			Object value = m_objects.get(key);
			// Values are printed through their string conversion.
			out.println(key+":"+value);
		}
	}
	public void setAccessed()
	{
		// Called on every SessionManager lookup, which restarts the full TTL window.
		m_lastAccess = System.currentTimeMillis();
	}
}
