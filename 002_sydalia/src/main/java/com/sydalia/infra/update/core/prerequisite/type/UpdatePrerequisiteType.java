/*
 * Maps the codes "global", "node" and "server" to the three prerequisite-type subclasses, and
 * turns a stored code back into an instance of the matching class. Each subclass passes its code
 * to the Code base. Each also implements getServer, which picks the DbServer on which a
 * prerequisite of an update is evaluated, given the server now being processed. produce builds its
 * lookup table on the first call and reuses it afterwards.
 */
package com.sydalia.infra.update.core.prerequisite.type;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

public abstract class UpdatePrerequisiteType extends Code
{
    public static final UpdatePrerequisiteTypeGlobal GLOBAL = new UpdatePrerequisiteTypeGlobal();
    public static final UpdatePrerequisiteTypeNode NODE = new UpdatePrerequisiteTypeNode();
    public static final UpdatePrerequisiteTypeServer SERVER = new UpdatePrerequisiteTypeServer();

    /**
     * Stays null until the first call to produce fills it.
     */
    private static ClassesTable<UpdatePrerequisiteType> m_types = null;
    private static Class serverTypeClass = null;
    private static Class nodeTypeClass = null;
    private static Class globalTypeClass = null;

    public static UpdatePrerequisiteType produce (String value) throws PssInternalException
    {
        if (m_types == null)
        {
            ClassesTable<UpdatePrerequisiteType> types = new ClassesTable<UpdatePrerequisiteType>();

            // A throwaway instance supplies the code, so the table key always matches the string
            // the subclass constructor passes to Code.
            String code = new UpdatePrerequisiteTypeGlobal().getCode();
            Class key = globalTypeClass;
            if (key == null)
            {
                // The component type of an empty array is the element class itself, here the same
                // as UpdatePrerequisiteTypeGlobal.class; it is cached in the static field.
                key = new UpdatePrerequisiteTypeGlobal[0].getClass().getComponentType();
                globalTypeClass = key;
            }
            types.addClassHandler(code, key);

            code = new UpdatePrerequisiteTypeNode().getCode();
            key = nodeTypeClass;
            if (key == null)
            {
                key = new UpdatePrerequisiteTypeNode[0].getClass().getComponentType();
                nodeTypeClass = key;
            }
            types.addClassHandler(code, key);

            code = new UpdatePrerequisiteTypeServer().getCode();
            key = serverTypeClass;
            if (key == null)
            {
                key = new UpdatePrerequisiteTypeServer[0].getClass().getComponentType();
                serverTypeClass = key;
            }
            types.addClassHandler(code, key);

            m_types = types;
        }
        return m_types.getClassInstance(value, true, false);
    }

    public UpdatePrerequisiteType(String code)
    {
        super(code);
    }

    public abstract DbServer getServer (DbServer currentServer, Update update) throws PssInternalException;
}
