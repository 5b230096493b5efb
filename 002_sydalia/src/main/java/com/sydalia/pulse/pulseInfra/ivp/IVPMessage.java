package com.sydalia.pulse.pulseInfra.ivp;

import com.sydalia.shared.util.time.I3Time;

import java.io.Serializable;
import java.util.Date;

/**
 * This class defines an IVP message.
 * As such it is the base class for all types of IVP messages.
 * 
 * IVPMessages are used for two purposes:
 * -    As a message channel in order to convay some info/error between
 *      IVP session layers.
 * -    To convay information that is used by the upper layers (usually
 *      the xml generator) in order to generate the eventuall xml file
 *      containing the results of the IVP.
 */
public class IVPMessage implements Serializable {

	///////////////////////////////////////////////////////////////////////////
	//
	//
	// S T A T I C   M E M B E R S   S E C T I O N
	//
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * In case no subKey is supplied default "_none_" will be used.
	 */
	public static final String NOSUBKEY = "_none_";
	/**
	 *  In case the parameter is of type ANSI_TIME then in <code>toString</code>
	 *  the parameter will be displayed as human readable format.
	 *  This is the only parameter type that is supported.
	 */
	public static final String ANSI_TIME = "ANSI_TIME";

	///////////////////////////////////////////////////////////////////////////
	//
	//
	// M E M B E R S   S E C T I O N
	//
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * The message key.
	 */
	protected IVPMessageKey m_key;
	/**
	 * The time tag that reflects the time about the message
	 * was gerated.
	 */
	protected long m_timeTag = 0;
	/**
	 * In case of an error the resourceId (if exists) will reflect
	 * the resource that the error reflects on.
	 */
	protected String m_resourceId = "";
	/**
	 * In case of an error this is the description of the error.
	 */
	protected String m_errorDescription = "";
	/**
	 * A short description of the IVP span covered by this IVP Message
	 */
	protected String m_ivpDescription = "";
	/**
	 * In case of an error, this array contains any additional info relevant
	 * to the error.
	 */
	protected Object[] m_parameters = null;
	/**
	 * The Throwable that at the point of an error.
	 */
	protected Throwable m_throwable = null;
	/**
	 * The type of the data object.
	 */
	protected String m_dataObjectType = "";


	/**
	 * This object reflects contains the information that this message
	 * reffers to.
	 */
	protected Object m_dataObject = null;

	/**
	 * In case of an error occured this flag is set to TRUE.
	 */
	protected boolean m_isInternalError = false;


	///////////////////////////////////////////////////////////////////////////
	//
	//
	// P U B L I C    D E F I N E S    S E C T I O N
	//
	//
	///////////////////////////////////////////////////////////////////////////

