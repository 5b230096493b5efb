/*
 * Keeps one process-wide record per host of how files and commands reach it: the chosen session
 * class, the chosen file injector class, and whether uudecode and unzip exist there. Every method
 * keys the shared static table through getKey, so a host is found only when the same server id (or
 * null) is used to write and to read it. The session and injector setters create a record when
 * none exists. The uudecode and unzip setters only change an existing record, so one of the first
 * two must run for the host beforehand. Getters return null, or false for unzip, for an unknown
 * host, and getActualHostTransportModelString turns the whole table into a log report.
 */
package com.sydalia.autodiscovery.shared.session;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * holds information about hosts after the autodiscovery flow is finished 
 * e.g. find out which method should be use in order to copy file to this host
 */
public class HostsTransportCache
{
    /**
     * Shared by every caller in the JVM. Hashtable rejects null keys and values, so a null host
     * name with a null server id, or a null details object, throws NullPointerException on put or
     * get.
     */
    private static Hashtable<String, TransportDetails> m_actualHostTransportModel = new Hashtable<String, TransportDetails>();
    
    /**
     * @param i_hostName The name of the host to be retrieved
     * @return the transport details for the given host
     */
    private static TransportDetails get(Integer serverId, String i_hostName)
    {
        // Returns null when no record was stored under this exact key.
        return m_actualHostTransportModel.get(getKey(serverId, i_hostName));
    }
    
    /**
     * Stores the transport details for the given host
     * @param i_hostName The name of the host to be stored
     * @param i_transportDetails The transport details to store
     */
    private static void put(Integer serverId, String i_hostName, TransportDetails i_transportDetails) 
    {
        m_actualHostTransportModel.put(getKey(serverId, i_hostName), i_transportDetails);
    }
    
    /**
     * With a null server id the key is the bare host name; otherwise the id is prefixed, e.g.
     * serverId 7 and host "alpha" give "7_alpha", while null and "alpha" give "alpha". So the same
     * host under different servers gets separate records.
     */
    public static String getKey(Integer serverId, String hostName)
    {
        return (serverId == null) ? hostName : new StringBuffer().append(serverId).append("_").append(hostName).toString(); 
    }
    
    /**
     * @param i_hostName
     * @return whether uudecode is supported on this host
     */
    public static Boolean getUudecodeExists(Integer serverId, String i_hostName)
    {
        // Stays null when the host has no record, so callers cannot tell an unknown host from a
        // stored null value.
        Boolean retVal = null;
        TransportDetails hostDetails = get(serverId, i_hostName);
        if (hostDetails != null)
        {
            retVal = hostDetails.getUudecodeExists();
        }
        return retVal;
    }
    
    /**
     * Single-argument overloads here and below use the null server id, so they only see records
     * stored by other null-id calls.
     */
    public static Boolean getUudecodeExists(String i_hostName)
    {
    	return getUudecodeExists(null, i_hostName);
    }
    
    /**
     * @param i_hostName
     * @return the name of the class that was chosen for the file injector for this host
     */
    public static String getFileInjectorFromCache(Integer serverId, String i_hostName) 
    {
        String returnedFileInjector = null;
        try
        {
            // For an unknown host get returns null, and calling getFileInjector on it throws
            // NullPointerException. The catch below swallows it, so the method returns null.
            returnedFileInjector = get(serverId, i_hostName).getFileInjector();
        }
        catch (NullPointerException ex) {  }
        return returnedFileInjector;
    }
    public static String getFileInjectorFromCache(String i_hostName)
    {
    	return getFileInjectorFromCache(null, i_hostName);
    }
    
    /**
     * @param i_hostName
     * @return the name of the class that was chosen for the session for this host
     */
    public static String getSessionFromCache(Integer serverId, String i_hostName) 
    {
        String returnedSession = null;
        try
        {
            // Same lookup pattern as the injector getter. A missing host ends in a caught
            // NullPointerException and a null result.
            returnedSession = get(serverId, i_hostName).getSession();
        }
        catch (NullPointerException ex) {  }
        return returnedSession;
    }
    public static String getSessionFromCache(String i_hostName)
    {
    	return getSessionFromCache(null, i_hostName);
    }
    
