/*
 * Keeps a list of JVM entries in jvmcache.xml under the home cache folder, so that JVMs sharing a
 * name get distinct serial numbers. openCache must run first: it loads vmcache by Castor
 * unmarshalling. addJvmEntry, deleteJvmEntry and syncCache then edit that in-memory list, and
 * closeCache writes it back as hand-built XML. syncCache drops entries whose process is not
 * running, the entry for the current process, and on Windows the entries of the given name whose
 * recorded start time differs.
 */
package com.sydalia.javaperf.log.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.log.CommandServer;
import com.sydalia.javaperf.log.plugin.xml.Jvmcache;
import com.sydalia.javaperf.log.plugin.xml.Jvminfo;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.StringUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

public class JvmCacheManager {

	public static final String	cache = "jvmcache.xml";
	/**
	 * Static and overwritten by every constructor, so all instances share the most recent path.
	 */
	public static String cachefilepath = "";
	
	public static final String	open = "<";
	public static final String	open_end = "</";
	public static final String	close = ">";
	
	/**
	 * Each tag name already ends with ">", so open plus a tag gives "<jvmcache>" and open_end plus
	 * a tag gives "</jvmcache>".
	 */
	public static final String	jvmcache = "jvmcache" + close;
	public static final String	jvminfo = "jvminfo" + close;
	public static final String	jvmName = "name" + close;
	public static final String	jvmSerialNum = "serial-number" + close;
	public static final String	jvmTimeCreated = "time-created" + close;
	public static final String	jvmUserDefined = "user-defined" + close;
	public static final String	jvmProcessId="process-id"+close;
	
	public Jvmcache vmcache ;
    /**
     * True when the lowercased os.name contains "win". It selects the start-time source in
     * addJvmEntry and enables the start-time check in syncCache.
     */
    public boolean isWindows = false;
    
	public JvmCacheManager() {
        cachefilepath= new StringBuffer().append(ConfigManager.getHomeDirectoryName()).append(File.separator).append("cache").append(File.separator).append(cache).toString();
        String os=BootstrapProperties.getInstance().getProperty("os.name");
        os=StringUtilities.lower(os);
        TraceTrace.log(TraceLevel.DEBUG,this,new StringBuffer().append("OS is ").append(os).toString());
	    if(os.indexOf("win")>=0)
	        isWindows=true;
    }
	
	/**
	 * Trimmed stored names are compared case-insensitively with vmName as given. The result is "0"
	 * when no entry shares the name; otherwise the serial comes from getSerialNumber. The new
	 * entry records the current pid and is marked user-defined.
	 */
	public String addJvmEntry(String vmName)
	{
	    Jvminfo[] vms = vmcache.getJvminfo();
	    String serialNumber = "0";
	    Vector validvms = new Vector();
	    for(int i=0; i<vms.length; i++)
	    {
	        if(vms[i].getName().trim().equalsIgnoreCase(vmName))
	        {
	            validvms.add(vms[i]);
	        }
	    }
	    if(validvms.size()>0)
	    {
	        serialNumber = getSerialNumber(validvms,vmName);
	    }
	    Jvminfo vminfo = new Jvminfo();
        vminfo.setName(vmName);
        vminfo.setSerialNumber(serialNumber);
        vminfo.setUserDefined("true");

        int pid=CommandServer.getPID();
        TraceTrace.log(TraceLevel.DEBUG,this,new StringBuffer().append("Process ID is ").append(pid).toString());
        vminfo.setProcessId(Integer.toString(pid));
        // On Windows the creation time is the process start time, which syncCache can compare
        // later. Elsewhere it is the current wall-clock milliseconds.
        if (isWindows)
            vminfo.setTimeCreated(Long.toString(CommandServer.GetProcessStartTime(pid))); 
        else
            vminfo.setTimeCreated(getCurrentTimeInMillis());
        
        vmcache.addJvminfo(vminfo);
        return serialNumber;
	}
	
	public void closeCache() throws Exception
	{
		try
		{
			FileWriter fw = new FileWriter(cachefilepath);
			writeCache(fw);
		}
		catch (IOException cause)
		{
		    TraceTrace.log(TraceLevel.ERROR, this, "Unexpected error", cause);
            throw cause;
		}
	}
	
	/**
	 * Removes only the first entry whose name and serial both match, ignoring case and surrounding
	 * spaces; it does nothing when none match.
	 */
	public void deleteJvmEntry(String vmName, String vmSerialNum)
	{
	    Jvminfo[] vms = vmcache.getJvminfo();
	    int index = -1;
	    for(int i=0; i<vms.length; i++)
	    {
	        if(vms[i].getName().trim().equalsIgnoreCase(vmName)&&vms[i].getSerialNumber().trim().equalsIgnoreCase(vmSerialNum))
	        {
	            index = i;
	            break;
	        }
	    }
	    if(index >= 0)
	        vmcache.removeJvminfoAt(index);
	}
	
	public void deleteVms(HashMap stalepids)
	{
        Jvminfo[] vms = vmcache.getJvminfo();
        // Walks backwards so that removing index i does not shift entries not yet visited. Every
        // entry whose pid string is a key is removed, including duplicates.
        for(int i = vms.length-1; i>=0; i--)
        {
            String  pid = vms[i].getProcessId();
            if(stalepids.containsKey(pid))
            {
                vmcache.removeJvminfoAt(i);
            }
        }
	}

	private String getCurrentTimeInMillis()
    {
        return Long.toString(Calendar.getInstance().getTime().getTime());
    }
	
