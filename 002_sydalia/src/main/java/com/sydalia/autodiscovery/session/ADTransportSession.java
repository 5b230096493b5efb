package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.client.ADException;

import java.util.Date;
import java.util.Properties;

/**
 * A session to one host through which auto-discovery runs its detectors and probes, each named
 * by a message code. Sessions are pooled: close hands one back to the pool, physicalClose ends it.
 */
public interface ADTransportSession {

    public Properties getSessionStatus();

    public String runCommandByMsgCode(String msgCode, String cmdInput, long timeout) throws ADException;

    public String runCommandByMsgCode(String msgCode, String cmdInput) throws ADException;

    public String runCommandByMsgCode(I3DetectorCommand command, long timeout) throws ADException;

    public String getHostName();

    public Integer getServerId();

    public String getHostOSType();

    public void setLastTimeUsed();

    public Date getLastTimeUsed();

    public boolean isConnected();

    public void connectAndLogin() throws ADException;

    public void close() throws ADException;

    public void physicalClose() throws ADException;

    public String getWorkingDir();

    public String getSessionType();
}
