/*
 * Checks the entered app-servers against the application servers found by the first
 * EntrySapDetectSystem entry in the same collection, matching on their host attribute. Nothing is
 * checked when that entry has not invoked its script or reports no detected servers.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapVerifyApplicationServers extends CollectionEntryNoResponse
{
  public EntrySapVerifyApplicationServers(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    addScope("app-servers");
  }

  @Override
  protected void execute() throws PssInternalException
  {
    CollectionEntries entries = getEntries();
    // The class object is resolved once and kept in the static field, so later runs skip the
    // lookup below.
    Class entryClass = entrySapDetectSystemClass;
    if (entryClass == null)
    {
      // resolve the class through the component type of an empty array
      EntrySapDetectSystem temp[] = new EntrySapDetectSystem[0];
      entryClass = temp.getClass().getComponentType();
      entrySapDetectSystemClass = entryClass;
    }
    // Takes the first EntrySapDetectSystem in the collection; its state decides whether any
    // validation happens.
    EntrySapDetectSystem detectSapSystem = (EntrySapDetectSystem)entries.getFirstEntryByClass(entryClass);
    
    // did we run the detection?
    if (!detectSapSystem.getIsScriptInvoked())
      return;

    // only the host attribute of the detected servers is compared
    ComplexParameter detected = detectSapSystem.getDetectedApplicationServers();
    if (detected != null)
      getParameters().validateCollection("app-servers", true, detected.getCrossAttributeValues("host"), "host");
  }
  
  /**
   * Cache of the EntrySapDetectSystem class shared by all instances, filled on the first execute.
   */
  private static Class entrySapDetectSystemClass;
}
