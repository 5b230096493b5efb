package com.sydalia.pulse.pulseInfra.ivp;

/**
 * This class is a special case of IVPErrorMessage, defined mainly for use by thedata provider.
 */
public class IVPScriptErrorMessage extends IVPErrorMessage {

    ///////////////////////////////////////////////////////////////////////////
    //
    //
    // P U B L I C    I N T E R F A C E    S E C T I O N
    //
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The Data provide mehthod does not need to supply the following information:
     * 		resourceId
     * 		errorDescription
     * Therefore by default their value is set to "none".
     * 
     * Also the following information is always set to NULL:
     * 		parameters
     * 
     * The type of the dataObject field is set to "DEFAULT_OBJECT_TYPE".
     *
     * @param     name                    Message's name.
     * @param     subKey                   Message's sub-key.
     * @param     ivpDescription           A short description of the IVP span covered by this IVP Message
     * @param     dataObject               The data object of the message.
     */
    public IVPScriptErrorMessage(String          name,
                                 String          subKey,
                                 String          ivpDescription,
                                 Object        dataObject) {
        // A null subKey becomes NOSUBKEY inside IVPMessageKey.
        this(new IVPMessageKey(name,subKey),
             ivpDescription,
             dataObject);
    }

    /**
     *
     * @param key                 Message key.
     * @param ivpDescription      A short description of the IVP span covered by this IVP Message
     * @param dataObject          The data object of the message.
     */
    public IVPScriptErrorMessage(IVPMessageKey   key,
                                 String          ivpDescription,
                                 Object        dataObject) {

    
        // Resource id and error description are "none", parameters and throwable null; dataObject
        // carries the script's stdout when built from execute.
        super(key,
                ivpDescription,
                "none",
                "none", 
                null,							// = DO NOT SET the paremeters
                null,
                IVPMessage.DEFAULT_OBJECT_TYPE,
                dataObject);

    }


    ///////////////////////////////////////////////////////////////////////////
    //
    //
    // P U B L I C    I N T E R F A C E    S E C T I O N
    //
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns a string representation of the IVPErrorMessage
     * as is needs to be represented in the IVP infra format.
     *
     * @return IVP infra format representation of the IVPErrorMessage
     */
    public String inIVPInfraFormat() {

        // Return the CODE part
        return m_dataObject.toString();
    }
}
