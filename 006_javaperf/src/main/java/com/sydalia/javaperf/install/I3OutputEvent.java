/*
 * Base for events that the install agents print to standard output as "+"-prefixed lines. A
 * subclass's getEvent builds the text, usually via getCodedMessage, which first lists, through
 * insertParams, each input parameter whose %name% appears in the message. Callers set the message
 * and code before getEvent, and the static writeEvent prints a finished string.
 */
package com.sydalia.javaperf.install;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class I3OutputEvent implements Serializable
{
    protected final String PLUS = "+";
    protected final String COLON = ":";
    protected final String SUCCESS = "SUCCESS";
    protected final String FAILURE = "FAIL";
    protected final String PARAM = "PARAM ";
    protected final String OK = "OK";
    /**
     * Line separator read from bootstrap properties when each event is created; every emitted line
     * ends with it.
     */
    protected final String NEWLINE = BootstrapProperties.getInstance().getProperty("line.separator");
    protected int code;
    protected String message;
    protected String params;
    protected I3InputParams inputParams;
    protected static Trace trace = Trace.getInstance(I3OutputEvent.class);

    public I3OutputEvent(I3InputParams inputParams)
    {
        this.inputParams = inputParams;
    }

    //when using this ctor, getParameter will fail unless setInputParams
    //  is called first
    public I3OutputEvent()
    {
        this.inputParams = null;
    }

    public abstract String getEvent();

    /**
     * Produces "+code:message", then the PARAM lines or a lone "+": code 4100, message
     * "%ERROR_MESSAGE%" and ERROR_MESSAGE=boom give "+4100:%ERROR_MESSAGE%", "+PARAM
     * ERROR_MESSAGE=boom", "+". The placeholder itself is not replaced.
     */
    protected String getCodedMessage()
    {
        insertParams();
        StringBuffer msg = new StringBuffer();
        msg.append(PLUS).append(code).append(COLON).append(message).append(NEWLINE);

        if (params == null)
        {
        		msg.append(PLUS + NEWLINE);
        }
        else
        {
        		msg.append(params);
        }
        return msg.toString();
    }

    protected void insertParams()
    {
        StringBuffer sb = new StringBuffer();
        // With a non-empty map, message must already be set, since indexOf is called on it; params
        // then ends with a lone "+" line. An empty or null map leaves params unchanged.
        if (inputParams != null && !inputParams.isEmpty())
        {
            // PARAM lines follow HashMap key order, which is not insertion order.
            Iterator names = inputParams.keySet().iterator();
            while (names != null && names.hasNext())
            {
                String name = (String)names.next();
                String value = getParameter(name);
                if (message.indexOf("%"+name+"%") != -1)
                {
                    sb.append(PLUS).append(PARAM).append(name).append("=").append(value).append(NEWLINE);
                }
            }
            sb.append(PLUS).append(NEWLINE);
            params = sb.toString();
        }
    }

    protected String getParameter(String key)
    {
        trace.log(TraceLevel.DEBUG, "getParameter("+key+")...");

        // Values are turned into text with toString; a null value yields null, which is appended
        // as the text "null".
        Object value = inputParams.get(key);
        String s = null;
        if (value != null)
        {
            trace.log(TraceLevel.DEBUG, "getParameter("+key+") looked up an object of type: " + value.getClass().getName());
            s = value.toString();
        }

        trace.log(TraceLevel.DEBUG, "getParameter("+key+") = " + s);
        return s;
    }

    public int getCode()
    {
        return this.code;
    }

    public String getMessage()
    {
        return this.message;
    }

    public I3InputParams getInputParams()
    {
        return this.inputParams;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setInputParams(I3InputParams inputParams)
    {
        this.inputParams = inputParams;
    }

    public static void writeEvent(String event)
    {
        System.out.println(event);
    }

    /**
     * Copies each entry with a non-null key and value into inputParams as strings, overwriting
     * equal keys; inputParams must be set first.
     */
    public void addParams(Map map)
    {
    		if (map != null)
    		{
    			Set set = map.keySet();
    			if (set != null)
    			{
    				Iterator i = set.iterator();
    				if (i != null)
    				{
	    				while (i.hasNext())
	    				{
	    					Object key = i.next();
	    					if (key != null)
	    					{
	    						String stringKey = key.toString();
	    						Object value = map.get(key);
	    						if (value != null)
	    						{
	    							String stringVal = value.toString();
	    							trace.log(TraceLevel.DEBUG, "Adding to inputParams: '" + stringKey + "' = '" + stringVal + "'");
	    							inputParams.put(stringKey, stringVal);
	    						}
	    					}
	    				}
    				}
    			}
    		}
    }
}
