/*
 * Keeps one static table, shared by every instance, that maps the code of each of seven
 * history-size types to its class. It answers lookups by code and returns all entries sorted by
 * numeric code. The first construction builds the table in a local variable and assigns it to the
 * static field only after all seven registrations return. If one throws PssInternalException, the
 * field stays null and the next construction tries again; later constructions find it set and skip
 * registration.
 */
package com.sydalia.oracle.setup.components.types.historysize;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.Collections;
import java.util.LinkedList;

/**
 * This class implements a Factory for build-in OracleHistorySize types.
 *
 */

public class FactoryOracleHistorySize
{
    /**
     * Stays null until a constructor finishes registration; both query methods read it without a
     * null check.
     */
    private static ClassesTable < OracleHistorySize > m_types = null;


    /**
     * These fields cache the Class objects of the registered types; each is filled on first use in
     * the constructor and reused while non-null.
     */
    private static Class oracleHistorySize1Class;
    private static Class oracleHistorySize2Class;
    private static Class oracleHistorySize4Class;
    private static Class oracleHistorySize8Class;
    private static Class oracleHistorySize12Class;
    private static Class oracleHistorySize24Class;
    private static Class oracleHistorySize48Class;


    /**
     * public constructor, registers all history size types once
     */
    public FactoryOracleHistorySize() throws PssInternalException
    {

        if (m_types == null)
        {
            ClassesTable < OracleHistorySize > temp = new ClassesTable < OracleHistorySize > ();
            // The code is read from a throwaway instance, and the class is taken as the component
            // type of an empty array of that type, which is the same Class object as the class
            // literal.
            temp.addClassHandler(new OracleHistorySize1().getCode(),  oracleHistorySize1Class !=null?oracleHistorySize1Class : (oracleHistorySize1Class =  ((new OracleHistorySize1[]{})).getClass().getComponentType()));
            temp.addClassHandler(new OracleHistorySize2().getCode(),  oracleHistorySize2Class !=null?oracleHistorySize2Class : (oracleHistorySize2Class =  ((new OracleHistorySize2[]{})).getClass().getComponentType()));
            temp.addClassHandler(new OracleHistorySize4().getCode(),  oracleHistorySize4Class !=null?oracleHistorySize4Class : (oracleHistorySize4Class =  ((new OracleHistorySize4[]{})).getClass().getComponentType()));
            temp.addClassHandler(new OracleHistorySize8().getCode(),  oracleHistorySize8Class !=null?oracleHistorySize8Class : (oracleHistorySize8Class =  ((new OracleHistorySize8[]{})).getClass().getComponentType()));
            temp.addClassHandler(new OracleHistorySize12().getCode(), oracleHistorySize12Class !=null?oracleHistorySize12Class : (oracleHistorySize12Class =  ((new OracleHistorySize12[]{})).getClass().getComponentType()));
            temp.addClassHandler(new OracleHistorySize24().getCode(), oracleHistorySize24Class !=null?oracleHistorySize24Class : (oracleHistorySize24Class =  ((new OracleHistorySize24[]{})).getClass().getComponentType()));
            temp.addClassHandler(new OracleHistorySize48().getCode(), oracleHistorySize48Class !=null?oracleHistorySize48Class : (oracleHistorySize48Class =  ((new OracleHistorySize48[]{})).getClass().getComponentType()));            
            m_types = temp;
        }
    }

    /**
     * @param name the code of the Oracle History size
     */

    public OracleHistorySize getByName(String name) throws PssInternalException
    {
        // Any PssInternalException raised by the shared table propagates unchanged to the caller.
        return m_types.getClassInstance(name, true);
    }

    /**
     * @return all OracleHistorySize types
     *
     */
    public LinkedList < OracleHistorySize > getAllTypes() throws PssInternalException
    {
        LinkedList < OracleHistorySize > allTypes = new LinkedList < OracleHistorySize > ();

        // Every handler is cast to OracleHistorySize, so a handler of any other type would throw
        // ClassCastException here.
        for (Object handler : m_types.getAllHandlers())
        {
            OracleHistorySize osType = (OracleHistorySize) handler;
            allTypes.add(osType);
        }

        //sort the list
        Collections.sort(allTypes);

        // The list is ordered by compareTo, which parses both codes as integers, so a non-numeric
        // code would make the sort throw NumberFormatException.
        return allTypes;
    }
}
