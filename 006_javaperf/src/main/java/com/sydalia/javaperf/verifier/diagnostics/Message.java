package com.sydalia.javaperf.verifier.diagnostics;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A Message encapsulates a message that can be dumped to a stream or looked up
 * via a key. A message can be of various kinds - Error, Trace or a subclass of
 * either. A Message can be held by a MessageContext.
 * 
 * @see MessageContext
 * @see ErrorMessage
 * @see TraceMessage
 */

public abstract class Message extends HashMap
{

    public Message()
    {
    }

    /**
     * Message is constructed with a customMessage, an optional parameter for
     * customizing the error message with parameter values, string or int.
     * 
     */

    public Message(String customMessage)
    {
        this.customMessage = customMessage;
    }

    public String getCustomMessage()
    {
        return this.customMessage;
    }

    public void setCustomMessage(String msg)
    {
        this.customMessage = msg;
    }

    /**
     * Call getIntParameter() for an int value corresponding to the key
     * supplied. This is used since a Message can bear both ints and Strings.
     * 
     * @throws Exception
     *             if the supplied key is invalid or if there exists no
     *             parameter for the supplied key in this particular message
     *             instance.
     */

    public int getIntParameter(String key) throws Exception
    {
        // A null key and a missing key both throw, so callers cannot tell an absent parameter from
        // a null one.
        if (key == null) { throw new Exception("Invalid Key"); }
        Object obj = get(key);
        int intValue = -1;
        if (obj == null) { throw new Exception("No parameter exists with this key: " + key); }
        // Only Integer values qualify; other numeric types or numeric strings throw.
        if (obj instanceof Integer)
        {
            intValue = ((Integer)obj).intValue();
        }
        else
        {
            throw new Exception("The parameter does not appear to be an Integer: " + obj);
        }
        return intValue;
    }

    /**
     * Call getStringParameter() to get the String value corresponding to the
     * key. This is useful since a Message may bear both String values as well
     * as int ones.
     * 
     * @throws Exception
     *             if the supplied key is invalid or if there exists no
     *             parameter for the supplied key in this particular message
     *             instance.
     */

    public String getStringParameter(String key) throws Exception
    {
        if (key == null) { throw new Exception("Invalid Key"); }
        Object obj = get(key);
        String stringValue = null;
        if (obj == null) { throw new Exception("No parameter exists with this key: " + key); }
        // Only String values qualify; an Integer stored under the key throws rather than being
        // converted.
        if (obj instanceof String)
        {
            stringValue = (String)obj;
        }
        else
        {
            throw new Exception("The parameter does not appear to be a String: " + obj);
        }
        return stringValue;
    }

    /**
     * Call putStackTrace() when you catch an exception and wish to view the
     * full stack trace when the message is dumped.
     */

    public void putStackTrace(String key, Throwable cause)
    {
        StringBufferWriter buf = new StringBufferWriter();
        // The full trace text is stored under the caller's key and the throwable's message under
        // "msg", which replaces any existing "msg" entry.
        cause.printStackTrace(buf);
        this.put(key, buf.toString());
        this.put("msg", cause.getMessage());
    }

    /**
     * Dumps the Message to a String.
     * 
     * @return the current message along with any parameters as a String.
     */

    public String dump()
    {
        StringBuffer buffer = new StringBuffer();
        // Subclasses that set no prefix are shown as MESSAGE.
        buffer.append("[").append(messagePrefix == null ? "MESSAGE" : messagePrefix).append("] ");
        if (this.customMessage != null)
            buffer.append(this.customMessage);

        dumpParameters(buffer);
        return buffer.toString();
    }

    /**
     * Each non-null parameter goes on its own line, in HashMap key order, which is not defined.
     */
    public void dumpParameters(StringBuffer buffer)
    {
        if (!this.isEmpty())
        {
            Iterator iter = this.keySet().iterator();
            while (iter != null && iter.hasNext())
            {
                // Assumes every key is a String; a key of another type throws a ClassCastException
                // here.
                String key = (String)iter.next();
                Object value = this.get(key);
                if (value != null)
                {
                    buffer.append(osLineSeparator).append(" ").append(key).append(" = ").append(value);
                }
            }
        }
    }

    protected String messagePrefix;
    protected String customMessage;
    protected String osLineSeparator = BootstrapProperties.getInstance().getProperty("line.separator");
}
