package com.sydalia.infra.communication.core;

import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;

import org.jdom.Element;

/**
 * Message parameters of a service.
 * <p>
 * The data of all messages is cached in memory for use by any thread for the whole lifetime
 * of the application.
 */
public class MessageParms
{

    //
    // constants
    //

    private static volatile boolean        m_loaded = false;

    //
    // member objects
    //

    private volatile static Hashtable<String, MessageParmsData>        m_messages = new Hashtable<String, MessageParmsData>();   // all messages info hashed by id

    private MessageParmsData m_data;

    //
    // constructors
    //

    /**
     * Constructor
     * @param messageCode message code
     */
    public MessageParms(String messageCode) throws PssInternalException
    {
        String msgCode = getMyMsgCode(messageCode);
        m_data = getMsgData(msgCode);
    }

    // id may be in the form <id>&<rest of the data> - just get the id
    private String getMyMsgCode(String msg) throws CommunicationException
    {
        String myMsgCode = msg;
        // Everything from the first '&' on is dropped; for "IN-x&abc" the code used is "IN-x".
        int pos = msg.indexOf("&");

        if (pos != -1)
        {
            myMsgCode = msg.substring(0, pos);
        }
        return myMsgCode;
    }

    //
    // Private methods
    //
    private synchronized static void  loadIfNeeded(boolean force) throws PssInternalException
    {
        // Loads all entries once; force reloads even when already loaded.
        if (!m_loaded || force)
        {
            StaticListenerEntries.loadEntries();
            m_loaded = true;
        }
    }

    protected MessageParmsData getMsgData(String code) throws PssInternalException
    {
        //try to get message. if you don't find it, load everything. if still
        // doesn't exist load the single entry

        MessageParmsData data = m_messages.get(code);
        if (data == null)
        {
            // Lookup escalates: cached entry, then a one-time full load, then a forced full
            // reload, then loading this single code from its file.
            loadIfNeeded(false);    //load everything if not loaded yet
        }

        data = m_messages.get(code);
        if (data == null)
        {
            loadIfNeeded(true);     //try to reload everything again - make sure loading refreshing everything
        }

        data = m_messages.get(code);
        if (data == null)           //seems that this code was added from this JVM - load single MessageParms instance
        {
            // Covers codes missing from the static entries; throws if the code is not in its
            // product file either.
            data = loadMsgData(code);
        }

        return data;
    }

    /**
     * Synchronized on this instance only, so separate instances may load and store the same code
     * concurrently; the last put wins.
     */
    protected synchronized MessageParmsData loadMsgData(String code) throws PssInternalException
    {
        MessageParmsData data = new MessageParmsData(code);
        data.load();
        addEntryNotSynchronized(code, data);

        return data;
    }

    public static void addEntryNotSynchronized(String serviceId, MessageParmsData data)
    {
        m_messages.put(serviceId, data);
    }

    //
    // public methods
    //

    /**
     * Get the message action, e.g. CMD or CLASS
     *
     * @return  - the message action
     */
    public String getAction()
    {
        return m_data.getAction();
    }

    /**
     * Get the name of the class handling the message
     *
     * @return - the class name of the handler
     */
    public String getClassName()
    {
        return m_data.getClassName();
    }


    /**
     * Get the xml for this listener.
     *
     * @return  - the xml for this listener
     */
    public Element getCmdParms()
    {
        // cloning is an important safety measure so that the object in the memory cache will not be modified

        return (Element) m_data.getCmdParms().clone();
    }


    /**
     * Does this client request require an immediate response?
     *
     * @return - Does this client request require an immediate response?
     */
    public boolean isAutoFlush()
    {
        return m_data.isAutoFlush();
    }

    /**
     * Does this service allow clear text support?
     * @return - Does this service allow clear text support?
     */
    public boolean isClearTextAllowed()
    {
        return m_data.isClearTextAllowed();
    }

    /**
     * Does this message require a lookup?
     *
     * @return  -  Does this message require a lookup?
     */
    public boolean isLookup()
    {
        return m_data.isLookup();
    }

    /**
     * In case this message requires a lookup, get the name
     * of the desired server
     *
     * @return  - the name of the desired lookup server
     */
    public String getLookupServer()
    {
        return m_data.getLookupServer();
    }

    /**
     * determines if the trace attribute is set for this message<p>
     * @return true if trace attribute is set for this message
     */
    public boolean isTraceSet()
    {
        return m_data.isTraceSet();
    }

    /**
     * returns wether  trace is on, this is only valid
     * if isTraceSet = true<p>
     * @return returns wether  trace is on, this is only valid
     *  if isTraceSet = true
     */
    public boolean isTraceOn()
    {
        return m_data.isTraceOn();
    }

    /**
     * Clears cached data.
     */
    public synchronized static void clearCache()
    {
        m_loaded = false;
        // A new table is swapped in and the loaded flag reset, so the next miss triggers a full
        // load again.
        m_messages = new Hashtable<String, MessageParmsData>();
    }



    /**
     * Check if request should be traced
     */
    public boolean isTraceRequest()
    {
        return m_data.isTraceRequest();
    }


    /**
     * Check if response should be traced
     */
    public boolean isTraceResponse()
    {
        return m_data.isTraceResponse();
    }



    /**
     * @return The message code
     *
     */
    public String toString()
    {
        return m_data.toString();
    }

}
