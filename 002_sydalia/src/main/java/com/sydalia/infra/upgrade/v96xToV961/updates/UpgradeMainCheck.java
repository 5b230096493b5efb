/*
 * Pre-action gate for the upgrade. It passes only if the marker file
 * ./products/i3fp/upgrade/done9.6.3.txt exists relative to the working directory. Otherwise it
 * throws an InfraException asking for the upgrade script to be rerun, with a UI message number
 * that depends on whether the machine is Unix. The remaining lifecycle methods do nothing.
 */
package com.sydalia.infra.upgrade.v96xToV961.updates;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import java.io.File;

import org.jdom.Element;

public class UpgradeMainCheck implements InterfaceUpdateClass {
  public void initialize(Element parametersNode) throws PssInternalException {
  }

  public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    if (new File("./products/i3fp/upgrade/done9.6.3.txt").exists()) {
      return;
    }
    
    int uiMessageNo = 11297;
    LocalOsDetails localOsDetails = new LocalOsDetails();
    // Unix machines get a different message number from all other platforms.
    if (localOsDetails.isUnixMachine()) {
      uiMessageNo = 11296;
    }

    throw new InfraException(uiMessageNo,"rerun upgrade script");
  }

  public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
  }

  public void rollback(Throwable th, InterfaceUpdateClassUtilities utilities) throws PssInternalException {
  }

  public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    return 0;
  }

}