	public static final String DEFAULT_OBJECT_TYPE = "DEFAULT_OBJECT_TYPE";
	
	
	/**
	 * If set then the object is treated as the "toString" of the filied.
	 * Nothing more then that.
	 */
	public static final String TO_STRING_OBJECT_TYPE = "TO_STRING_OBJECT_TYPE";

            
    ///////////////////////////////////////////////////////////////////////////
    //
    //
    // D E F A U L T    C O N S T R U C T O R    S E C T I O N
    //
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * This is the default constructor. It sets the current time
     * as the tag time, and thats all.
     */
    public IVPMessage() {
        // Get the current time in milliseconds
        m_timeTag = I3Time.getTime();
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    //
    // P U B L I C    I N T E R F A C E    S E C T I O N
    //
    //
    ///////////////////////////////////////////////////////////////////////////


    public int hashCode() {
        // Delegates to the key, so two messages with equal keys hash alike; equals is not
        // overridden, so equality stays identity.
        return m_key.hashCode();
    }


    /**
     * Returns the IVP message key.
     *
     * @return IVP message key.
     */
    public IVPMessageKey getKey() {
        return m_key;
    }

    /**
     * Returns the time tag associated with the current IVP Message.
     * Usually this will reflect the time the error occured.
     * <p>
     * The time tage information is represented as the number of milliseconds
     * passed out of the time.
     *
     * @return The time tag.
     */
    public long getTimeTag() {
        return m_timeTag;
    }

    /**
     * Returns the resource Id.
     * <p>
     * Relevant in case of an error where a resource id is relevant
     * to the error message. Returns "", if the resourceId was not set.
     *
     * @return The resource Id.
     */
    public String getResourceId() {
        return m_resourceId;
    }

    /**
     * Returns the ErrorDescription.
     * <p>
     * Relevant in case of an error. Returns "", if the error description was not set.
     *
     * @return The error description.
     */
    public String getErrorDescription() {
        return m_errorDescription;
    }


    /**
     * Returns the IVP description.
     *
     * @return IVP description.
     */
    public String getIVPDescription() {
        return m_ivpDescription;
    }


    /**
     * Returns the parameters relevant to the error.
     *
     * @return The parameters array.
     *         Returns null if no parameters where set.
     */
    public Object[] getParameters() {
        // The caller gets the internal array itself, so changes to it show up in this message.
        return m_parameters;
    }

    /**
     * Returns the Throwable occured during error.
     *
     * @return The Throwable.
     *         Returns null if no Throwable exist for the error.
     */
    public Throwable getThrowable() {
        return m_throwable;
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    //
    // P U B L I C    ( A C C E S S O R S ,   M O D I F I E R S )   S E C T I O N
    //
    //
    ///////////////////////////////////////////////////////////////////////////



    /**
	 * Returns the information object type.
	 *
	 * @return The information object type.
	 */
	public String getDataObjectType() {
		return m_dataObjectType;
	}



	/**
	 * Returns the information object that is relevant to the error within this
	 * message.
	 *
	 * @return The information object.
	 *         Returns null if no information object was set for this request.
	 */
	public Object getDataObject() {
		return m_dataObject;
	}



	/**
	 * Returns a string representation of the IVPMessage
	 *
	 * @return String representation of the IVPMessage
	 */
	public String toString() {

		// m_key must be set before calling toString, otherwise this throws NullPointerException.
		String retVal = "\n\tKey             : " + m_key.toString();
		retVal += "\n\tIVP Description : " + m_ivpDescription;
		// The time tag is in milliseconds and is formatted with the default time zone of the JVM.
		retVal += "\n\tTime Tag        : " + (new Date(m_timeTag)).toString();
		retVal += "\n\tResource Id     : " + m_resourceId;
		retVal += "\n\tErrorDescription: " + m_errorDescription;

		// A null array prints "no parameters", while an empty array prints only the header line.
		if (m_parameters == null) {
			retVal += "\n\tParameters      : no parameters";
		}
		else {
		   retVal += "\n\tParameters      :";
		   int size = m_parameters.length;
		   for (int counter=0;counter<size;counter++) {
			   // A parameter equal to the ANSI_TIME marker is not printed itself; the message's
			   // own time tag is shown in its place, followed by an extra newline.
			   if (m_parameters[counter] instanceof String && m_parameters[counter].equals(IVPMessage.ANSI_TIME)) {
				   // Parameters are numbered from 1, so the first array element is shown as P1.
				   retVal += "\n\t\tP" + (counter+1) + " = " + (new Date(m_timeTag)).toString() + "\n";
			   }
			   else {
				   retVal += "\n\t\tP" + (counter+1) + " = " + m_parameters[counter];
			   }
		   }
		}

		if (m_throwable == null) {
			retVal += "\n\tThrowable       : none";
		}
	 	else {
	       retVal += "\n\tThrowable       : " + m_throwable.toString();
		}

	 	if (m_dataObject == null) {
	      retVal += "\n\tData Object     : none";
	 	}
	 	else {
	 		// The data object type is printed only in parentheses; no formatting depends on its
	 		// value here.
	 		retVal += "\n\tData Object     : (" + m_dataObjectType + ") " + m_dataObject.toString();
	 	}

		retVal += "\n";

		return retVal;
	}
}