    // Picks the lowest serial number not yet used by a JVM of this name
    private String getSerialNumber(Vector vms, String vmName)
    {
        Jvminfo info ;
        String serialNumber = "0";
        if (vms.size()>0)
        {
            int currentSn = -1;
            int sns[] = new int[vms.size()];
            for(int i = 0; i < vms.size(); i++)
            {
                info = (Jvminfo)vms.elementAt(i);
                // A serial that is not an integer makes parseInt throw NumberFormatException.
                int sn = Integer.parseInt(info.getSerialNumber());
                
                TraceTrace.log(TraceLevel.INFO,this,new StringBuffer().append("vm: ").append(vmName).append(" serialnumber: ").append(sn).toString());
                sns[i]=sn;
            }
            // Sorted serials {0,1,3} give 2 from the first gap; {2,5} give 0 because 0 is free;
            // {0,1,2} have no gap and fall through to 3.
            Arrays.sort(sns);
            if(sns.length > 0)
            {
                if(sns[0] == 0)
                {
                    for(int i = 0; i < sns.length - 1; i++)
                    {
                        if(sns[i+1] - sns[i] != 1)
                        {
                            currentSn = sns[i] + 1;
                            break;
                        }
                    }
                }
                else
                    currentSn =  0;
            }
            // No gap was found after a leading 0, so the next number is one past the largest.
            if(currentSn == -1)
                currentSn = sns[sns.length-1] +  1;
            serialNumber = Integer.toString(currentSn);
        }
        return serialNumber;
    }

    /**
     * A missing file throws FileNotFoundException, which no handler here catches. Parse and
     * validation errors are logged and rethrown. A null result is only logged.
     */
    public void openCache() throws Exception {
		try
		{
			FileReader reader = new FileReader(cachefilepath);
			vmcache = Jvmcache.unmarshal(reader);
			if(vmcache == null)
			    TraceTrace.log(TraceLevel.ERROR, this, "Could not obtain JVM information");	
		}
		catch (ValidationException cause)
		{
		    TraceTrace.log(TraceLevel.ERROR, this, new StringBuffer().append("Could not parse ").append(cachefilepath).toString(), cause);
            throw cause;
		}
		catch(MarshalException cause)
		{
		    TraceTrace.log(TraceLevel.ERROR, this, new StringBuffer().append("Could not parse ").append(cachefilepath).toString(), cause);
            throw cause;
		}
	}
	
	/**
	 * A nonzero result from IsProcessRunning counts as not running. Flagged pids are collected
	 * first and removed by deleteVms afterwards.
	 */
	public void syncCache(String id)
    {
        Jvminfo[] vms = vmcache.getJvminfo();
        HashMap stalepids = new HashMap();
        for(int i=0; i<vms.length; i++)
        {
            // The stored pid must be numeric after trimming, or parseInt throws.
            int pid=Integer.parseInt(vms[i].getProcessId().trim());
            int running=CommandServer.IsProcessRunning(pid);
            if(running!=0)
            {
                stalepids.put(Integer.toString(pid),"stale");
            }
            else 
            {
                // The current process's own entry is always flagged, so it is dropped by this
                // sync.
                if(CommandServer.getPID()==pid)
                    {
                        stalepids.put(Integer.toString(pid),"stale");
                    }    
                else if(vms[i].getName().trim().equalsIgnoreCase(id)&&isWindows)
                {
                    String timeCreatedInCache= vms[i].getTimeCreated();
                    long timeCreated = CommandServer.GetProcessStartTime(pid);
                    if(Long.parseLong(timeCreatedInCache)!=timeCreated)
                    {
                        stalepids.put(Integer.toString(pid),"stale");
                    }
                    
                }
            }    
        }
        deleteVms(stalepids);
    }
    	
	/**
	 * Writes the root element, then one element per entry with name, serial number, time created,
	 * user-defined and process id in that order. Values are written as they are, without XML
	 * escaping. Closing the PrintWriter also closes the FileWriter passed in.
	 */
	public void writeCache(FileWriter fw) {
		
		PrintWriter pw = new PrintWriter(fw);
		pw.println(open+jvmcache);
		Jvminfo[] vms = vmcache.getJvminfo();
		for (int i=0; i<vms.length; i++)
		{			
			Jvminfo vminfo = vms[i];
			pw.println(open+jvminfo);
			pw.println(open + jvmName + vminfo.getName() + open_end + jvmName);
            TraceTrace.log(TraceLevel.INFO, this, new StringBuffer().append(open).append(jvmName).append(vminfo.getName()).append(open_end).append(jvmName).toString());
		
			pw.println(open + jvmSerialNum + vminfo.getSerialNumber() + open_end + jvmSerialNum);
            TraceTrace.log(TraceLevel.INFO, this, new StringBuffer().append(open).append(jvmSerialNum).append(vminfo.getSerialNumber()).append(open_end).append(jvmSerialNum).toString());
			
			pw.println(open + jvmTimeCreated + vminfo.getTimeCreated() + open_end + jvmTimeCreated);
			
			pw.println(open + jvmUserDefined + vminfo.getUserDefined() + open_end + jvmUserDefined);
			
			pw.println(open + jvmProcessId + vminfo.getProcessId() + open_end + jvmProcessId);
			
			pw.println(open_end+jvminfo);
		}
		
		pw.println(open_end+jvmcache);
		pw.flush();
		pw.close();		
	}

	
}
