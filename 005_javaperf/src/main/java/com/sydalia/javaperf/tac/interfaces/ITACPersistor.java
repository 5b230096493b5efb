package com.sydalia.javaperf.tac.interfaces;

/**
 * A contract to support storing data.  The job of maintaining a framework for
 * retrieving (and naming) the stored data falls to concrete implementations.
 */
public interface ITACPersistor
{
    /**
     * Closed state is set from outside through setClosed.
     */
    boolean isClosed();
    void setClosed(boolean closed);
    /**
     * Write the instance as a data structure.
     * 
     * @param instance the object to be serialized
     * @return boolean
     */
    boolean serialize(Object instance);
    /**
     * The flag time is the reference against which the persistor judges the age of its data.
     */
    void checkAge(long flagTime);
    void tagData();

}
