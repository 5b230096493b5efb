/*
 * Tracks and checks main permissions at two levels. A per-thread flag, false by default, records
 * that the current thread acts as main. isMainJvm compares the registered main host and port with
 * this JVM's configured I3FP server address. Scheduled tasks and request handlers set the flag,
 * and the verify methods throw an InfraException when the flag or the JVM does not match.
 */
package com.sydalia.infra.main.core.threads;

import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public class MainThread
{
  /**
   * The value persists on a thread until setMainThread changes it, so setting it affects all later
   * work on that same thread.
   */
  private static ThreadLocal<Boolean> m_isMainThread = new ThreadLocal<Boolean>()
  {
    protected Boolean initialValue()
    {
      return Boolean.valueOf(false);
    }
  };

  public static boolean isMainThread()
  {
    if (m_isMainThread.get().booleanValue())
      return true;
    return false;
  }

  public static void setMainThread(boolean isMain)
  {
    // At FINEST level the change is logged with a new exception only to capture the caller's stack
    // trace.
    if (MainLogger.getLogger().isLoggerLevelEnabled(Level.FINEST))
      MainLogger.getLogger().finest("set to main " + isMain, new Exception("stack"));
    m_isMainThread.set(Boolean.valueOf(isMain));
  }

  public static boolean isMainJvm() throws PssInternalException
  {
    // Outside I3FP no JVM counts as main.
    if (!CommunicationForI3FP.inI3FP)
      return false;
    MainRegistryDetails main = MainRegistryDetails.getInstance();
    SiteConfigParms parms = new SiteConfigParms();
    // An empty or null registered host makes this JVM main; otherwise both host and port must
    // equal this JVM's I3FP server address and port.
    if (new EnhancedString(main.getMainHost()).isEmptyOrNull())
      return true;
    if (!main.getMainHost().equals(parms.getI3FPServerAddress()))
      return false;
    if (main.getMainPort() != parms.getI3FPServerPort())
      return false;
    return true;
  }

  /**
   * @return true if this has main permissions to handle this task
   */
  public static boolean handleMainScheduledTask() throws PssInternalException
  {
    if (!PmdbManager.getInstance().isReady())
      return false;
    if (!isMainJvm())
      return false;
    setMainThread(true);
    return true;
  }

  public static void setMainThreadBypass(Element request) throws PssInternalException
  {
    String mainBypass = request.getAttributeValue("main");
    if (new EnhancedString(mainBypass).equalsIgnoreNull("false"))
      setMainThread(false);
  }
  
  public static void verifyMainJvm() throws PssInternalException
  {
    if (isMainJvm())
      return;
    InfraException e = new InfraException(null, "must be main");
    e.setErrorNumber(11721);
    throw e;
  }

  public static void verifyNotMainThread() throws PssInternalException
  {
    if (!isMainThread())
      return;
    InfraException e = new InfraException(null, "this must not be run as main thread");
    throw e;
  }

  public static void verifyMainThread() throws PssInternalException
  {
    if (isMainThread())
      return;
    InfraException e = new InfraException(null, "this must be run as main thread");
    throw e;
  }
}
