package com.sydalia.pulse.pulseInfra.ivp;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class manages a pool of IVP messages.
 */
public class IVPMessagesPool {

	/**
	 * Indicate that this pool will contain generated messages.
	 */
	public static final String IVP_MESSAGES_POOL_GENERATED = "GENERATED messages pool";
	/**
	 * Indicate that this pool will contain messages that was brought from outside.
	 */
	public static final String IVP_MESSAGES_POOL_HOOKED = "HOOKED messages pool";


    ///////////////////////////////////////////////////////////////////////////
    //
    //
    // M E M B E R S   S E C T I O N
    //
    //
    ///////////////////////////////////////////////////////////////////////////

    /*
     *  Class attributes
     */
    private static LogServices rlogger =
        LogWizard.getLogger("com.sydalia.alerts.infra.ivp",
                            "PU","PUPNT",
                            true);

    /**
     * The messages pool kind will indicate the origin type of the messages inside
     * the pool.
     * Possible values are:
     * -    GENERATED
     * -    HOOKED
     */
    private String m_kind;
    /**
     * Keyed by message key, so a second message with an equal key replaces the first.
     */
    private Map<IVPMessageKey,IVPMessage> m_messages;


    ///////////////////////////////////////////////////////////////////////////
    //
    //
    // P U B L I C    I N T E R F A C E    S E C T I O N
    //
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     *
     * @param     kind            The kind of the pool.
     *                            See detailed explanations about it above.
     */
    public IVPMessagesPool(String kind) {

        // Set kind
        m_kind = kind;

        // Create the pool (its a map)
        m_messages = Collections.synchronizedMap(new HashMap<IVPMessageKey,IVPMessage>());

    }

 /**
     *
     * @param message the message to place
     * @return A return value of true indicates that the message is already
     * in the pool. A return value of false indicates first insertion for
     * the current message.
     */
    public boolean placeMessage(IVPMessage message) {

        // Callers get true when an older message with the same key was replaced rather than added.
        boolean trampled = false;

        // Get the message key
        IVPMessageKey key = message.getKey();

        // Place or override the message
        IVPMessage removed = m_messages.put(key,message);
        if (removed != null) {
            trampled = true;
        }

        if (rlogger.finerActive()) {
            // The string is built only when finer logging is on, since toString walks every field.
            rlogger.finer("3530101: New IVP message placed:\n"+message.toString());
        }

        // Return the result
        return trampled;
    }

    /**
     * Places all given messages into the pool.
     *
     * @param messages the messages to place
     */
    public void placeMessages(ArrayList<IVPMessage> messages) {

        // The list is not guarded against concurrent change; each placement locks the map on its
        // own.
        Iterator<IVPMessage> it = messages.iterator();
        while (it.hasNext()) {
            IVPMessage message = it.next();
            placeMessage(message);
        }
    }

    /**
     * Removes all messages from the pool.
     */
    public void clear() {

        m_messages.clear();

        if (rlogger.finerActive()) {
            rlogger.finer("3530102: " + m_kind + ": Clear performed.");
        }

    }

    /**
     *
     * @return all messages in the pool
     */
    public ArrayList<IVPMessage> getAllMessages() {

        ArrayList<IVPMessage> retVal = new ArrayList<IVPMessage>();
        // addAll iterates the synchronized map's values view, which is not done under its lock
        // here.
        retVal.addAll(m_messages.values());

        return retVal;
    }

    /**
     *
     * @return the error messages in the pool
     */
    public ArrayList<IVPMessage> getFailMessages() {

        ArrayList<IVPMessage> retVal = new ArrayList<IVPMessage>();
        // Iterating a synchronized map's view requires holding the map's lock, or a concurrent put
        // can break the iteration.
        synchronized(m_messages) {
            Iterator<IVPMessage> itFail = m_messages.values().iterator();
            while (itFail.hasNext()) {
                IVPMessage message =  itFail.next();
                if (message instanceof IVPErrorMessage) {
                    retVal.add(message);
                }
            }
        }

        return retVal;
    }

    /**
     *
     * @return the info messages in the pool
     */
    public ArrayList<IVPMessage> getSuccessMessages() {

        ArrayList<IVPMessage> retVal = new ArrayList<IVPMessage>();
        synchronized(m_messages) {
            Iterator<IVPMessage> itSuccess = m_messages.values().iterator();
            while (itSuccess.hasNext()) {
                IVPMessage message = itSuccess.next();
                // Only IVPInfoMessage instances are counted as success, including those flagged as
                // internal errors; plain IVPMessage instances match neither this nor the fail
                // list.
                if (message instanceof IVPInfoMessage) {
                    retVal.add(message);
                }
            }
        }

        return retVal;
    }


        
}
