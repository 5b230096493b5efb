/*
 * Base for the admin controllers: subclasses supply log listing, running state, process ID, start
 * and stop, and every subclass shares the same fixed instance ID string.
 */
package com.sydalia.javaperf.admin;

import java.util.ArrayList;

abstract public class AbstractController implements IController
{

  ArrayList logs;


  public String getIstanceID() throws ControllerException {
    return "DaInstanceID";
  }

  abstract public String[] getLogs() throws ControllerException;
  abstract public void setRunning(boolean r);
  abstract public boolean isRunning();
  abstract public String getUniqueProcessID() throws ControllerException;
  abstract public boolean start() throws ControllerException;
  abstract public boolean stop() throws ControllerException;

}
