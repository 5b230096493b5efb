package com.sydalia.javaperf.j2c.rmi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Command path from a collector client to an agent; replies come back as streams or XML wrapped
 * for reading.
 */
public interface CollectorClientCommandChannel {
    /**
     * Send a collector command to agent and return the result.
     * 
     * @param command the command to send
     * @param parameter1 the command parameters
     * @return a collector reply
     */
    public InputStream sendCommand( String command, String[] parameter1 ) throws Exception;
    
    public XMLResultWrapper createXMLResultWrapper( InputStream inputStream ) throws IOException;
    public XMLResultWrapper createXMLResultWrapper( String xml ) throws IOException;

    public String getHostName();
    public String getChannelId();

}
