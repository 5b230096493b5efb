/*
 * Offers the three setup modes as shared constants and, through produce, turns a mode's text back
 * into a mode object via a class table. The table is static and built by the first constructor
 * call. Because produce can only be called on an instance, the table always exists by then, and
 * later instances reuse it.
 */
package com.sydalia.infra.setup.core.types.mode;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

///////////////////////////////////////////////////////////////////////////////
// Class: FactorySetupMode
//
// Purpose: Encapsulates the different modes of setup executions.
//
///////////////////////////////////////////////////////////////////////////////

public class FactorySetupMode
{
    // STATIC MEMBER VARIABLES ***********************************************************************
    public final static SetupModeInstall INSTALL = new SetupModeInstall();
    public final static SetupModeEdit EDIT = new SetupModeEdit();
    public final static SetupModeUninstall UNINSTALL = new SetupModeUninstall();

    /**
     * Maps each mode's toString text to its class; shared by all instances.
     */
    private static ClassesTable<SetupMode> m_modes = null;
    /**
     * Class objects cached across constructor calls; each is assigned at most once.
     */
    private static Class setupModeUninstallClass;
    private static Class setupModeInstallClass;
    private static Class setupModeEditClass;

    // CONSTRUCTOR ***********************************************************************************
    public FactorySetupMode()
    {
        if (m_modes == null)
        {
            ClassesTable<SetupMode> temp = new ClassesTable<SetupMode>();
            String key;
            Class mapToClass;

            // The key is taken from a fresh mode's toString, so it matches whatever text that mode
            // reports rather than a literal written here.
            key = new SetupModeEdit().toString();
            // The component type of an empty SetupModeEdit array is the SetupModeEdit class, the
            // same object as SetupModeEdit.class.
            if (setupModeEditClass == null) setupModeEditClass = new SetupModeEdit[0].getClass().getComponentType();
            mapToClass = setupModeEditClass;
            temp.addClassHandler(key, mapToClass);

            key = new SetupModeInstall().toString();
            if (setupModeInstallClass == null) setupModeInstallClass = new SetupModeInstall[0].getClass().getComponentType();
            mapToClass = setupModeInstallClass;
            temp.addClassHandler(key, mapToClass);

            key = new SetupModeUninstall().toString();
            if (setupModeUninstallClass == null) setupModeUninstallClass = new SetupModeUninstall[0].getClass().getComponentType();
            mapToClass = setupModeUninstallClass;
            temp.addClassHandler(key, mapToClass);

            m_modes = temp;
        }
    }

    // PUBLIC METHODS ********************************************************************************
    public SetupMode produce(String object) throws PssInternalException
    {
        // parse data
        SetupMode code = m_modes.getClassInstance(object, true);

        return code;
    }
}
