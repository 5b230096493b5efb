package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.session.ConnectionProperties;

import java.util.Date;
import java.util.Properties;

/**
 * Implements the functionality which is common to all types of AD sessions.
 */
public abstract class AbstractADTransportSession implements ADTransportSession {

    protected ConnectionProperties m_connectionProperties;

    private Date m_lastTimeUsed;

    /**
     * Constructor for this class
     * @param properties The connection properties of the host
     */
    protected AbstractADTransportSession(ConnectionProperties properties) {
        m_connectionProperties =  properties;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal View Page related stuff
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public Properties getSessionStatus() {
        Properties properties = new Properties();
        properties.put("hostName", getHostName());
        properties.put("Session", toString());
        // This stays null until the session is first returned to the pool. Properties is a
        // Hashtable, which takes no null value, so the entry is then left out.
        Date lastTimeUsed = getLastTimeUsed();
        if (lastTimeUsed != null) {
            properties.put("Last time used", lastTimeUsed);
        }
        properties.put("Is connected", new Boolean(isConnected()));
        // Only the InfraSessionWrapper type adds an infra session type to the status.
        if (this instanceof InfraSessionWrapper) {
            properties.put("Infra Session Type", ((InfraSessionWrapper)this).getInfraSessionType());
        }
        return properties;
    }
    
    /**
     * Runs the command identified by the given message code with the given input.
     * 
     * @return The command output in case of success
     * @throws ADException In case command failed
     * 
     */
    public String runCommandByMsgCode(String msgCode, String cmdInput, long timeout) throws ADException {
        I3DetectorCommand legacyCommand = new I3DetectorCommand(msgCode, cmdInput);
        return runCommandByMsgCode(legacyCommand, timeout);
    }
    
    /**
     * Runs the command identified by the given message code with the given input,
     * using the session's default timeout.
     * 
     * @return The command output in case of success
     * @throws ADException In case command failed
     * 
     */
    public String runCommandByMsgCode(String msgCode, String cmdInput) throws ADException {
        // The timeout used is the one chosen by the subclass.
        return runCommandByMsgCode(msgCode, cmdInput, getDefaultSessionTransportSessionTimeout());
    }

    protected abstract long getDefaultSessionTransportSessionTimeout(); 
    
    public String toString() {
        return getSessionType() + ":" + m_connectionProperties.toString() + "\n";
    }
    
    public String getHostName() {
        return m_connectionProperties.getHostName();
    }
    
    public Integer getServerId() {
        return m_connectionProperties.getServerId();
    }
    
    public String getHostOSType() {
    	return m_connectionProperties.getHostOSType();
    }
    
    /**
     * Only returnSession calls this. The idle timeout is measured from this time.
     */
    public void setLastTimeUsed() {
        m_lastTimeUsed = new Date();
    }

    public Date getLastTimeUsed() {
        return m_lastTimeUsed;
    }

    abstract public boolean isConnected();

    /**
     * 
     * @param command
     * @return an output which will be returned to the DVE
     * @throws ADException
     */
    abstract public String runCommandByMsgCode(I3DetectorCommand command, long timeout) throws ADException;

    /** 
     * connect, login to the host and perform needed post login activities
     * @throws ADException
     */
    public void connectAndLogin() throws ADException {
        // The post-login steps run only after connect and login succeed. An exception from
        // connectAndLogin0 skips them.
        connectAndLogin0();
        postLoginActions();
    }
    
    /**
     * connect and login to the host
     * @throws ADException
     */
    abstract public void connectAndLogin0() throws ADException;

    /** 
     * Perform required post login activities
     * @throws ADException
     */
    abstract protected void postLoginActions() throws ADException;

    /**
     * Returns the session to its pool.
     * @throws ADException
     */
    public void close() throws ADException {
        // The pool may close this session instead of keeping it, if it is invalid or the pool is
        // full.
        ADTransportSessionPool.getInstance().returnSession(this);        
    }
    
    /**
     * Physically closes the session.
     * @throws ADException
     */
    abstract public void physicalClose() throws ADException;

    /*
     * Returns the working directory of this session, or null if there is none.
     */
    abstract public String getWorkingDir();

    abstract public String getSessionType();

}
