package com.sydalia.shared.partition;

import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// this is the class to manage the partition name to read lock and write lock

public class PartitionLockManagerHolder {
	/**
	 * Shared by every holder in the JVM, so two holders with the same key use the same lock.
	 * Entries are never removed.
	 */
	private static HashMap<String, ReentrantReadWriteLock> hashLock = new HashMap<String, ReentrantReadWriteLock>();
	/**
	 * Each holder instance belongs to a single thread; these lists are not synchronized.
	 */
	private ArrayList<String> m_ExclusiveLockList = new ArrayList<String>();
	private ArrayList<String>  m_ShareLockList = new ArrayList<String>();
	private ArrayList<String> m_ExclusiveReleaseList = new ArrayList<String>();
	private ArrayList<String> m_ShareReleaseList = new ArrayList<String>();		
	
	protected static final Logger m_logger = LogService.loadLogger("com.sydalia.shared.partition",null,
			"IN","INBA",null,null,false,null,InstanceServersController.getInstance());

	
	/**
	 * Synchronized so two threads asking for a new key at once get the same lock object.
	 */
	private static synchronized ReentrantReadWriteLock getLocker(String lockerName)
	{
		ReentrantReadWriteLock returnValue = hashLock.get(lockerName);
		if (returnValue == null)
		{
			returnValue = new ReentrantReadWriteLock();
			hashLock.put(lockerName, returnValue);
		}
		
		return returnValue;
	}
	
	public void fillPartitionNamesForExclusive(List<Partition> partitionsList, String tableName)
	{
		//if the value is not already exists in exluive list and not exists in release list, than add it.
		Iterator<Partition> i = partitionsList.iterator();
		while (i.hasNext())
		{
			// The key is the partition name followed directly by the table name with no separator,
			// so "P1"+"AB" and "P1A"+"B" map to the same lock.
			String partitionNameLockVal = new StringBuffer().append(i.next().getPartitionName()).append(tableName).toString();
			// A key already waiting to be locked or already held is skipped, so a lock is never
			// taken twice and unlock counts stay balanced.
			if (!m_ExclusiveLockList.contains(partitionNameLockVal) && !m_ExclusiveReleaseList.contains(partitionNameLockVal))
			{
				m_logger.fine(new StringBuffer().append("Add partition for write ").append(partitionNameLockVal).append(" to the lock list (not locked yet)").toString());
				m_ExclusiveLockList.add(partitionNameLockVal);
			}
		}
	}
	
	public void fillPartitionNamesForShare(List<Partition> partitionsList, String tableName)
	{
		//if the value is not already exists in share list and not exists in release list, than add it.
		Iterator<Partition> i = partitionsList.iterator();
		while (i.hasNext())
		{
			String partitionNameLockVal = new StringBuffer().append(i.next().getPartitionName()).append(tableName).toString();
			if ( !m_ShareLockList.contains(partitionNameLockVal) && !m_ShareReleaseList.contains(partitionNameLockVal))
			{
				m_logger.fine(new StringBuffer().append("Add partition for read ").append(partitionNameLockVal).append(" to the lock list (not locked yet)").toString());
				m_ShareLockList.add(partitionNameLockVal);				
			}
		}
	}
	
	public void addOnePartitionNameForExclusive(String partitionName, String tableName) {
		// if the value is not already exists in exluive list and not exists in
		// release list, than add it.
		String partitionNameLockVal = new StringBuffer().append(partitionName).append(tableName).toString();
		if (!m_ExclusiveLockList.contains(partitionNameLockVal) && !m_ExclusiveReleaseList.contains(partitionNameLockVal)) {
			m_logger.fine(new StringBuffer().append("Add partition for write ").append(partitionNameLockVal).append(" to the lock list (not locked yet)").toString());
			m_ExclusiveLockList.add(partitionNameLockVal);
		}
	}
	
