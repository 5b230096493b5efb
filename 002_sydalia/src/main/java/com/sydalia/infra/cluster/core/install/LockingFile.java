package com.sydalia.infra.cluster.core.install;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * file locker which the lock is released when closing the calling process
 * 
 */
public class LockingFile
{
	private String m_path;
	private FileLock m_lock = null;
	private RandomAccessFile m_file;
	
	public LockingFile(String path)
	{
		m_path = path;
	}
	
	/**
	 * this methods waits if explicitly waiting is asked or continues,
	 * in any case need to check if lock exists (locking succeeded)
	 * @return if locking succeeded (returns true in wait mode always)
	 * @throws PssInternalException
	 */
	public boolean lock(boolean wait) throws PssInternalException
	{
		try
		{
			File file = new File(m_path);
			m_file = new RandomAccessFile(file, "rw");
			FileChannel channel = m_file.getChannel();
			if (wait)
			{
				// wait for lock
				m_lock = channel.lock();
				return true;
			}
			
			// only check if can lock, if not continue anyway
			m_lock = channel.tryLock();
		}
		catch (Exception e)
		{
			InfraException infraException = new InfraException(e, new StringBuffer().append("failed locking file ").append(m_path).toString());
			throw infraException;
		}

		// The file is left open when tryLock fails, and release() returns early without closing
		// it.
		if (m_lock == null)
		{
			return false;
		}
		
		// lock exists 
		return true;
	}
	
	public void release() throws PssInternalException
	{
		if (m_lock == null)
		{
			return;
		}

		try
		{
			m_lock.release();
			m_lock = null;
		}
		catch (IOException e)
		{
			InfraException infraException = new InfraException(e, new StringBuffer().append("failed releasing lock on file ").append(m_path).toString());
			throw infraException;
		}
		finally
		{
			try
			{
				// Closing the file also releases the channel, so it runs even if releasing the
				// lock failed.
				m_file.close();
			}
			catch (Exception e) { }
		}
	}
}
