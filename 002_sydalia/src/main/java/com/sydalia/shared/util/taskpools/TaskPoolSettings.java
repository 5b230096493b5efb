package com.sydalia.shared.util.taskpools;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * @brief Settings of a thread pool
 */
public class TaskPoolSettings
{
    /**
     * When built from the registry, this is the element's name, e.g. "sts-general-unit-pull".
     */
    private String m_name;

    private int m_minThreadsAmount;

    private int m_maxThreadsAmount;

    private int m_maxSpareThreadsAmount;

    /**
     * create the task pool from individual parameters
     * @param name the name of the pool
     * @param min the minimum number of threads in the pool
     * @param max the maximum number of threads in the pool
     * @param spareMax the max number of waiting threads in the pool
     */
    public TaskPoolSettings(String name,int min,int max,int spareMax)
    {
        // Values are not checked; if min exceeds max, launchThreads still starts no more than max
        // threads.
        m_name = name;
        m_minThreadsAmount = min;
        m_maxThreadsAmount = max;
        m_maxSpareThreadsAmount = spareMax;
    }

    /**
     * create a task pool from a branch in the registry
     * @param settings the registry branch
     * @throws PssInternalException in case of loading errors
     */
    public TaskPoolSettings(Element settings) throws PssInternalException
    {
        //  validate that we have settings
        if ( settings == null )
        {
            // Missing child values are reported by getChildTextNotNull, which names the missing
            // setting.
            throw new InfraException(null,"null settings provided");
        }

        // get the name from the taks node
        m_name = settings.getName();

        // get the values from the node
        m_minThreadsAmount = getChildIntNotNull(settings,"min-threads");
        // All three children are required; a missing one throws InfraException naming it.
        m_maxThreadsAmount = getChildIntNotNull(settings,"max-threads");
        m_maxSpareThreadsAmount = getChildIntNotNull(settings,"spare-threads");
    }

    private int getChildIntNotNull(Element main, String name) throws PssInternalException
    {
        String value = getChildTextNotNull(main, name);
        // Text that is not a plain integer, including one padded with spaces, throws
        // NumberFormatException, which is unchecked and not wrapped in InfraException.
        return (new Integer( value )).intValue();
    }

    private String getChildTextNotNull(Element main, String name) throws PssInternalException
    {
        // JDOM returns the text untrimmed, so surrounding whitespace reaches the integer parse.
        String text = main.getChildText(name);
        if( text == null )
        {
            throw new InfraException(null,new StringBuffer().append(
                    "missing settings (").append(name).append(")").toString());
        }
        return text;
    }

    public String getName()
    {
        return m_name;
    }

    public int getThreadAmountMin()
    {
        return m_minThreadsAmount;
    }

    public int getThreadAmountMax()
    {
        return m_maxThreadsAmount;
    }

    public int getThreadAmountSpareMax()
    {
        return m_maxSpareThreadsAmount;
    }

    public void print(PrintStream out)
    {
        out.println(new StringBuffer().append(
                "Pool              : ").append(m_name).toString());
        out.println(new StringBuffer().append(
                "Min threads       : ").append(m_minThreadsAmount).toString());
        out.println(new StringBuffer().append(
                "Max threads       : ").append(m_maxThreadsAmount).toString());
        out.println(new StringBuffer().append(
                "Max spare threads : ").append(m_maxSpareThreadsAmount).toString());
    }

}
