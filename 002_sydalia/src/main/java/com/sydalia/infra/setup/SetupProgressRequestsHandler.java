/*
 * Registers five setup GUI request classes with the inherited progress-request table, each under a
 * fixed string key. Each Class object is obtained once from the element type of an empty array of
 * that request type. It is then kept in a static field shared by all instances, so later calls to
 * fillRequestsTable reuse it.
 */
package com.sydalia.infra.setup;

import com.sydalia.infra.setup.requests.RequestGuiSetupFramework;
import com.sydalia.infra.setup.requests.RequestGuiSetupHandler;
import com.sydalia.infra.setup.requests.tea.RequestGuiSetupGetApplications;
import com.sydalia.infra.setup.requests.tea.RequestGuiSetupGetTechnologies;
import com.sydalia.infra.setup.requests.tea.RequestGuiSetupGetTiers;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class SetupProgressRequestsHandler
  extends ProgressHandler
{
  public static final String SERVICE_ID = "in-setup-progress";

  public SetupProgressRequestsHandler()
    throws PssInternalException
  {
  }

  protected void fillRequestsTable()
    throws PssInternalException
  {
    // The local variable is reloaded from a different cache before every null test; dropping one
    // reload would register the previous request class under the next key.
    Class classCache = guiSetupHandlerClassCache;
    if (classCache == null)
    {
      RequestGuiSetupHandler[] dummyArray = new RequestGuiSetupHandler[0];
      // For an empty RequestGuiSetupHandler array, getComponentType returns RequestGuiSetupHandler
      // itself, the same object as the class literal.
      classCache = dummyArray.getClass().getComponentType();
      guiSetupHandlerClassCache = classCache;
    }

    addRequestType("gui-setup-handler", classCache);

    classCache = guiSetupFrameworkClassCache;
    if (classCache == null)
    {
      RequestGuiSetupFramework[] dummyArray = new RequestGuiSetupFramework[0];
      classCache = dummyArray.getClass().getComponentType();
      guiSetupFrameworkClassCache = classCache;
    }

    addRequestType("gui-setup-framework", classCache);

    classCache = guiSetupGetTechnologiesClassCache;
    if (classCache == null)
    {
      RequestGuiSetupGetTechnologies[] dummyArray = new RequestGuiSetupGetTechnologies[0];
      classCache = dummyArray.getClass().getComponentType();
      guiSetupGetTechnologiesClassCache = classCache;
    }

    addRequestType("setup-get-technolgies", classCache);

    classCache = guiSetupGetApplicationsClassCache;
    if (classCache == null)
    {
      RequestGuiSetupGetApplications[] dummyArray = new RequestGuiSetupGetApplications[0];
      classCache = dummyArray.getClass().getComponentType();
      guiSetupGetApplicationsClassCache = classCache;
    }

    // The key "setup-get-environments" is bound to RequestGuiSetupGetApplications, and
    // "setup-get-apptiers" below is bound to RequestGuiSetupGetTiers.
    addRequestType("setup-get-environments", classCache);

    classCache = guiSetupGetTiersClassCache;
    if (classCache == null)
    {
      RequestGuiSetupGetTiers[] dummyArray = new RequestGuiSetupGetTiers[0];
      classCache = dummyArray.getClass().getComponentType();
      guiSetupGetTiersClassCache = classCache;
    }

    addRequestType("setup-get-apptiers", classCache);
  }
  
  
  /**
   * Static, so every instance shares them; their declaration order differs from the registration
   * order and has no effect on it.
   */
  private static Class guiSetupHandlerClassCache         = null;
  private static Class guiSetupFrameworkClassCache       = null;
  private static Class guiSetupGetTiersClassCache        = null;
  private static Class guiSetupGetApplicationsClassCache = null;
  private static Class guiSetupGetTechnologiesClassCache = null;
}