    public static void setUudecodeExists(Integer serverId, String i_hostName, Boolean exists)
    {
        // No record is created here. If the host was never given a session or injector, the
        // uudecode flag is dropped without notice.
        TransportDetails hostTransportDetails = get(serverId, i_hostName);
        if (hostTransportDetails != null)
        {
            hostTransportDetails.setUudecodeExists(exists);
            // Puts the same object back under the same key. The change made on the line above
            // already lives in the stored record.
            put(serverId, i_hostName, hostTransportDetails);
        }
        
    }
    
    public static void setUudecodeExists(String i_hostName, Boolean exists)
    {
    	setUudecodeExists(null, i_hostName, exists);
    }
    
    /**
     * Caches the winning session for the given host
     * @param i_hostName
     * @param i_session
     */
    public static void setChosenSessionForHost(Integer serverId, String i_hostName, String i_session)
    {
        TransportDetails hostTransportDetails = get(serverId, i_hostName);
        if (hostTransportDetails != null)
        {
            hostTransportDetails.setSession(i_session);
        }
        else
        {
            // A new record gets only the session; other fields stay at whatever the
            // TransportDetails constructor sets.
            hostTransportDetails = new TransportDetails(i_session);
        }
        put(serverId, i_hostName, hostTransportDetails );
    }
    
    public static void setChosenSessionForHost(String i_hostName, String i_session)
    {
    	setChosenSessionForHost(null, i_hostName, i_session);
    }
    
    /**
     * Caches the winning file injector for the given host
     * @param i_hostName
     * @param i_fileInjector
     */
    public static void setChosenInjectorForHost(Integer serverId, String i_hostName, String i_fileInjector)
    {
        TransportDetails hostTransportDetails = get(serverId, i_hostName);
        if (hostTransportDetails != null)
        {
            hostTransportDetails.setFileInjector(i_fileInjector);
        }
        else
        {
            // Passes null as the first constructor argument so the new record holds only the
            // injector.
            hostTransportDetails = new TransportDetails(null, i_fileInjector);
        }
        put(serverId, i_hostName,hostTransportDetails);
    }

    public static void setChosenInjectorForHost(String i_hostName, String i_fileInjector)
    {
    	setChosenInjectorForHost(null, i_hostName, i_fileInjector);
    }
    
