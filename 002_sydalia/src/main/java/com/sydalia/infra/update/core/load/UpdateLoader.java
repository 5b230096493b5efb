package com.sydalia.infra.update.core.load;

import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.UpdatesSet;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads updates from their folders in the distribution source.
 */
public class UpdateLoader
{
	/** An update's folder does not change once its manifest is ready, so each is read once. */
	private static final Map<UpdateId, Update> m_cache = new HashMap<UpdateId, Update>();

	/**
	 * @return the update, read from its folder the first time
	 */
	public static synchronized Update loadUpdate(UpdateId updateId) throws PssInternalException
	{
		// The lock covers both the read and the store, so one id's folder is read once. It also
		// serializes loads of different ids.
		Update update = m_cache.get(updateId);
		if (update == null)
		{
			update = loadUpdateWithoutCache(updateId);
			m_cache.put(updateId, update);
		}
		return update;
	}

	/**
	 * @return the update read from its folder
	 */
	public static Update loadUpdateWithoutCache(UpdateId updateId) throws PssInternalException
	{
		// Bypasses the cache and does not store the result.
		return new Update(DistributionSource.getInstance().getFolderUpdate(updateId));
	}

	public static UpdatesSet loadUpdates(UpdatesIds updatesIds) throws PssInternalException
	{
		UpdatesSet updates = new UpdatesSet();
		for (UpdateId updateId : updatesIds)
			updates.add(loadUpdate(updateId));
		return updates;
	}
}
