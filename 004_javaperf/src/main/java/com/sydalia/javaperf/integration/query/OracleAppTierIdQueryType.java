package com.sydalia.javaperf.integration.query;

/**
 * <p>The OracleAppTierIdQueryType lists the types of Oracle App Tier ID
 * queries that can be executed.</p>
 *
 */
public class OracleAppTierIdQueryType {
	/**
	 * Only these two constants exist, since the constructor is private.
	 */
	public static final OracleAppTierIdQueryType ENV_ID = 
		new OracleAppTierIdQueryType("envid", "QueryOracleIdByEnvId");
	public static final OracleAppTierIdQueryType J2EE_APPTIER_ID = 
        new OracleAppTierIdQueryType("apptier", "QueryOracleIdByJEId");

	//Ivars
	private String myId = null;
	/**
	 * The predefined query name that OracleAppTierIdQuery passes to its superclass.
	 */
	private String myQueryName = null;
    
    /**
     * Construct a new OracleAppTierIdQueryType using the given parameter values.
     * @param id the id of this query type
     * @param queryName the name of the predefined query to run
     */
    private OracleAppTierIdQueryType(String id, String queryName) {
        this.myId = id;
        this.myQueryName = queryName;
    }
 
    /**
     * Get the id for this OracleAppTierIdQueryType.
     * @return Returns the myId.
     */
    public String getMyId() {
        return myId;
    }
    
    /**
     * Get the query name for this OracleAppTierIdQueryType.
     * @return Returns the myQueryName.
     */
    public String getMyQueryName() {
        return myQueryName;
    }
    
	/**
	 * Equality compares only myId; myQueryName is ignored. hashCode is not overridden, so equal
	 * objects may hash differently.
	 */
	public boolean equals(Object that) {
        if (that instanceof OracleAppTierIdQueryType) {
            OracleAppTierIdQueryType other = (OracleAppTierIdQueryType) that;
            return myId == null ? other.myId == null : myId.equals(other.myId);
        }
        
		// For non-matching types this falls back to identity equality, which is false for any
		// object other than this one.
		return super.equals(that);
	}
}
