package com.sydalia.infra.communication.core;

import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class holds all the data currently needed for a message.
 * <p>
 * It contains functionality to read \ write this data.
 */
public class MessageParmsData
{
    //
    // Constants
    //
    static final String PORT_TYPE_PRODUCT = "PRODUCT";
    static final String PORT_TYPE_MAIN = "MAIN";

    private static final String TRACE = "trace";
    private static final String FLUSH = "flush";
    private static final String MSG_LOOKUP = "server";

    private static final String CLEAR_TEXT_ALLOWED = "clear-text-allowed";

    private static final String TRACE_TYPE = "trace-type";

    //
    // member objects
    //

    // data that needs refreshing when configuration  changes
    private String m_msgCode;   // this key is unique

    private String m_msgAction = null;  // type of action
    private String m_className = null;  // type of action: class
    private Element cmdDoc = null;  // type of action: cmd

    private boolean autoFlush = false;  // auto-flush
    private boolean isLookup = false;   // is lookup aplicable

    private String  msgLookupServer = null; // lookup server

    private boolean traceOn;    // trace on / off
    private boolean traceSet;   // is trace defined
    private boolean m_clearTextAllowed = false;

    private boolean traceRequest = true;    // trace request
    private boolean traceResponse = true;   // trace response

    //
    // constructors
    //

    /**
     * Constructor
     * @param msg message code
     */
    public MessageParmsData(String msg) throws CommunicationException
    {
        m_msgCode = msg;
    }

    //
    // public methods
    //
    public void load() throws CommunicationException
    {

        Element msgElement = getMsgFromFile();

        // get those items to determine which class I'm creating
        getAction(msgElement);
        // Each getter below overwrites its fields, so calling load again fully refreshes them from
        // the file.
        getFlush(msgElement);
        getLookup(msgElement);
        getTrace(msgElement);
        getClearTextAllowed(msgElement);
        getTraceType(msgElement);
    }

    /**
     * Save the message information (className for now) to disk.
     * @throws PssInternalException
     *
     */
    public void save() throws PssInternalException
    {
        Element entry = new Element(m_msgCode);
        // Always saved as a CLASS entry with only its class name; other settings of the entry are
        // not written.
        entry.setAttribute("type", "CLASS");

        entry.addContent(new Element("classname").setText(m_className));

        Document listenerFile = loadListenerFile();
        // Removes any existing entry with this code before adding, so the file never holds two
        // entries for one code.
        listenerFile.getRootElement().removeChild(m_msgCode);
        listenerFile.getRootElement().addContent(entry);

        new XmlPrinter(listenerFile).print(getConfigFilePath());

    }


    public void setClassName(String name)
    {
        m_className = name;
    }

    //
    // private or protected methods
    //
    private Element getMsgFromFile() throws CommunicationException
    {
        Element msgElement = getListenerEntry();
        if (msgElement == null)
        {
            throw new CommunicationException("message code (" + m_msgCode + ")" +
                " not found in " + getConfigFilePath() );
        }
        return msgElement;
    }

    /**
     * Get the path / filename of the base listener file for this entry<p>
     * product is figured out from the service-id. e.g. if service id is IN-messages then file is IN.xml<p>
     * @return the path/ filename of the base listener file for this entry
     * @throws CommunicationException may occur<br>
     *  - invalid service id
     */
    protected String getConfigFilePath() throws CommunicationException
    {
        final String MSG_PRODUCT_CODE_ERROR = "invalid service id(" + m_msgCode + "). must start with '<product-code>-'";
        int dashPosition;
        String productCode;

        dashPosition = m_msgCode.indexOf("-");

        // Codes shorter than 4 characters or without a dash are rejected; for "IN-messages" the
        // file is IN.xml under the entries path.
        if (m_msgCode.length() < 4  ||  dashPosition == -1)
        {
            throw new CommunicationException(MSG_PRODUCT_CODE_ERROR);
        }

        // Only the text before the first dash is used as the product code, upper-cased for the
        // file name.
        productCode = m_msgCode.substring(0,dashPosition);

        final String filePath = CommunicationConsts.PATH_ENTRIES + File.separator + EnhancedString.upper(productCode) + ".xml";

        return filePath;
    }

    /**
     * Load the listener file as a document
     *
     * @return  - the loaded listener file
     * @throws CommunicationException - every exception is wrapped within a communication - exception with an explanation.
     */
    public Document loadListenerFile() throws CommunicationException
    {
        String filePath = getConfigFilePath();

        try
        {
            return new XmlBuilder(filePath).getDocument();
        }
        catch (Exception e)
        {
            throw new CommunicationException(
                "error loading listener file(" + filePath + ")", e);
        }
    }


    private void getAction(Element msgElement) throws CommunicationException
    {
        // save message action
        // cmd / class - valid for all

        m_msgAction = msgElement.getAttributeValue("type");
        if (m_msgAction == null)
        {
            throw new CommunicationException("missing type attribute for message " + m_msgCode);
        }

        // get specific parms for a CMD action
        if (m_msgAction.equals("CMD"))
        {
            // The CMD element is detached from its document so it can be kept on its own after the
            // document is dropped.
            msgElement.detach();
            cmdDoc = msgElement;
        }
        else    // specific parms for a CLASS action
        {
            // Any type other than "CMD" is treated as a class action; a missing classname child
            // leaves the class name null.
            m_className  = msgElement.getChildText("classname");
        }
    }

