/*
 * Turns a flavor's database name back into an OsFlavor object through a class table, and also
 * exposes a shared instance of each of the three flavors. The table is static and filled by the
 * first constructor call. Because getByDbName can only be called on an instance, the table always
 * exists by then, and later instances reuse it.
 */
package com.sydalia.infra.setup.core.types.os.flavors;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

////////////////////////////////////////////////////////////////////////////////////////////////
// Class: FactoryOsFlavor
//
// Purpose: Creates OS flavors by their db name.
//
////////////////////////////////////////////////////////////////////////////////////////////////

public class FactoryOsFlavor
{
    // STATIC MEMBER VARIABLES ***********************************************************************
    public final static OsFlavorOther OTHER = new OsFlavorOther();
    public final static OsFlavorUnix UNIX = new OsFlavorUnix();
    public final static OsFlavorWindows WINDOWS = new OsFlavorWindows();

    /**
     * Maps each flavor's db name to its class; shared by all instances.
     */
    private static ClassesTable<OsFlavor> m_dbNameTable = null;
    /**
     * Class objects cached across constructor calls; each is assigned at most once.
     */
    private static Class osFlavorWindowsClass;
    private static Class osFlavorOtherClass;
    private static Class osFlavorUnixClass;

    // CONSTRUCTOR ***********************************************************************************
    public FactoryOsFlavor()
    {
        if (m_dbNameTable == null)
        {
            // Keys come from getDbName of fresh instances, so changing a flavor's code changes its
            // key here too.
            ClassesTable<OsFlavor> dbNameTable = new ClassesTable<OsFlavor>();
            String key;
            Class mapToClass;

            // unix
            key = new OsFlavorUnix().getDbName();
            // The component type of an empty OsFlavorUnix array is the OsFlavorUnix class, the
            // same object as OsFlavorUnix.class.
            if (osFlavorUnixClass == null) osFlavorUnixClass = new OsFlavorUnix[0].getClass().getComponentType();
            mapToClass = osFlavorUnixClass;
            dbNameTable.addClassHandler(key, mapToClass);

            // windows
            key = new OsFlavorWindows().getDbName();
            if (osFlavorWindowsClass == null) osFlavorWindowsClass = new OsFlavorWindows[0].getClass().getComponentType();
            mapToClass = osFlavorWindowsClass;
            dbNameTable.addClassHandler(key, mapToClass);

            // other
            key = new OsFlavorOther().getDbName();
            if (osFlavorOtherClass == null) osFlavorOtherClass = new OsFlavorOther[0].getClass().getComponentType();
            mapToClass = osFlavorOtherClass;
            dbNameTable.addClassHandler(key, mapToClass);

            m_dbNameTable = dbNameTable;
        }
    }

    // PUBLIC METHODS ********************************************************************************
    public OsFlavor getByDbName(String dbName) throws PssInternalException
    {
        // wrap
        try
        {
            OsFlavor result = m_dbNameTable.getClassInstance(dbName, true, false);
            return result;
        }
        catch (InfraException exception)
        {
            // Only InfraException is wrapped, with the original passed along and a message naming
            // this step; other exceptions propagate unchanged.
            throw new InfraException(exception, "failed creating os flavor by db name");
        }
    }
}
