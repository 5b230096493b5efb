package com.sydalia.javaperf.j2c.plugin.loader;

/**
 * A DB handle for a row in the invocation data tables.
 * The handle methods perform various validations or data supplements to bring the data into a whole,
 * consistent state just before it is recorded to the DB.
 *
 */
public interface InvocationDBHandle {

    /**
     * Remove the row from its table
     */
    public void clearFromDB();

    /**
     * Sets the type of the method reported by this row
     *
     * @param methodType the method type
     */
    public void setType(String methodType);

    /**
     * Sets the timestamp
     *
     * @param formattedTimestamp the instance timestamp
     */
    public void setTimestamp(String formattedTimestamp);

    /**
     * Sets the instance ID
     *
     * @param value the instance ID
     */
    public void setInstanceID(String value);

    /**
     * Sets the invocation count
     *
     * @param value the invocation count
     */
    public void setInvocationCount(long value);

    /**
     * Sets the total service time
     *
     * @param value the total service time
     */
    public void setServiceTime(long value);
    
    /**
     * Sets the maximum service time
     *
     * @param value the maximum service time
     */
    public void setMaxServiceTime(long value);

    /**
     * Sets the minimum service time
     *
     * @param value the minimum service time
     */
    public void setMinServiceTime(long value);
    
    /**
     * Sets the total working (execution) time
     *
     * @param value the working time
     */
    public void setWorkTime(long value);

    /**
     * Sets the total maximum working (execution) time
     *
     * @param value the maximum working time
     */
    public void setWorkTimeMax(long value);


    /**
     * Sets the total CPU service time
     *
     * @param value the CPU service time
     */
    public void setTotalCPUTime(long value);

    /**
     * Sets the total maximum CPU service time
     *
     * @param value the maximum CPU service time
     */
    public void setMaxCPUTime(long value);

    /**
     * Sets the total CPU working (execution) time
     *
     * @param value the CPU working time
     */
    public void setCPUWorkTime(long value);

    /**
     * Sets the service count which finished withing the OK service level agreement (SLA)
     *
     * @param value the count
     */
    public void setOkSLACount(long value);

    /**
     * Sets the service count which finished withing the near service level agreement (SLA)
     *
     * @param value the count
     */
    public void setNearSLACount(long value);

    /**
     * Sets the service count which finished exceeding the service level agreement (SLA)
     *
     * @param value the count
     */
    public void setExceedSLACount(long value);

    /**
     * Sets if the method reported by this row has any child nodes
     *
     * @param value set to {@code true} if the method has children
     */
    public void setHasChildren(boolean value);

    /**
     * Sets the call depth in the tree for the method reported by this row
     *
     * @param depth the call depth value
     */
    public void setDepth(int depth);


    /**
     * Sets the name of the method reported by this row
     *
     * @param name the method name
     */
    public void setName(String name);


    /**
     * Sets the short name of the method reported by this row
     *
     * @param shortName the method short name
     */
    public void setShortName(String shortName);


    /**
     * Sets the hash of the method name
     *
     * @param hash the method name hash code
     */
    public void setNameHash(String hash);


    /**
     * Sets the hash of the method context
     *
     * @param hash the method context hash code
     */
    public void setContextHash(String hash);


    /**
     * Sets the invocation path for the method reported by this row
     *
     * @param invocationPath the newly computed invocation path
     * @throws InvalidSubtreeException if the subtree of the method reported by this row is invalid
     */
    public void setInvocationPath(String invocationPath) throws InvalidSubtreeException;
    

    /**
     * Sets the caller method name
     *
     * @param hash the caller method name
     */
    public void setCallerNameHash(String hash);


    /**
     * Sets the caller method context
     *
     * @param hash the caller method context
     */
    public void setCallerContextHash(String hash);


    /**
     * Sets the root method name
     *
     * @param hash the root method name
     */
    public void setRootNameHash(String hash);


    /**
     * Sets the root method context
     *
     * @param hash the root method context
     */
    public void setRootContextHash(String hash);



    /**
     * Sets a type/time pair for the method reported by this row
     *
     * @param type the type of measurement
     * @param value the measured duration
     */
    public void setTypeTimeSum(String type, long value);


   /**
     *  To differentiate node in the session drilldown
     *
     *  1 - means it is connected to its root through a synchronous call
     *  2 - means it is connected to its root through an asyncronuous call
     *  0 - means it is not connected to its root
     *
     *
     * @param value the type of connectivity
     */
    public void setConnectivityType(int value);


    /**
     * Reports whether this handle stands for a child node rather than a root.
     */
    public boolean isChild();


    /**
     * Sets the timeslice size
     *
     * @param timesliceSize the timeslice size value
     */
    public void setTimesliceSize(String timesliceSize);

    /**
     * Sets the exceptions invovked in this method
     *
     * @param exceptionsCount number of exceptions
     */
    public void setExceptionsCount(long exceptionsCount);



    /**
     * Records where an exit point leads. The type and name identify the destination and the five
     * attributes carry extra detail. Implementations that have no destination row may ignore the
     * call.
     */
    public void setDestination(String destinationType, String destinationName,
                        String destinationAttr1, String destinationAttr2,
                        String destinationAttr3, String destinationAttr4,
                        String destinationAttr5);

    /**
     * Associates the row with its destination; exit point implementations also store the value in
     * the destination hash table.
     */
    public void setDestinationHash(String destinationHash);



}