    /**
     * @return the transport model to string
     * For logging
     */
    public static String getActualHostTransportModelString()
    {
        // Both maps count hosts. sessionTypes counts per session class name. injectorTypes counts
        // per "injector (short session)" label. HashMap allows a null key, so hosts with no
        // session are counted together under null.
        Map<String, Integer> sessionTypes = new HashMap<String, Integer>();
        Map<String, Integer> injectorTypes = new HashMap<String, Integer>();
        StringBuffer buffer = new StringBuffer();
        Enumeration<String> hostEnum = m_actualHostTransportModel.keys();
        while(hostEnum.hasMoreElements())
        {
            String hostName = hostEnum.nextElement();
            buffer.append(new StringBuffer().append("\n\nHost ").append(hostName).toString());
            buffer.append("\n-----------------");
            // Values in a Hashtable are never null, so hostDetails is non-null here unless the
            // entry is removed by another thread during the loop.
            TransportDetails hostDetails = m_actualHostTransportModel.get(hostName);
            buffer.append(new StringBuffer().append("\n").append(hostDetails).toString());
            buffer.append("\n=========================================");

            // count the hosts per session class
            String session = hostDetails.getSession();
            Integer sessionCount = sessionTypes.get(session);
            if (sessionCount == null)
            {
                sessionCount = Integer.valueOf(0);
            }
            // Adds one to the count, treating a missing entry as zero: the first host with a class
            // stores 1, the second stores 2.
            sessionTypes.put(session, Integer.valueOf(sessionCount.intValue() + 1));

            // count the hosts per injector, keyed with the short session class name
            String injector = hostDetails.getFileInjector();
            // Keeps only the text after the last dot. For "a.b.SshSession" lastIndexOf gives 3, so
            // the result is "SshSession". A name with no dot gives -1 + 1 = 0 and stays whole.
            String shortSession = (session == null) ? null : session.substring(session.lastIndexOf(".") + 1);
            // StringBuffer.append writes "null" for a null value. Injector "x.Scp" with session
            // "a.b.SshSession" gives "x.Scp (SshSession)", and a host with neither gives "null
            // (null)".
            injector = new StringBuffer().append(injector).append(" (").append(shortSession).append(")").toString();
            Integer injectorCount = injectorTypes.get(injector);
            if (injectorCount == null)
            {
                injectorCount = Integer.valueOf(0);
            }
            injectorTypes.put(injector, Integer.valueOf(injectorCount.intValue() + 1));
        }

        StringBuffer summary = new StringBuffer();
        // The summary sections are written only when the table has at least one host; otherwise
        // the summary stays empty.
        if (sessionTypes.size() > 0)
        {
            summary.append("\n\n Session Types:");
            summary.append("\n-----------------------");
            Iterator<Map.Entry<String, Integer>> iter = sessionTypes.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, Integer> entry = iter.next();
                summary.append(new StringBuffer().append("\n").append(entry.getKey()).append(":")
                        .append(entry.getValue()).toString());
            }
        }
        if (injectorTypes.size() > 0)
        {
            summary.append("\n\n Injector Types:");
            summary.append("\n-----------------------");
            Iterator<Map.Entry<String, Integer>> iter = injectorTypes.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, Integer> entry = iter.next();
                summary.append(new StringBuffer().append("\n").append(entry.getKey()).append(":")
                        .append(entry.getValue()).toString());
            }
        }

        // The available sessions per OS type come from the registry configuration, not from this
        // cache. They are appended to the same buffer after the host details.
        Map<String, List<Protocol>> sessionsList = SessionFactory.getInstanceByi3RegistryConfig().getSessionConfig()
                .getAvailableSessions();
        Iterator<Map.Entry<String, List<Protocol>>> sessionsIterator = sessionsList.entrySet().iterator();
        while (sessionsIterator.hasNext())
        {
            Map.Entry<String, List<Protocol>> entry = sessionsIterator.next();
            String osType = entry.getKey();
            buffer.append(new StringBuffer().append("\n\nAvailable session configuration for ").append(osType)
                    .append(":").toString());
            buffer.append("\n------------------------------------------------");
            List<Protocol> currSessions = entry.getValue();
            for (int i = 0; i < currSessions.size(); i++)
            {
                buffer.append(new StringBuffer().append("\n").append(currSessions.get(i)).toString());
            }
        }

        // Final layout: banner, then the type summary, a separator line, "Hosts Details:", and
        // last the buffer holding each host followed by the available session configuration.
        return new StringBuffer().append("\n\n     ****************\n      ITL Protocol \n     ****************")
            .append(summary.toString()).append("\n\n==========================================")
            .append("\n\nHosts Details:")
                    .append(buffer.toString()).toString();
    }

    /**
     * Only sets the flag to true, and only on an existing record; unknown hosts are ignored.
     */
    public static void setUnzipExists(Integer serverId, String i_hostName)
    {
        TransportDetails hostTransportDetails = get(serverId, i_hostName);
        if (hostTransportDetails != null)
        {
            hostTransportDetails.setUnzipExists(true);
            put(serverId, i_hostName, hostTransportDetails);
        }
    }
    
    public static void setUnzipExists(String i_hostName)
    {
    	setUnzipExists(null, i_hostName);
    }
    
    /**
     * Defaults to false when the host has no record.
     */
    public static boolean getUnzipExists(Integer serverId, String i_hostName)
    {
        boolean rc = false;
        TransportDetails hostTransportDetails = get(serverId, i_hostName);
        if (hostTransportDetails != null)
        {
            rc = hostTransportDetails.getUnzipExists();
        }
        return rc;
    }
  
}