	public void addOnePartitionNameForShare(String partitionName, String tableName) {
		// if the value is not already exists in share list and not exists in
		// release list, than add it.
		String partitionNameLockVal = new StringBuffer().append(partitionName).append(tableName).toString();
		if (!m_ShareLockList.contains(partitionNameLockVal) && !m_ShareReleaseList.contains(partitionNameLockVal)) {
			m_logger.fine(new StringBuffer().append("Add partition for read ").append(partitionNameLockVal).append(" to the lock list (not locked yet)").toString());
			m_ShareLockList.add(partitionNameLockVal);
		}
	}
		
	/**
	 * Locks are taken in list order and block until free; threads that add the same keys in
	 * different orders can deadlock.
	 */
	public void aquireExclusive()
	{
		//go over exclusive lock list for lock
		//than move the item from lock list to release list
		Iterator<String> itor = m_ExclusiveLockList.iterator();
		while (itor.hasNext())
		{
			String lockerName = itor.next();
			
			ReentrantReadWriteLock locker = getLocker(lockerName);
			
			m_logger.fine(new StringBuffer().append("try to lock for write: ").append(lockerName).toString());
			// Blocks until all readers and other writers on this key have released it.
			locker.writeLock().lock();
			m_logger.fine(new StringBuffer().append("succeed to lock for write: ").append(lockerName).toString());
			
			m_ExclusiveReleaseList.add(lockerName);
			// Moving the key to the release list right after lock() means a later releaseExclusive
			// unlocks exactly what was acquired.
			itor.remove();
		}
		
		m_ExclusiveLockList.clear();
	}
	
	
	public void aquireShare()
	{
		//go over sahre lock list for lock
		//than move the item from lock list to release list
		Iterator<String> itor = m_ShareLockList.iterator();
		while (itor.hasNext())
		{
			String lockerName = itor.next();
			
			ReentrantReadWriteLock locker = getLocker(lockerName);
			m_logger.fine(new StringBuffer().append("try to lock for read: ").append(lockerName).toString());					
			locker.readLock().lock();
			m_logger.fine(new StringBuffer().append("succeed to lock for read: ").append(lockerName).toString());
			
			m_ShareReleaseList.add(lockerName);
			itor.remove();
		}
		
		m_ShareLockList.clear();
	}
	
	public void releaseExclusive()
	{
		//go over the release list and unlock each item
		//than clear the release list
		for (int i=0;i < m_ExclusiveReleaseList.size();i++)
		{
			String lockerName = m_ExclusiveReleaseList.get(i);
			ReentrantReadWriteLock locker = getLocker(lockerName);
			m_logger.fine(new StringBuffer().append("try to unlock (write): ").append( lockerName).toString());
			locker.writeLock().unlock();
			m_logger.fine(new StringBuffer().append("succeed to unlock (write): ").append(lockerName).toString());
		}
		
		m_ExclusiveReleaseList.clear();
	}
	
	public void releaseShare()
	{
		//go over the release list and unlock each item
		//than clear the release list
		for (int i=0;i < m_ShareReleaseList.size();i++)
		{
			String lockerName = m_ShareReleaseList.get(i);
			ReentrantReadWriteLock locker = getLocker(lockerName);
			m_logger.fine(new StringBuffer().append("try to unlock (read): ").append(lockerName).toString());
			locker.readLock().unlock();
			m_logger.fine(new StringBuffer().append("succeed to unlock (read): ").append(lockerName).toString());			
		}
		
		m_ShareReleaseList.clear();
	}	
	
	public void releaseShareAndExclusive()
	{
		releaseShare();
		releaseExclusive();
	}
	
	/**
	 * Write locks are taken before read locks; the same key in both lists on one thread deadlocks,
	 * since a read lock taken while holding the write lock is allowed, but the reverse is not.
	 */
	public void aquireShareAndExclusive()
	{
		aquireExclusive();
		aquireShare();
	}	

}
