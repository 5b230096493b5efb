/*
 * Carries a message code and its text input for sessions that send commands by message code. The
 * input is turned into a byte stream in the configured i3 encoding, and the command and arguments
 * given to the superclass are null. A command built from legacy detector parameters also records
 * whether its input is XML.
 */
package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.shared.session.Command;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public class I3DetectorCommand extends Command {

    private String m_msgCode;
    private boolean m_isXmlInputStream;
    
    /**
     * This constructor has to be used in case I3ListenerSession is used. The msgCode will be used to send a message by I3 communication
     * @param msgCode
     * @param input
     */
    public I3DetectorCommand(String msgCode, String input) {
        super(null, null, getISFromString(input));
        m_msgCode = msgCode;
        m_isXmlInputStream = false;
    }

    private static ByteArrayInputStream getISFromString(String input) {
        ByteArrayInputStream inputIS = null;
        try {
            // A null input yields a null stream, not an empty one. I3ListenerSession later
            // replaces a missing or empty stream with a single space.
            if (input != null) {
                inputIS = new ByteArrayInputStream(input.getBytes(ADConfig.getADConfig().getI3ListenerSessionI3Encoding()));
            }            
        } catch (UnsupportedEncodingException e) {
            // Rethrown unchecked so the constructors, which call this inside super, declare no
            // exception.
            throw new RuntimeException(e);
        } 
        return inputIS;
    }
    
    /**
     * @param legacyCommand - legacy detector parameters
     */
    public I3DetectorCommand(LegacyDetectorParams legacyCommand) {
        super(null, null, getISFromString(legacyCommand.getMessageInput()));
        this.m_msgCode = legacyCommand.getMsgCode();
        m_isXmlInputStream = legacyCommand.getIsXmlInputStream();
    }
        
    public String getMsgCode() {
        return m_msgCode;
    }
    
    public boolean getIsXmlInputStream() {
        return m_isXmlInputStream;
    }
    
    /**
     * Appends the message code to the superclass text, with no leading space when that text is
     * empty.
     */
    public String toString() {
        String str = super.toString();
        if (m_msgCode!=null) {
            if (str.equals("")) {
                str = "messageCode: " + m_msgCode;
            }
            else {
                str += " messageCode: " + m_msgCode;
            }
        }
        return str;
    }

    public void setCommand(String command, String[] args) {
        super.setCommand(command, args);
    }

    public void setMsgCode(String msgCode) {
        m_msgCode = msgCode;
    }
}
