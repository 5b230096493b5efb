/*
 * Maps 22 setup request names to the classes that serve them by passing each name and class to
 * addRequestType, inherited from Handler. The requests range from maintenance mode and file
 * location through parallel runs, PMDB pools and relay installers. Each class is looked up through
 * the element type of an empty array and cached in its own static field. The lookup therefore runs
 * only while that field is still null, and every later call to fillRequestsTable, from any
 * instance, registers the cached objects. Keys and class names differ in places, such as
 * "check-server" for RequestServerCheck.
 */
package com.sydalia.infra.setup;

import com.sydalia.infra.setup.core.maintenance.RequestSetMaintenanceMode;
import com.sydalia.infra.setup.requests.RequestAddNodeSettings;
import com.sydalia.infra.setup.requests.RequestCopyStagingToGui;
import com.sydalia.infra.setup.requests.RequestDormantInstall;
import com.sydalia.infra.setup.requests.RequestFileLocation;
import com.sydalia.infra.setup.requests.RequestGetSequence;
import com.sydalia.infra.setup.requests.RequestLocateServer;
import com.sydalia.infra.setup.requests.RequestRecommend;
import com.sydalia.infra.setup.requests.RequestReplicationServer;
import com.sydalia.infra.setup.requests.RequestServerCheck;
import com.sydalia.infra.setup.requests.RequestSetup;
import com.sydalia.infra.setup.requests.RequestStorage;
import com.sydalia.infra.setup.requests.installers.RequestBindUpdate;
import com.sydalia.infra.setup.requests.installers.RequestI3fpJavaListener;
import com.sydalia.infra.setup.requests.installers.RequestI3fpRelay;
import com.sydalia.infra.setup.requests.installers.RequestI3fpRelayDisable;
import com.sydalia.infra.setup.requests.parallel.RequestParallel;
import com.sydalia.infra.setup.requests.parallel.RequestParallelEnd;
import com.sydalia.infra.setup.requests.parallel.RequestParallelPing;
import com.sydalia.infra.setup.requests.pmdb.RequestCreatePwPool;
import com.sydalia.infra.setup.requests.pmdb.RequestGetPwVersion;
import com.sydalia.infra.setup.requests.pmdb.RequestSwitchPmdbManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class SetupSimpleRequestsHandler
  extends Handler
{
  public static final String SERVICE_ID = "in-setup-simple";

  /**
   * The body is empty, so any PssInternalException can come only from the implicit call to the
   * Handler constructor.
   */
  public SetupSimpleRequestsHandler()
    throws PssInternalException
  {
  }

  /**
   * Runs 22 independent blocks in a fixed order, each of the form: read one cache, fill it if
   * null, then register the key. The order decides only the sequence of addRequestType calls.
   */
  protected void fillRequestsTable()
    throws PssInternalException
  {
    // On the first call setMaintenanceModeClassCache is null, so the block below builds the class
    // and stores it. On any later call the field is already set and control goes straight to
    // registration.
    Class classCache = setMaintenanceModeClassCache;
    if (classCache == null)
    {
      RequestSetMaintenanceMode[] dummyArray = new RequestSetMaintenanceMode[0];
      // A zero-length RequestSetMaintenanceMode array has runtime type
      // RequestSetMaintenanceMode[], whose component type is RequestSetMaintenanceMode. This
      // yields the same object as the class literal without creating a request instance.
      classCache = dummyArray.getClass().getComponentType();
      setMaintenanceModeClassCache = classCache;
    }

    addRequestType("set-maintenance-mode", classCache);

    // Every block first overwrites classCache from its own field; without that reassignment the
    // class from the previous block would be registered under the next key.
    classCache = fileLocationClassCache;
    if (classCache == null)
    {
      RequestFileLocation[] dummyArray = new RequestFileLocation[0];
      classCache = dummyArray.getClass().getComponentType();
      fileLocationClassCache = classCache;
    }

    addRequestType("file-location", classCache);

    classCache = addNodeSettingsClassCache;
    if (classCache == null)
    {
      RequestAddNodeSettings[] dummyArray = new RequestAddNodeSettings[0];
      classCache = dummyArray.getClass().getComponentType();
      addNodeSettingsClassCache = classCache;
    }

    addRequestType("add-node-settings", classCache);

    classCache = getPwVersionClassCache;
    if (classCache == null)
    {
      RequestGetPwVersion[] dummyArray = new RequestGetPwVersion[0];
      classCache = dummyArray.getClass().getComponentType();
      getPwVersionClassCache = classCache;
    }

    addRequestType("get-pw-version", classCache);

    classCache = createPwPoolClassCache;
    if (classCache == null)
    {
      RequestCreatePwPool[] dummyArray = new RequestCreatePwPool[0];
      classCache = dummyArray.getClass().getComponentType();
      createPwPoolClassCache = classCache;
    }

    addRequestType("create-pw-pool", classCache);

    classCache = dormantInstallClassCache;
    if (classCache == null)
    {
      RequestDormantInstall[] dummyArray = new RequestDormantInstall[0];
      classCache = dummyArray.getClass().getComponentType();
      dormantInstallClassCache = classCache;
    }

    addRequestType("dormant-install", classCache);

    classCache = getSequenceClassCache;
    if (classCache == null)
    {
      RequestGetSequence[] dummyArray = new RequestGetSequence[0];
      classCache = dummyArray.getClass().getComponentType();
      getSequenceClassCache = classCache;
    }

    addRequestType("get-sequence", classCache);

    classCache = serverCheckClassCache;
    if (classCache == null)
    {
      RequestServerCheck[] dummyArray = new RequestServerCheck[0];
      classCache = dummyArray.getClass().getComponentType();
      serverCheckClassCache = classCache;
    }

    // The key reverses the word order of the class name: "check-server" for RequestServerCheck.
    addRequestType("check-server", classCache);

    classCache = copyStagingToGuiClassCache;
    if (classCache == null)
    {
      RequestCopyStagingToGui[] dummyArray = new RequestCopyStagingToGui[0];
      classCache = dummyArray.getClass().getComponentType();
      copyStagingToGuiClassCache = classCache;
    }

    addRequestType("copy-staging-to-gui", classCache);

    classCache = locateServerClassCache;
    if (classCache == null)
    {
      RequestLocateServer[] dummyArray = new RequestLocateServer[0];
      classCache = dummyArray.getClass().getComponentType();
      locateServerClassCache = classCache;
    }

    addRequestType("locate-server", classCache);

    classCache = setupClassCache;
    if (classCache == null)
    {
      RequestSetup[] dummyArray = new RequestSetup[0];
      classCache = dummyArray.getClass().getComponentType();
      setupClassCache = classCache;
    }

    addRequestType("simple-setup", classCache);

    // The three parallel request types are registered back to back as "parallel", "parallel-ping"
    // and "parallel-end", all from the requests.parallel package.
    classCache = parallelClassCache;
    if (classCache == null)
    {
      RequestParallel[] dummyArray = new RequestParallel[0];
      classCache = dummyArray.getClass().getComponentType();
      parallelClassCache = classCache;
    }

    addRequestType("parallel", classCache);

    classCache = parallelPingClassCache;
    if (classCache == null)
    {
      RequestParallelPing[] dummyArray = new RequestParallelPing[0];
      classCache = dummyArray.getClass().getComponentType();
      parallelPingClassCache = classCache;
    }

    addRequestType("parallel-ping", classCache);

    classCache = parallelEndClassCache;
    if (classCache == null)
    {
      RequestParallelEnd[] dummyArray = new RequestParallelEnd[0];
      classCache = dummyArray.getClass().getComponentType();
      parallelEndClassCache = classCache;
    }

    addRequestType("parallel-end", classCache);

    classCache = storageClassCache;
    if (classCache == null)
    {
      RequestStorage[] dummyArray = new RequestStorage[0];
      classCache = dummyArray.getClass().getComponentType();
      storageClassCache = classCache;
    }

    // "storage-report" and, further down, "replication-server-report" carry a "-report" suffix
    // that their classes RequestStorage and RequestReplicationServer lack.
    addRequestType("storage-report", classCache);

    classCache = i3fpRelayClassCache;
    if (classCache == null)
    {
      RequestI3fpRelay[] dummyArray = new RequestI3fpRelay[0];
      classCache = dummyArray.getClass().getComponentType();
      i3fpRelayClassCache = classCache;
    }

    addRequestType("i3fp-relay", classCache);

    classCache = i3fpJavaListenerClassCache;
    if (classCache == null)
    {
      RequestI3fpJavaListener[] dummyArray = new RequestI3fpJavaListener[0];
      classCache = dummyArray.getClass().getComponentType();
      i3fpJavaListenerClassCache = classCache;
    }

    // RequestI3fpJavaListener is registered as "i3fp-install-java". It shares the
    // requests.installers package with RequestI3fpRelay, RequestI3fpRelayDisable and
    // RequestBindUpdate.
    addRequestType("i3fp-install-java", classCache);

    classCache = bindUpdateClassCache;
    if (classCache == null)
    {
      RequestBindUpdate[] dummyArray = new RequestBindUpdate[0];
      classCache = dummyArray.getClass().getComponentType();
      bindUpdateClassCache = classCache;
    }

    addRequestType("bind-update", classCache);

    classCache = replicationServerClassCache;
    if (classCache == null)
    {
      RequestReplicationServer[] dummyArray = new RequestReplicationServer[0];
      classCache = dummyArray.getClass().getComponentType();
      replicationServerClassCache = classCache;
    }

    addRequestType("replication-server-report", classCache);

    classCache = i3fpRelayDisableClassCache;
    if (classCache == null)
    {
      RequestI3fpRelayDisable[] dummyArray = new RequestI3fpRelayDisable[0];
      classCache = dummyArray.getClass().getComponentType();
      i3fpRelayDisableClassCache = classCache;
    }

    addRequestType("i3fp-relay-disable", classCache);
    
    classCache = switchPmdbManagerClassCache;
    if (classCache == null)
    {
      // Same lookup, split over several lines. The empty array is dropped right after
      // getComponentType, so only the Class object survives in the static field.
      RequestSwitchPmdbManager[] dummyArray = 
        new RequestSwitchPmdbManager[0];
      
      classCache = dummyArray.getClass().getComponentType();
      
      switchPmdbManagerClassCache = classCache;
    }
    
    // "switch-pmdb-manager" and the earlier "get-pw-version" and "create-pw-pool" all come from
    // the requests.pmdb package.
    addRequestType("switch-pmdb-manager", classCache);
    
    classCache = recommendClassCache;
    if (classCache == null)
    {
      RequestRecommend[] dummyArray = 
        new RequestRecommend[0];
      
      classCache = dummyArray.getClass().getComponentType();
      
      recommendClassCache = classCache;
    }
    
    // Last registration. A new request type follows the same three steps: a static cache field, a
    // block that fills it when null, and an addRequestType call with its key.
    addRequestType("recommend", classCache);
  }
  
  
  /**
   * One field per registered class, each read and written only by its own block in
   * fillRequestsTable. Being static, they persist across handler instances, and their listed order
   * is unrelated to registration order.
   */
  private static Class switchPmdbManagerClassCache   = null;
  private static Class serverCheckClassCache       = null;
  private static Class locateServerClassCache      = null;
  private static Class i3fpRelayDisableClassCache  = null;
  private static Class bindUpdateClassCache        = null;
  private static Class copyStagingToGuiClassCache  = null;
  private static Class createPwPoolClassCache      = null;
  private static Class replicationServerClassCache = null;
  private static Class setupClassCache             = null;
  private static Class i3fpRelayClassCache         = null;
  private static Class setMaintenanceModeClassCache= null;
  private static Class parallelEndClassCache       = null;
  private static Class addNodeSettingsClassCache   = null;
  private static Class recommendClassCache         = null;
  private static Class parallelPingClassCache      = null;
  private static Class i3fpJavaListenerClassCache  = null;
  private static Class getSequenceClassCache       = null;
  private static Class parallelClassCache          = null;
  private static Class storageClassCache           = null;
  private static Class fileLocationClassCache      = null;
  private static Class getPwVersionClassCache      = null;
  private static Class dormantInstallClassCache    = null;

}
