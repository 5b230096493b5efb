/*
 * Sets the default for "j2ee-websphere-server" to the name that the detected application instance
 * entry reports for the selected "j2ee-application-instance", asking the user nothing. The entry
 * is optional and uses the same lookup as the WebLogic server entry, writing a different field.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeWebsphereServer
      extends CollectionEntryNoResponse
{
  /**
   * Caches EntryJ2eeDetectedApplicationInstance.class for all instances of this entry, and is
   * filled on the first execute.
   */
  private static Class detectedApplicationInstanceClass;

  public EntryJ2eeWebsphereServer(SetupProcess a_SetupProcess)
        throws PssInternalException
  {
    super(a_SetupProcess);
    this.addScope("j2ee-application-instance");
  }

  @Override
  protected boolean isMandatory()
        throws PssInternalException
  {
    return false;
  }

  @Override
  protected void execute()
        throws PssInternalException
  {
    CollectionEntries entries = this.getEntries();

    // lazily cache the class of the detected application instance entry
    Class detectedClass = detectedApplicationInstanceClass;
    if (detectedClass == null)
    {
      detectedClass = new EntryJ2eeDetectedApplicationInstance[0].getClass().getComponentType();
      detectedApplicationInstanceClass = detectedClass;
    }

    EntryJ2eeDetectedApplicationInstance detect = (EntryJ2eeDetectedApplicationInstance)entries.getFirstEntryByClass(detectedClass);
    String selectedInstance = getParameters().getParameterValue("j2ee-application-instance", true);

    // getName maps the selected instance to its detected server name, which is stored only as a
    // default for the field.
    String name = detect.getName(selectedInstance);

    this.getDefaults().setDefaultValue("j2ee-websphere-server", name);
  }
}
