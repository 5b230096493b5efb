/*
 * A list of queued items that also carries an urgency flag and a numeric key fixed at
 * construction; a lane fills one bulk at a time and hands it to an MTQTask for processing.
 */
package com.sydalia.pulse.pulseInfra.multiThreads.mtq;

import java.util.ArrayList;
import java.util.Iterator;

public class Bulk extends ArrayList
{
    private boolean m_urgent = false;
    private static int serial = 0;
    private Integer key;

    public Bulk()
    {
        this(false);
    }

    public Bulk(boolean urgent)
    {
        this(10, urgent);
    }

    public Bulk(int initialCapacity)
    {
        this(initialCapacity,false);
    }

    public Bulk(int initialCapacity, boolean urgent)
    {
        super(initialCapacity);
        m_urgent = urgent;
        key = new Integer(getNextSerialNumber());
    }

    /**
     * Synchronized on the class so bulks built on different threads get distinct keys; the first
     * bulk gets 0 and each later one the next integer.
     */
    private synchronized static int getNextSerialNumber()
    {
        return serial++;
    }

    public Object getKey()
    {
        return key;
    }

    public boolean isUrgent()
    {
        return m_urgent;
    }
    
    /**
     * Inserts at index 0 and shifts the existing items back by one.
     */
    public void addAtHead(Object item)
    {
        super.add(0,item);
    }

    public boolean add(Object o)
    {
    	return super.add(o);
    }
    
	public String toString()
	{
		String retVal = "Bulk " + key + ":\n";
		Iterator iter = iterator();
		while (iter.hasNext())
		{
			Object o = iter.next();
			retVal += o.toString() + "\n";
		}
		return retVal;
	}
}
