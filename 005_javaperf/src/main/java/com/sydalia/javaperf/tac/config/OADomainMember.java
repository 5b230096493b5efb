package com.sydalia.javaperf.tac.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 
 * 
 * This class models the member of the JVM/OracleApps domain - this is the
 * instance attributes.
 * 
 * 
 */
public class OADomainMember implements Serializable {

    private static final long serialVersionUID = 1L;

    // OracleApps Attributes
    private String i3Home;

    private String j2eeHome;

    private String jvmId;

    private String jvmName;

    private String serverId;

    private String serverName;

    private String tacType;

    private String oaCollectionMode;

    private String dataDirectory;

    private int maxDataFiles;
    
    private long bytesFilter;
    
    private long timeFilter;
    
    private ArrayList recordTypes;

    /**
     * Get the JVM ID attribute.
     * 
     * @return the jvmId
     */
    public String getJvmId() {
        return jvmId;
    }

    /**
     * Get the JVM Name attribute.
     * 
     * @return the jvmName
     */
    public String getJvmName() {
        return jvmName;
    }

    /**
     * Get the Server ID attribute.
     * 
     * @return the serverId
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * Get the Server Name attribute.
     * 
     * @return the serverName
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Get the Oracle Applications Collection Mode
     * 
     * @return String
     */
    public String getOACollectionMode() {
        return oaCollectionMode;
    }

    /**
     * Get the TAC Type attribute.
     * 
     * @return the tacType
     */
    public String getTacType() {
        return tacType;
    }

    /**
     * Get the absolute path to the Data Directory
     * 
     * @return String
     */
    public String getDataDirectory() {
        // Plain concatenation with no separator: "/opt/i3" + "/data" gives "/opt/i3/data", but
        // "/opt/i3" + "data" gives "/opt/i3data". If either part is null the result holds the text
        // "null".
        return i3Home + dataDirectory;
    }

    /**
     * Get the maximum number of data files.
     * 
     * @return int
     */
    public int getMaxDataFiles() {
        return maxDataFiles;
    }

    /**
     * Get the bytes filter time parameter
     * 
     * @return long
     */
    public long getBytesFilter() {
        return bytesFilter;
    }

    /**
     * Get the time filter time parameter
     * 
     * @return long
     */
    public long getTimeFilter() {
        return timeFilter;
    }

    /**
     * Get the arraylist of record types parameter
     * 
     * @return ArrayList
     */
    public ArrayList getRecordTypes() {
        return recordTypes;
    }

    /**
     * Set the maximum number of data files.
     * 
     * @param int
     */
    public void setMaxDataFiles(int i) {
        maxDataFiles = i;
    }

    /**
     * Set the bytesFilter
     * 
     * @param long
     */
    public void setBytesFilter(long i) {
        bytesFilter = i;
    }

    /**
     * Set the timeFilter
     * 
     * @param long
     */
    public void setTimeFilter(long i) {
        timeFilter = i;
    }
    
    /**
     * Set the Data Directory
     * 
     * @param String
     */
    public void setDataDirectory(String string) {
        dataDirectory = string;
    }

    private final static String JVM_ID = "JVM_ID";

    private final static String JVM_NAME = "JVM_NAME";

    private final static String SERVER_ID = "SERVER_ID";

    private final static String SERVER_NAME = "SERVER_NAME";

    private final static String TAC_TYPE = "TAC_TYPE";

    private final static String TAC_APPLICATION = "TAC_APPLICATION";

    /**
     * Set the Java Virtual Machine ID String.
     * 
     * @param string
     *            String
     */
    public void setJvmId(String string) {
        jvmId = string;
    }

    /**
     * Set the Java Virtual Machine Name String.
     * 
     * @param string
     *            String
     */
    public void setJvmName(String string) {
        jvmName = string;
    }

    /**
     * Set the Server ID String.
     * 
     * @param string
     *            String
     */
    public void setServerId(String string) {
        serverId = string;
    }

    /**
     * Set the Server Name String.
     * 
     * @param string
     *            String
     */
    public void setServerName(String string) {
        serverName = string;
    }

    /**
     * Set the Oracle Applications Collection Mode.
     * 
     * @param string
     *            String
     */
    public void setOACollectionMode(String string) {
        oaCollectionMode = string;
    }

    /**
     * Set the TAC Type String.
     * 
     * @param string
     *            String
     */
    public void setTacType(String string) {
        tacType = string;
    }

    /**
     * Set the J2EE Home environment
     * 
     * @param string
     *            String
     */
    public void setJ2eeHome(String string) {
        j2eeHome = string;
    }

    /**
     * Get the J2EE Home environment
     * 
     * @return String
     */
    public String getJ2eeHome() {
        return j2eeHome;
    }

    /**
     * Set the Insight Home environment
     * 
     * @param string
     *            String
     */
    public void setI3Home(String string) {
        i3Home = string;
    }

    /**
     * Get the I3 Home environment
     * 
     * @return String
     */
    public String getI3Home() {
        return i3Home;
    }

    /**
     * Set record types
     * 
     * @param string
     *            String
     */
    public void setRecordTypes(String string) {
        // Tokens are appended to the existing list, so calling this twice accumulates entries and
        // keeps duplicates. Empty tokens are dropped: "A,,B" adds "A" and "B".
        if (string != null) {
            String delim = ",";
            boolean returnTokens = false;
            StringTokenizer st = new StringTokenizer(string, delim, returnTokens);
            
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                recordTypes.add(token);
            }
        }
    }
    
    /**
     * Constructor.
     */
    public OADomainMember() {
        // The list is created here so setRecordTypes can append without checking for null.
        recordTypes = new ArrayList();
    }

    /**
     * Record a name-value pair for a J2EE Domain Member.
     * 
     * @param attrName String - a member attribute.
     * @param value String
     */
    public void setAttribute(String attrName, String value) {

        // Configurable member attributes need to be set here.
        if (attrName.equals(JVM_ID))
            setJvmId(value);
        else if (attrName.equals(JVM_NAME))
            setJvmName(value);
        else if (attrName.equals(SERVER_ID))
            setServerId(value);
        else if (attrName.equals(SERVER_NAME))
            setServerName(value);
        else if (attrName.equals(TAC_TYPE))
            setTacType(value);

        return;
    }

    /**
     * Return a string representation of this class.
     * 
     * @return String
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("\n" + "JVM_ID           = " + getJvmId() + "\n");
        sb.append("JVM Name         = " + getJvmName() + "\n");
        sb.append("Server ID        = " + getServerId() + "\n");
        sb.append("Server Name      = " + getServerName() + "\n");
        sb.append("Tac type         = " + getTacType() + "\n");
        sb.append("Collection Mode  = " + getOACollectionMode() + "\n");
        sb.append("Dat Directory    = " + dataDirectory + "\n");
        sb.append("Max Data Files   = " + maxDataFiles + "\n");
        // Byte and time filters are not included, and the data directory printed is the raw
        // relative value without i3Home.
        sb.append("Record types     = " + recordTypes + "\n");

        return sb.toString();
    }
}
