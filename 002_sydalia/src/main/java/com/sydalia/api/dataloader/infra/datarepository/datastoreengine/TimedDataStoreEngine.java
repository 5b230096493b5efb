package com.sydalia.api.dataloader.infra.datarepository.datastoreengine;

/**
 * A data store engine that keeps the update time of its records.
 */
public interface TimedDataStoreEngine extends DataStoreEngine
{
	/**
	 * @return the latest update time of the stored records, or maxUpateTime when it is later
	 */
	long getMaxUpdateTime(long maxUpateTime);
}
