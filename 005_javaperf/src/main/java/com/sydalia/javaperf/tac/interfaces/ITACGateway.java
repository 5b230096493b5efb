package com.sydalia.javaperf.tac.interfaces;

/**
 * The interface to TAC's gateway.  An instance holds a collection of
 * persistors and acts as a façade to those objects.
 */
public interface ITACGateway
{
    /**
     * Adds the given persistors to those the gateway serializes through.
     */
    void addPersistors(ITACPersistor instances[]);
    
	/**
	 * Serializes the given object to the appropriate persistor.
	 * 
	 * @param collection the data to serialize
	 */
	void serialize(Object collection);

	/**
	 * Checks whether the gateway has any persistors.
	 * @return boolean
	 */
	boolean hasPersistors();
	
	/**
	 * Closed persistors are flagged so their stored data can be collected.
	 */
	public void markClosedPersistorsReadyForHarvest();

	/**
	 * Closes, tags and removes every persistor.
	 */
	public void clearPersistors();

	/**
	 * Starts the timers and the thread that serialize events.
	 */
	public void enableTAC();

	/**
	 * Stops the timers and the thread, and clears the persistors.
	 */
	public void disableTAC();
	

}
