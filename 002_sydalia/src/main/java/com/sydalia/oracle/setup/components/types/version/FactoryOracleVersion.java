/*
 * Keeps one static table, shared by all instances, that maps the codes of five Oracle version
 * types to their classes. It returns either the instance for a code or a numerically sorted list
 * of only the versions whose isSupported is true. As in the history-size factory, the first
 * construction fills a local table and publishes it only after every registration returns, and
 * later constructions reuse it.
 */
package com.sydalia.oracle.setup.components.types.version;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.Collections;
import java.util.LinkedList;

/**
 * This class implements a Factory for build-in OracleVersion types.
 *
 */

public class FactoryOracleVersion
{
    private static ClassesTable < OracleVersion > m_types = null;


    private static Class oracleVersion8Class;
    private static Class oracleVersion9Class;
    private static Class oracleVersion10Class;
    private static Class oracleVersion11Class;
    private static Class oracleVersion12Class;


    /**
     * public constructor, registers all version types once
     */
    public FactoryOracleVersion() throws PssInternalException
    {

        if (m_types == null)
        {
            ClassesTable < OracleVersion > temp = new ClassesTable < OracleVersion > ();
            // Each class is taken as the component type of an empty array and cached in its static
            // field, while the code comes from a throwaway instance.
            temp.addClassHandler(new OracleVersion8().getCode(), oracleVersion8Class !=null?oracleVersion8Class : (oracleVersion8Class =  ((new OracleVersion8[]{})).getClass().getComponentType()));
            temp.addClassHandler(new OracleVersion9().getCode(),  oracleVersion9Class !=null?oracleVersion9Class : (oracleVersion9Class =  ((new OracleVersion9[]{})).getClass().getComponentType()));
            temp.addClassHandler(new OracleVersion10().getCode(),  oracleVersion10Class !=null?oracleVersion10Class : (oracleVersion10Class =  ((new OracleVersion10[]{})).getClass().getComponentType()));
            temp.addClassHandler(new OracleVersion11().getCode(), oracleVersion11Class !=null?oracleVersion11Class : (oracleVersion11Class =  ((new OracleVersion11[]{})).getClass().getComponentType()));
            temp.addClassHandler(new OracleVersion12().getCode(), oracleVersion12Class !=null?oracleVersion12Class : (oracleVersion12Class =  ((new OracleVersion12[]{})).getClass().getComponentType()));
            
            m_types = temp;
        }
    }
    /**
     * @param name the code of the Oracle version
     */

    public OracleVersion getByName(String name, SetupProcess process) throws PssInternalException
    {

        // Versions that are not supported are still returned here; only getAllTypes filters on
        // isSupported.
        return m_types.getClassInstance(name, true);
    }

    /**
     * @return the supported Oracle versions
     *
     */
    public LinkedList < OracleVersion > getAllTypes() throws PssInternalException
    {
        LinkedList < OracleVersion > allTypes = new LinkedList < OracleVersion > ();

        for (Object handler : m_types.getAllHandlers())
        {
            // With the shown subclasses, codes 81 and 90 report false and are left out, so the
            // result holds the versions coded 100, 110 and 120.
            if ( ((OracleVersion) handler).isSupported())
            {
                allTypes.add( (OracleVersion) handler);
            }
        }

        //sort the list
        Collections.sort(allTypes);

        // compareTo parses codes as integers, so 90 would sort before 100, whereas as strings
        // "100" would precede "90".
        return allTypes;
    }
}
