/*
 * Sets the default for "j2ee-weblogic-server" to the name that the detected application instance
 * entry reports for the selected "j2ee-application-instance". The entry asks the user nothing
 * itself and is not mandatory. It reads the instance selection, finds the
 * EntryJ2eeDetectedApplicationInstance among the collection entries and copies its name across.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeWeblogicServer
      extends CollectionEntryNoResponse
{
  /**
   * Holds EntryJ2eeDetectedApplicationInstance.class once computed, and because it is static it is
   * shared by every instance of this entry.
   */
  private static Class detectedApplicationInstanceClass;

  public EntryJ2eeWeblogicServer(SetupProcess a_SetupProcess)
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
      // The component type of an empty array of the entry class is that class itself, so this
      // yields EntryJ2eeDetectedApplicationInstance.class.
      detectedClass = new EntryJ2eeDetectedApplicationInstance[0].getClass().getComponentType();
      detectedApplicationInstanceClass = detectedClass;
    }

    EntryJ2eeDetectedApplicationInstance detect = (EntryJ2eeDetectedApplicationInstance)entries.getFirstEntryByClass(detectedClass);
    String selectedInstance = getParameters().getParameterValue("j2ee-application-instance", true);

    String name = detect.getName(selectedInstance);

    this.getDefaults().setDefaultValue("j2ee-weblogic-server", name);
  }
}
