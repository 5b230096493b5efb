/*
 * A java.io.File whose equality and hash come from its absolute path. It adds a lock flag driven
 * by its own SynchronizedAction, and it serializes create and delete calls on the object.
 */
package com.sydalia.shared.util.locking;

import java.io.File;
import java.io.IOException;

public class SafeFile extends File
{
	private boolean m_locked = false;
	private SynchronizedAction m_monitor = new SynchronizedAction();

	public SafeFile( String name )
	{
		super( name);
	}
	
	public SafeFile( String name , boolean archiveFileType)
	{
		super( name );
	}
	
	public SafeFile( String dir , String name , boolean archiveFileType)
	{
		super( dir , name );
	}
	
	public SafeFile( SafeFile dir , String f , boolean archiveFileType)
	{
		super( dir , f );
	}
	
	public SafeFile( File file )
	{
		super( file.getPath() );
	}
	
	public int hashCode()
	{
		// This matches equals, so the relative and absolute names of one file give the same hash.
		return getAbsolutePath().hashCode();
	}
	
	public int getOrigHash()
	{
		// Unlike hashCode, this value differs between two instances that name the same path,
		// because each instance owns its own monitor.
		return m_monitor.hashCode();
	}
	
	public boolean equals(Object that)
	{
		return  getAbsolutePath().equals(((File)that).getAbsolutePath());
	}
	
	public void lock()
	{
		m_monitor.lock();
		m_locked = true;
	}
	
	public void unLock()
	{
		m_monitor.release();
		m_locked = false;
	}
	
	public synchronized boolean isLocked()
	{
		return m_locked;
	}
	
	//sync the function to avoid threads conflict on the same file
	public synchronized boolean createNewFile() throws IOException
	{
		// This serializes only calls made through this same instance, since the lock is the
		// object's own monitor.
		return super.createNewFile();
	}
	
	//sync the function to avoid threads conflict on the same file
	public synchronized boolean delete()
	{
		return super.delete();
	}
	
	public synchronized void deleteOnExit(){		
		super.deleteOnExit();
	}


}
