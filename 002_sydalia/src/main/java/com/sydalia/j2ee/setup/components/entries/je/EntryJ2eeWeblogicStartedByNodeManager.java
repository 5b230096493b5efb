/*
 * Detects a boolean default for "j2ee-weblogic-started-by-node-manager" and enables the entry only
 * for vendors that allow starting by node manager. Defaults are set after the parent's
 * handleDefaults. For an allowed vendor with a selected application instance, the value comes from
 * the detected application instance entry, and in every other case it is false. Both decisions
 * resolve the vendor from the current parameters through isAllowed.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeWeblogicStartedByNodeManager
      extends CollectionEntryDetectOneField
{
  /**
   * Caches EntryJ2eeDetectedApplicationInstance.class, and it is shared by every instance of this
   * entry.
   */
  private static Class detectedApplicationInstanceClass;

  public EntryJ2eeWeblogicStartedByNodeManager(SetupProcess a_SetupProcess)
        throws PssInternalException
  {
    super(a_SetupProcess);
    this.addScope("j2ee-type");
    this.addScope("j2ee-application-instance");
  }

  protected String getRequiredField()
        throws PssInternalException
  {
    return "j2ee-weblogic-started-by-node-manager";
  }

  protected void handleDefaults()
        throws PssInternalException
  {
    super.handleDefaults();

    boolean started = false;
    if (isAllowed())
    {
      // only the allowed vendor need to check it
      String selectedInstance = getParameters().getParameterValue("j2ee-application-instance", false);
      if (selectedInstance == null)
      {
        // no application instance selected
        started = false;
      }
      else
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

        started = detect.getStartedByNode(selectedInstance);
      }
    }

    // This is written after super.handleDefaults, so the computed boolean is set last.
    this.getDefaults().setDefaultValue(this.getRequiredField(), started);
  }

  protected boolean isEnabled()
        throws PssInternalException
  {
    // If the parent disables the entry, that wins, and the vendor permission is checked only when
    // the parent allows it.
    boolean enabled = super.isEnabled();
    if (!enabled) return false;

    return isAllowed();
  }

  private boolean isAllowed()
        throws PssInternalException
  {
    FactoryJ2eeVendor factoryJ2eeVendor = new FactoryJ2eeVendor();
    J2eeVendor vendor = factoryJ2eeVendor.produce(getParameters());
    return vendor.getAllowStartedByNode();
  }
}
