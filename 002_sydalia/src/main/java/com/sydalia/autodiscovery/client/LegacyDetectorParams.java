/*
 * Bundles what a legacy detector request needs: host id and name, message code, input text, and
 * whether that input is XML. There are no setters, so values are fixed at construction. equals and
 * hashCode let two requests holding the same values compare as equal.
 */
package com.sydalia.autodiscovery.client;

/**
 * This class contain the custom data that required for Legacy detector.
 *
 */
public class LegacyDetectorParams {

    private String m_hostName;
    /**
     * May be null; the four-argument constructor always leaves it null.
     */
    private Integer m_hostId;
    private String m_msgCode;
    private String m_messageInput;
    private boolean m_isXmlInputStream ;

    public LegacyDetectorParams(String hostName, String msgCode, String messageInput,boolean isXmlInputStream) {
        this(null, hostName,  msgCode, messageInput, isXmlInputStream);
    }

    public LegacyDetectorParams(Integer hostId, String hostName, String msgCode, String messageInput,boolean isXmlInputStream) {
        m_hostId = hostId;
        m_hostName = hostName;
        m_msgCode = msgCode;
        m_messageInput = messageInput;
        m_isXmlInputStream = isXmlInputStream;
    }

    public String getHostName() {
        return m_hostName;
    }

    public Integer getHostId() {
        return m_hostId;
    }

    public String getMessageInput() {
        return m_messageInput;
    }

    public String getMsgCode(){
        return m_msgCode;
    }
    
    public boolean getIsXmlInputStream(){
        return m_isXmlInputStream;
    }

    /**
     * Leaves out the host id and the XML flag.
     */
    public String toString(){
        return  "Host: " + m_hostName + " msgCode: " + m_msgCode + " input stream: " + m_messageInput;
    }

   public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            return true;
        } else if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        } else {
           LegacyDetectorParams other = (LegacyDetectorParams) obj;
            // Each reference field matches when both sides are null or equal by equals. For
            // example, two params with null host ids and the same other values are equal.
            result = (m_hostId == other.m_hostId || (m_hostId != null && m_hostId.equals(other.m_hostId))) &&
                     (m_hostName == other.m_hostName || (m_hostName != null && m_hostName.equals(other.m_hostName))) &&
                     (m_msgCode == other.m_msgCode || (m_msgCode != null && m_msgCode.equals(other.m_msgCode))) &&
                     (m_messageInput == other.m_messageInput || (m_messageInput != null && m_messageInput.equals(other.m_messageInput))) &&
                     m_isXmlInputStream == other.m_isXmlInputStream;
        }
        return result;
   }

   public int hashCode() {
        int hash = 7;
        // The four field hashes are summed before a single multiply, and the XML flag is left out
        // of the hash. Equal objects still always hash alike. With every field null the result is
        // 31*7 + 0 = 217.
        hash = 31 * hash + ((m_hostId == null) ? 0 : m_hostId.hashCode()) +
               ((m_hostName == null) ? 0 : m_hostName.hashCode()) +
               ((m_msgCode == null) ? 0 : m_msgCode.hashCode()) +
               ((m_messageInput == null) ? 0 : m_messageInput.hashCode());
        return hash;
   }
}
