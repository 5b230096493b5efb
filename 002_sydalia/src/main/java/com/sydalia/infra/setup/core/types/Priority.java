/*
 * Wraps a float priority and orders priorities by that number, so collections that rely on the raw
 * Comparable contract can sort them.
 */
package com.sydalia.infra.setup.core.types;

///////////////////////////////////////////////////////////////////////////////
// Class: Priority
//
// Purpose: Encapsulates a priority
//
///////////////////////////////////////////////////////////////////////////////

public class Priority implements Comparable
{
    // MEMBER VARIABLES **********************************************************
    private float m_priority;

    // CONSTRUCTORS **************************************************************
    public Priority(float priority)
    {
        setPriority(priority);          
    }

    // PUBLIC METHODS ************************************************************
    public int compareTo(Priority other)
    {
        // A NaN priority makes both comparisons false, so it compares equal to every priority.
        if (this.m_priority > other.m_priority)
        {
            return 1;
        }
        else if (this.m_priority < other.m_priority)
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }

    public String toString()
    {
        // Uses Float formatting, so 3 prints as "3.0" and 2.5 as "2.5".
        return Float.toString(m_priority);
    }

    // PROTECTED METHODS *********************************************************
    protected void setPriority(float priority)
    {
        m_priority = priority;
    }

    protected float getPriority()
    {
        return m_priority;
    }

    /**
     * Entry point for the raw Comparable interface; anything other than a Priority fails the cast
     * with ClassCastException.
     */
    public int compareTo(Object other)
    {
        return compareTo((Priority) other);
    }
}
