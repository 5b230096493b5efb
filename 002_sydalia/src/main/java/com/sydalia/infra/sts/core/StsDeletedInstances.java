/*
 * Keeps a process-wide record of instance ids reported as deleted, each with the time of its last
 * report. getDeletedInstances returns the ids reported within a time-to-live window. toXml renders
 * them as a deleted-instances element containing one instance element per id.
 * sendRequestDeletedInstances asks a remote alias for the same list through a
 * "get-deleted-instances" request and parses that XML shape. Entries are only added or refreshed
 * in the map, never removed; old ones are filtered out at read time.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jdom.Element;

public class StsDeletedInstances
{
    public static String ROOT = "deleted-instances";
    public static String INSTANCE = "instance";

    private static volatile StsDeletedInstances m_instance;

    /**
     * Double-checked lazy creation. The volatile field makes the fully built object visible to
     * threads that skip the lock.
     */
    public static StsDeletedInstances getInstance()
    {
        if (m_instance == null)
        {
            synchronized (StsDeletedInstances.class)
            {
                if (m_instance == null)
                {
                    m_instance = new StsDeletedInstances();
                }
            }
        }
        
        return m_instance;
    }
    
    private HashMap<String, Long> m_instances = new HashMap<String, Long>();
    
    /**
     * Reporting an id again overwrites its time, which restarts its window.
     */
    public synchronized void report (String instanceId)
    {
        m_instances.put (instanceId, I3Time.getTime());
    }
    
    public synchronized Set<String> getDeletedInstances (long ttlMilliseconds)
            throws PssInternalException
    {
        HashSet<String> result = new HashSet<String>();
        // Example: now is 10000 and ttl is 3000, so the cutoff is 7000. An id reported at 6999 is
        // skipped, and one reported at 7000 is included.
        long checkFromTime = I3Time.getTime() - ttlMilliseconds;
        for (String id : m_instances.keySet())
        {
            long lastReportTime = m_instances.get (id);
            if (lastReportTime < checkFromTime)
            {
                continue;
            }
            result.add (id);
        }
        
        return result;
    }
    
    /**
     * Works on the set copied under the lock, so later reports do not change the XML being built.
     */
    public Element toXml (long ttlMilliseconds)
            throws PssInternalException
    {
        Element root = new Element (ROOT);
        
        for (String id : getDeletedInstances (ttlMilliseconds))
        {
            Element instanceXml = new Element (INSTANCE);
            instanceXml.setText (id);
            root.addContent (instanceXml);
        }
        
        return root;
    }

    public static HashSet<String> sendRequestDeletedInstances (String alias, long ttlMilliseconds)
            throws PssInternalException
    {
        Element data = new Element ("dummy");
        data.addContent (new Element ("ttl").setText (Long.toString (ttlMilliseconds)));
        Requestor requestor = new Requestor ("in-nrt-simple", alias);
        requestor.addRequest ("get-deleted-instances", data);
        requestor.sendRequests();
        Element xml = requestor.getFirstResponse();
        Element root = XmlUtility.getChildMandatory (xml, ROOT);
        // Duplicate ids in the response collapse into one set entry.
        HashSet<String> result = new HashSet<String>();
        for (Element instance : XmlUtility.getChildren (root, INSTANCE))
        {
            String id = instance.getText();
            result.add (id);
        }

        return result;
    }
}
