package com.sydalia.fs.update.V95To98;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

/**
 * An update class for the 9.5 to 9.8 version update. 
 * 
 * The class designed to be a part of the products Installation/update process.
 * Once the user elects to install/update him on the system the following
 * sequence will be executed by the Installation/update: 
 * 1. Invoke the createPreActionItems method, in this method the class defines
 * all it's pre action items 2. The system stores this information. 3. Invoke
 * the install method, in this method the class defines all it's post action
 * items 4. The system stores this information. 5. Once the System finished all
 * post action items 6. The system invoke the cleanUp method in order to allow
 * the class to take a cleanup action.
 * 
 * If a failure occurs during the process the system has the ability to rollback
 * all actions by simply executing in an ordered manner all undo items for each
 * class that participated in the installation and then calling the rollback
 * method in all of them.
 */
public class FSPWUpg implements InterfaceUpdateClass
{
    
    /**
     * The method receive a parameter of type InterfaceUpdateClassUtilities and
     * can be used to use the services provided by the System to all Update
     * classes. An example of a service can be: common file distribution across
     * the system which will implement a two phase commit operation such that if
     * a certain server fails to receive the update the entire operation will
     * fail and all servers will rollback to their previous state. In addition
     * to the above the following operations can be predefined: Backup/ Restore
     * Services
     */
    public void createPreActionItems(InterfaceUpdateClassUtilities utils) 
        throws PssInternalException {
        //Currently no actions needed
    }

    /**
     * The method receive a parameter of type InterfaceUpdateClassUtilities and
     * can be used to use the services provided by the System to all Update
     * classes. An example of a service can be: common file distribution across
     * the system which will implement a two phase commit operation such that if
     * a certain server fails to receive the update the entire operation will
     * fail and all servers will rollback to their previous state. In addition
     * to the above the following operations can be predefined: Backup/ Restore
     * Services
     */
    public void install(InterfaceUpdateClassUtilities utils)
        throws PssInternalException {
        
        //Apply new DDmls and add functionality
        utils.schemaPwUpdate("psfs_ddmls_ALL.zip", true, "fs");
        
    }

    /**
     * The method receive a parameter of type InterfaceUpdateClassUtilities and
     * can be used to use the services provided by the System to all Update
     * classes. An example of a service can be: common file distribution across
     * the system which will implement a two phase commit operation such that if
     * a certain server fails to receive the update the entire operation will
     * fail and all servers will rollback to their previous state. In addition
     * to the above the following operations can be predefined: Backup/ Restore
     * Services
     */
    public void rollback(Throwable cause, InterfaceUpdateClassUtilities i_util)
        throws PssInternalException {
        // No rollback
    }

    /**
     * This method is called per class that participates in the upgrade/update
     * operation which allows the class to calculate the overall disk space
     * required for it's commitment to the operation.
     */
    public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities i_utils)
        throws PssInternalException {
        // Reports zero; the schema update uses the database, not local disk, so this class counts
        // no space.
        return 0;
    }

    /**
     * This method is called only and whenever only when the class participates
     * in an UPDATE package installation. If a certain class is a part of an UPGRADE
     * package and uses this method to initialize some configuration or retrieve
     * some runtime data required by the class a call to the method will be made but
     * with the parameter of the method set to null. 
     */
    public void initialize(Element i_initData) throws PssInternalException {
        // Nothing to restore
    }

}
