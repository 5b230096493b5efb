package com.sydalia.javaperf.admin;

/**
 * An admin controller: starts, stops and reports on one process.
 */
public interface IController {
    public String getIstanceID() throws ControllerException;
    public String[] getLogs() throws ControllerException;
    public void setRunning(boolean r);
    public boolean isRunning();
    public String getUniqueProcessID() throws ControllerException;
    /**
     * A process that cannot be started or stopped is reported as ControllerException.
     */
    public boolean start() throws ControllerException;
    public boolean stop() throws ControllerException;
}
