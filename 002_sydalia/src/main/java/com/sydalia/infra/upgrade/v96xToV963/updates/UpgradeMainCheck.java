/*
 * Acts as a gate before the upgrade. createPreActionItems succeeds only when the marker file
 * done9.6.3.txt exists under products/i3fp/upgrade; otherwise it throws an InfraException asking
 * for the upgrade script to be rerun. The other lifecycle methods do nothing.
 */
package com.sydalia.infra.upgrade.v96xToV963.updates;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import java.io.File;

import org.jdom.Element;

public class UpgradeMainCheck implements InterfaceUpdateClass {

	public void initialize(Element theElement) throws PssInternalException {
	}

	public void createPreActionItems(final InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
        File file = new File("./products/i3fp/upgrade/done9.6.3.txt");
        if(file.exists()) {
            return;
        }

        int error;
        // The error code is chosen by platform: 11296 on Unix machines and 11297 on any other.
        if(new LocalOsDetails().isUnixMachine()) {
            error = 11296;
        }
        else {
            error = 11297;
        }

        throw new InfraException(error, "rerun upgrade script");
    }

	public void install(InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {

	}

	public void rollback(Throwable reason, InterfaceUpdateClassUtilities a_utilities) throws PssInternalException {

	}

	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities a_utilities) throws PssInternalException {
		return 0;
	}
}
