package com.sydalia.pulse.pulseInfra.ivp;

/**
 * This class is a special case of IVPMessage:
 * It defines constructors and methods that is especialy suitable for use
 * inside the IVP functionality runtime code.
 */
public class IVPInfoMessage extends IVPMessage {

    ///////////////////////////////////////////////////////////////////////////
    //
    // IVP Message constructors
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * IVPInfoMessage constructor
     *
     * @param key                           IVP message key.
     * @param ivpDescription                A short description of the IVP span covered by this IVP Message
     */
    public IVPInfoMessage(IVPMessageKey key,
                          String        ivpDescription,
                          boolean       isInternalError) {
        // Data object type and data object are left null, so the base toString prints "Data Object
        // : none" for messages built this way.
        this(key, 
             ivpDescription, 
             null,
             null,
             isInternalError);
    }

    /**
     * Short constructor.
     *
     * @param key                           Message key.
     * @param ivpDescription                A long description describing the problem
     */
    public IVPInfoMessage(IVPMessageKey key,
                                   String        ivpDescription) {
       // Defaults to a non-internal-error message, which toString renders as SUCCESS.
       this(key, ivpDescription,false);
    }
    
    /**
     * Short constructor.
     *
     * @param name                           Message's name.
     * @param subKey                          Message's sub-key.
     * @param ivpDescription                 A long description describing the problem
     */
    public IVPInfoMessage(String        name,
                          String        subKey,
                          String        ivpDescription,
                          boolean       isInternalError) {
       // A null subKey is replaced by NOSUBKEY inside IVPMessageKey, so keys built with or without
       // an explicit "no sub key" compare equal.
       this(new IVPMessageKey(name,subKey), ivpDescription,isInternalError);
    }
    
    public IVPInfoMessage(String        name,
                          String        subKey,
                          String        ivpDescription) {
        // Same as the four-argument form with isInternalError false.
        this(name,subKey,ivpDescription,false);
    }

    public IVPInfoMessage(String        name,
                          String        subKey,
                          String        ivpDescription,
                          String        dataObjectType,
                          Object        dataObject,
                          boolean       isInternalError) {
       // Wraps name and subKey into a key; the key is what the pools and reports use to replace
       // earlier messages.
       this(new IVPMessageKey(name,subKey),
            ivpDescription,
            dataObjectType,
            dataObject,
            isInternalError);
    }
    
    public IVPInfoMessage(String        name,
                          String        subKey,
                          String        ivpDescription,
                          String        dataObjectType,
                          Object        dataObject) {
        // Defaults isInternalError to false, so the message is reported as SUCCESS.
        this(name,subKey,ivpDescription,dataObjectType,dataObject,false);
    }
    
   

    public IVPInfoMessage(IVPMessageKey key,
                                 String        ivpDescription,
                                 String        dataObjectType,
                                 Object        dataObject) {
       // Defaults isInternalError to false.
       this(key,ivpDescription,dataObjectType,dataObject,false);
   }

    /**
     * Full constructor.
     *
     * @param key                           Message key.
     * @param ivpDescription                A long description describing the problem
     */
    public IVPInfoMessage(IVPMessageKey key,
                                 String        ivpDescription,
                                 String        dataObjectType,
                                 Object        dataObject,
                                 boolean       isInternalError) {
        // The key must not be null: hashCode and toString in IVPMessage call methods on it
        // directly.
        m_key = key;
        // The fields not assigned here keep the base defaults: empty resource id and error
        // description, null parameters and throwable.
        m_ivpDescription = ivpDescription;
        // A null type overwrites the base default of "", which only matters when a data object is
        // also present.
        m_dataObjectType = dataObjectType;
        m_dataObject = dataObject;
        m_isInternalError = isInternalError;
    }

    /**
	 * Returns a string representation of the IVPInfoMessage
	 *
	 * @return String representation of the IVPInfoMessage
	 */
    public String toString() {

    	String rc = "";
    	
    	// The prefix depends only on m_isInternalError; an info message is never labelled FAIL,
    	// only SUCCESS or INTERNAL FAILURE.
    	if (!m_isInternalError){
    		rc = "\tSUCCESS" + super.toString();
    	}
    	else {
    		rc = "\tINTERNAL FAILURE" + super.toString();
    	}

        return rc;
    }
}
