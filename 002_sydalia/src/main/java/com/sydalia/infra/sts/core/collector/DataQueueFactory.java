package com.sydalia.infra.sts.core.collector;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Gives the data queue of each queue type.
 */
public class DataQueueFactory
{
	public static StsQueue getDataQueue(StsQueueType queueType) throws PssInternalException
	{
		// Any type but the three throws InfraException.
		if (StsQueueType.GENERAL.equals(queueType))
			return StsQueue.getGeneralInstance();
		if (StsQueueType.SMARTLINK.equals(queueType))
			return StsQueue.getSmartlinkInstance();
		if (StsQueueType.CORRELATION.equals(queueType))
			return StsQueue.getCorrelationInstance();
		throw new InfraException(null, "unknown queue type " + queueType);
	}

	/**
	 * Writes the data of every queue to its backup folder, as on shutdown.
	 */
	public static void backupAllQueues() throws PssInternalException
	{
		// The queues are backed up in turn; a failure stops the backups after it.
		StsQueue.getGeneralInstance().backup();
		StsQueue.getSmartlinkInstance().backup();
		StsQueue.getCorrelationInstance().backup();
	}
}
