package com.sydalia.shared.util.os;

/**
 * A process running on a server, as a detector reported it.
 */
public interface InterfaceOsProcess {

    public long getPid();

    public long getParentPid();

    public String getCommandLine();

    public String getWorkingFolder();
}