    /**
     * Set the action for this service. e.g. CMD, CLASS.<p>
     * @param type service type
     */
    public void setAction(String type)
    {
        m_msgAction = type;
    }

    /*
     * Get auto flush definition for this listener entry
     */
    private void getFlush(Element msgElement) throws CommunicationException
    {
        Element flush = msgElement.getChild(FLUSH);
        if (flush != null)
        {
            autoFlush = true;
        }
        else
        {
            autoFlush = false;
        }
    }

    /*
     * Get clear text allowed for this listener entry.<p>
     *
     * Clear text is allowed if the entry has a clear-text-allowed child element.
     */
    private void getClearTextAllowed(Element msgElement) throws CommunicationException
    {
        Element allowed = msgElement.getChild(CLEAR_TEXT_ALLOWED);
        if (allowed != null)
        {
            m_clearTextAllowed = true;
        }
        else
        {
            m_clearTextAllowed = false;
        }
    }

    /*
     * Get trace type for this listener<p>
     * - request<br>
     * - response <br>
     * - all - both request and response
     */
    private void getTraceType(Element msgElement) throws CommunicationException
    {
        Element traceType = msgElement.getChild(TRACE_TYPE);

        // set default trace type
        traceRequest = true;
        traceResponse = true;

        if (traceType != null)
        {
            String type = traceType.getText();
            if (type.equals("request"))
            {
                traceRequest = true;
                traceResponse = false;
            }
            else if (type.equals("response"))
            {
                traceResponse = true;
                traceRequest = false;
            }
        }
    }

    /*
     * Get lookup information for this listener entry
     */
    private void getLookup(Element msgElement) throws CommunicationException
    {
        if (msgElement.getChild(MSG_LOOKUP) == null)
        {
            isLookup = false;
            return;
        }

        isLookup = true;
        // The lookup server is the element text, which may be empty.
        msgLookupServer = msgElement.getChild(MSG_LOOKUP).getText();
    }

    /*
     * Get trace information for this listener entry
     */
    private void getTrace(Element msgElement) throws CommunicationException
    {
        Element trace = msgElement.getChild(TRACE);
        if (trace == null)
        {
            traceSet = false;
            return;
        }
        traceSet = true;
        // Any text other than "true" (case ignored) turns tracing off.
        traceOn = new Boolean(trace.getText()).booleanValue();
    }

    //
    // public (access to data) methods
    //

    /**
     * Get the message action, e.g. CMD or CLASS
     *
     * @return  - the message action
     */
    public String getAction()
    {
        return m_msgAction;
    }

    /**
     * Get the name of the class handling the message
     *
     * @return - the class name of the handler
     */
    public String getClassName()
    {
        return m_className;
    }


    /**
     * Get the xml for this listener.
     *
     * @return  - the xml for this listener
     */
    public Element getCmdParms()
    {
        return cmdDoc;
    }


    /**
     * Does this client request require an immediate response?
     *
     * @return - Does this client request require an immediate response?
     */
    public boolean isAutoFlush()
    {
        return autoFlush;
    }

    /**
     * Does this service allow clear text support?
     * @return - Does this service allow clear text support?
     */
    public boolean isClearTextAllowed()
    {
        return m_clearTextAllowed;
    }

    /**
     * Does this message require a lookup?
     *
     * @return  -  Does this message require a lookup?
     */
    public boolean isLookup()
    {
        return isLookup;
    }

    /**
     * In case this message requires a lookup, get the name
     * of the desired server
     *
     * @return  - the name of the desired lookup server
     */
    public String getLookupServer()
    {
        return msgLookupServer;
    }

    /**
     * Determines if the trace attribute is set for this message<p>
     * @return true if trace attribute is set for this message
     */
    public boolean isTraceSet()
    {
        return traceSet;
    }

    /**
     * Returns wether  trace is on. This is only valid
     * if isTraceSet = true<p>
     * @return returns wether  trace is on, this is only valid
     *  if isTraceSet = true
     */
    public boolean isTraceOn()
    {
        return traceOn;
    }

    /**
     * Check if request should be traced
     */
    public boolean isTraceRequest()
    {
        return traceRequest;
    }


    /**
     * Check if response should be traced
     */
    public boolean isTraceResponse()
    {
        return traceResponse;
    }

    /**
     * Allow / deny clear text upon accepting a message.
     * Relates to the <clear-text-allowed> element in the listener file.
     *
     * @param allowed - allow / deny clear text
     */
    public void setAllowClearText(boolean allowed)
    {
        m_clearTextAllowed = allowed;
    }

    private Element getListenerEntry()
        throws CommunicationException
    {
        Document listenerFile = loadListenerFile();
        return listenerFile.getRootElement().getChild(m_msgCode);
    }


    /**
     * Update trace info for static entry
     *
     * @param msgCode
     * @param entries
     * @throws CommunicationException
     */
    public void updateTraceForStatic(String msgCode, Element entries) throws CommunicationException
    {
        Element entry = entries.getChild(msgCode);

        if (entry == null)
        {
            // A code missing from the given entries leaves the current trace settings unchanged.
            return;
        }

        getTrace(entry);
        getTraceType(entry);
    }

    /**
     * @return The message code
     */
    public String toString()
    {
        return m_msgCode;
    }

}
