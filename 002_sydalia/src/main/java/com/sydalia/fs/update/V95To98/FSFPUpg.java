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

public class FSFPUpg implements InterfaceUpdateClass {

    
    /**
     * Class path of the earlier release, as an XML fragment; it is passed to serviceUpdateInit
     * together with the earlier JVM options, so it has to keep the <class-path> element form and
     * the backslash-separated relative jar paths.
     */
    public static final String PREV_CLASS_PATH                          = 
        "<class-path>java\\lib\\psin*.jar;java\\lib\\psfs*.jar;" +
        "java\\3rd_party\\jasperreports.jar;java\\3rd_party\\jfreechart.jar;" +
        "java\\3rd_party\\jcommon.jar;java\\3rd_party\\itext.jar;" +
        "java\\3rd_party\\iTextAsian.jar;" +
        "java\\3rd_party\\sqlserver.jar;java\\3rd_party\\commons-logging.jar;" +
        "java\\3rd_party\\commons-collections.jar;" +
        "java\\3rd_party\\commons-dbcp.jar;java\\3rd_party\\commons-pool.jar;" +
        "java\\3rd_party\\hsqlExtension.jar;" +
        "java\\3rd_party\\hsqldb.jar;java\\3rd_party\\log4j.jar;" +
        "java\\3rd_party\\jdom.jar;java\\3rd_party\\jlogger.jar;" +
        "java\\3rd_party\\oracle.jar;java\\3rd_party\\servlet.jar;" +
        "java\\3rd_party\\velocity.jar;java\\3rd_party\\xml-apis.jar;" +
        "java\\3rd_party\\xercesImpl.jar;java\\3rd_party\\jakarta-regexp.jar;" +
        "java\\3rd_party\\poi.jar;java\\3rd_party\\mail.jar;" +
        "java\\3rd_party\\db2jcc.jar;java\\3rd_party\\concurrent_comp.jar;" +
        "java\\3rd_party\\openmap.jar</class-path>";
    
    /**
     * JVM options of the earlier release in <jvm-options> form, for example a 320 MB maximum heap
     * and headless AWT; passed to serviceUpdateInit next to the earlier class path.
     */
    private static final String PREVIOUS_JVM_OPTIONS = 
        "<jvm-options> <option>-Xmx320m</option> " + 
        "<option>-Djava.awt.headless=true</option></jvm-options>";

    /**
     * The method receives a parameter of type InterfaceUpdateClassUtilities and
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
        
        //For the current Server, extract and add the products prerequisites
        utils.packageExtractOnCurrentServer("psfs_focal_ALL.zip", true); 
        //For the current Server, extract and add the products executables
        utils.packageExtractOnCurrentServer("psfs_focal_" + 
            utils.getServerDetailsCurrent().getOsFlavor() + ".zip", true);
        //For the current server, add event processors and update process
        //definition configuration files
        utils.serviceUpdateInit("products/foresight/bin/" + 
          "psfs_focal_init.xml", "psfs_focal_ALL.zip", 
          PREV_CLASS_PATH, PREVIOUS_JVM_OPTIONS, true);
        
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
     * This method is called only and whenever only when the class participates
     * in an UPDATE package installation. If a certain class is a part of an UPGRADE
     * package and uses this method to initialize some configuration or retrieve
     * some runtime data required by the class a call to the method will be made but
     * with the parameter of the method set to null. 
     */
    public void initialize(Element i_initData) 
        throws PssInternalException {
        // Nothing to restore
    }

    /**
     * This method is called per class that participates in the upgrade/update
     * operation which allows the class to calculate the overall disk space
     * required for it's commitment to the operation.
     */
    public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities i_utils)
        throws PssInternalException {
        // No extra disk space is reported for this class, so the update reserves nothing for the
        // packages it extracts.
        return 0;
    }
}
