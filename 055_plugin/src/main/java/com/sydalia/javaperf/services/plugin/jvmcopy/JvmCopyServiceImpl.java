/*
 * Carries out JVM-copy tasks against a j2ee home directory. It adds server and collector entries
 * through AdminPlugIn, lists server names from config/servers.xml, copies the collector host name
 * from one config/collector.xml into another by editing its text, and builds or deploys j2c
 * instrumentation packages. Every public method except getJvms catches any exception, logs it at
 * ERROR, prints its stack trace and rethrows a ServiceException built from the message alone. The
 * only shared state is the static trace.
 */
package com.sydalia.javaperf.services.plugin.jvmcopy;

import com.sydalia.javaperf.admin.plugin.AdminPlugIn;
import com.sydalia.javaperf.j2c.plugin.CopyInstrumentationPackageManagerImpl;
import com.sydalia.javaperf.lib.config.CollectorConfiguration;
import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.lib.config.ServerConfiguration;
import com.sydalia.javaperf.services.ServiceException;
import com.sydalia.javaperf.services.jvmcopy.JvmCopyService;
import com.sydalia.javaperf.services.plugin.AbstractService;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.io.Path;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;

public class JvmCopyServiceImpl extends AbstractService implements JvmCopyService
{
    /**
     * The class object is loaded by name through classForName and stored in
     * jvmCopyServiceImplClass. That field is still null during static initialization, so the
     * lookup always runs here.
     */
    private static final Trace trace =
        Trace.getInstance(JvmCopyServiceImpl.jvmCopyServiceImplClass == null ? (jvmCopyServiceImplClass = classForName("com.sydalia.javaperf.services.plugin.jvmcopy.JvmCopyServiceImpl")) : JvmCopyServiceImpl.jvmCopyServiceImplClass);

    static Class jvmCopyServiceImplClass;

	/**
	 * Hands the home and JVM name straight to AdminPlugIn.addServerXmlEntry. Only the DEBUG
	 * logging around that call is added here.
	 */
	public void addJvm(String j2eeHome, String jvmname) throws ServiceException 
	{
		try
		{	
			String m = "JvmCopyServiceImpl: addJvm " + jvmname;
			trace.log(TraceLevel.DEBUG, m );
	
			AdminPlugIn.addServerXmlEntry(j2eeHome, jvmname);
			
			trace.log(TraceLevel.DEBUG, "JvmCopyServiceImpl: addJvm done");
		}
		catch (Exception e)
		{
			trace.log(TraceLevel.ERROR, "JvmCopyServiceImpl: addJvm error: " + e, e );
	        e.printStackTrace();
	        throw new ServiceException(e.getMessage());
		}
	}
	
	/**
	 * Same wrapping as addJvm, but it forwards the extra migrate home to
	 * AdminPlugIn.addJvmDirCollectorXml.
	 */
	public void addJvmDirCollectorXml(String j2eeHome, String jvmname, String migrateJ2eeHome) throws ServiceException 
	{
		try
		{	
			String m = "JvmCopyServiceImpl: addJvmDirCollectorXml " + jvmname  + " migrate " + migrateJ2eeHome;
			trace.log(TraceLevel.DEBUG, m );
	
			AdminPlugIn.addJvmDirCollectorXml(j2eeHome, jvmname, migrateJ2eeHome);
			
			trace.log(TraceLevel.DEBUG, "JvmCopyServiceImpl: addJvmDirCollectorXml done");
		}
		catch (Exception e)
		{
			trace.log(TraceLevel.ERROR, "JvmCopyServiceImpl: addJvmDirCollectorXml error: " + e, e );
	        e.printStackTrace();
	        throw new ServiceException(e.getMessage());
		}
	}
	
	/**
	 * Throws ServiceException itself instead of catching and wrapping, so failures inside
	 * createServerConfiguration propagate unchanged.
	 */
	public Iterator getJvms(String j2eeHome) throws ServiceException{
    
	   	trace.log(TraceLevel.DEBUG, "JvmCopyServiceImpl: getJvms for " + j2eeHome );
	    	
    	// For a home of "/opt/app" this reads "/opt/app/config/servers.xml".
    	ServerConfiguration serverConfig = ConfigPlugIn.getInstance().createServerConfiguration(
    		new File(new File(j2eeHome, "config"), "servers.xml"));
    	if (serverConfig == null){
    		throw new ServiceException("JvmCopyServiceImpl: getJvms ConfigPlugIn.getInstance().createServerConfiguration(new File(new File(" +j2eeHome+ ", \"config\"), \"servers.xml\")) returned null");
    	}
    	else {
    		Iterator i = serverConfig.getServerNames();
    		if (i==null){
    			throw new ServiceException("JvmCopyServiceImpl: getJvms serverConfig.getServerNames() returned null for " + j2eeHome );
    		}
	    	else {
		    	// This loop only logs each name, and it leaves the iterator exhausted.
		    	while (i.hasNext()) {
	                String s = (String) i.next();
	        	    trace.log(TraceLevel.DEBUG, "JvmCopyServiceImpl: getJvms found " + s );
		    	}
		    	// Asks for the names again because the logging pass consumed the first iterator.
		    	// Returning that one would hand the caller nothing.
		    	i = serverConfig.getServerNames(); 
		        return i;
	    	}
    	}
    }
	
	
	
	/**
	 * Replaces the value of the first <host> tag in the destination collector.xml
	 * with the host name found in the source collector.xml.
	 * @param srcJ2eeHome j2eehome holding the source config/collector.xml
	 * @param destJ2eeHome j2eehome holding the destination config/collector.xml
	 * @return true when done or when there is nothing to do
	 * @throws ServiceException if the host cannot be copied
	 */
	 public boolean copyConfigCollectorXmlHost(String srcJ2eeHome, String destJ2eeHome) throws ServiceException
	 {
		 // Always overwritten before use unless an exception is thrown first.
		 String srcCollectorHost = "unknown";
			try
			{	
				trace.log(TraceLevel.DEBUG, "JvmCopyServiceImpl: copyConfigCollectorXmlHost from " + srcJ2eeHome + " to " + destJ2eeHome);
		
				//default locations of both src and dest collector.xml files
		    	Path srcPath = new Path(new Path(srcJ2eeHome, "config"), "collector.xml");
		    	// Both files sit at <home>/config/collector.xml.
		    	Path destPath = new Path(new Path(destJ2eeHome, "config"), "collector.xml");
		    	
		    	//can we find the source collector.xml?
		    	if(!srcPath.exists()){
		    		//nothing to do
		    		System.out.println("JvmCopyServiceImpl: copyConfigCollectorXmlHost src path does not exist, nothing to do for " + srcPath);
		    		trace.log(TraceLevel.WARNING, "JvmCopyServiceImpl: copyConfigCollectorXmlHost src path does not exist, nothing to do for " + srcPath);
		    		// A missing source counts as success, and the destination is left untouched.
		    		return true;
		    	}
		    	
		    	//can we find the destination collector.xml?
		    	if(!destPath.exists()){
		    		//nothing to do
		    		System.out.println("JvmCopyServiceImpl: copyConfigCollectorXmlHost dest path does not exist, nothing to do for " + destPath);
		    		trace.log(TraceLevel.WARNING, "JvmCopyServiceImpl: copyConfigCollectorXmlHost dest path does not exist, nothing to do for " + destPath);
		    		// A missing destination is also treated as nothing to do and reported as
		    		// success.
		    		return true;
		    	}
		    	
		    	//validate the source collector.xml and get the host
		    	CollectorConfiguration srcCollectorConfig = ConfigPlugIn.getInstance().createCollectorConfiguration(srcPath);
		    	// A null configuration is rethrown by the catch below as a new ServiceException
		    	// carrying the same message.
		    	if (srcCollectorConfig == null){
		    		throw new ServiceException("JvmCopyServiceImpl: copyConfigCollectorXmlHost ConfigPlugIn.getInstance().createCollectorConfiguration(" + srcJ2eeHome + "...) returned null");
		    	}
		    	else {
		    		// This name is the host value compared with the destination's and written into
		    		// it.
		    		srcCollectorHost = srcCollectorConfig.getName();
		    		trace.log(TraceLevel.DEBUG, "JvmCopyServiceImpl: copyConfigCollectorXmlHost found srcCollectorHost="+srcCollectorHost);
		    	}
		    	
		    	//validate the destination collector.xml and get the host
		    	CollectorConfiguration destCollectorConfig = ConfigPlugIn.getInstance().createCollectorConfiguration(destPath);
		    	if (destCollectorConfig == null){
		    		throw new ServiceException("JvmCopyServiceImpl: copyConfigCollectorXmlHost ConfigPlugIn.getInstance().createCollectorConfiguration(" + destJ2eeHome + "...) returned null");
		    	}
		    	else {
		    		String destCollectorHost = destCollectorConfig.getName();
		    		trace.log(TraceLevel.DEBUG, "JvmCopyServiceImpl: copyConfigCollectorXmlHost found destCollectorHost="+destCollectorHost);
		
		    		// The destination file is rewritten only when the names differ.
		    		if(!srcCollectorHost.equals(destCollectorHost)){
		    			
		    			//copy the text of the dest collector.xml into a string buffer
		    			StringBuffer sb = readFileAsText(destPath);
		    			// replace the first <host>dest</host> with <host>src</host> 
		    			int idx1 = sb.indexOf("<host>");
		    			// Both searches find only the first occurrence, so any later host tags
		    			// stay as they are.
		    			int idx2 = sb.indexOf("</host>");
		    			// Requiring idx1 != -1 and idx1 < idx2 also rules out a missing closing
		    			// tag. For example, in "<collector><host>b</host>", idx1 = 11 and idx2 =
		    			// 18, so characters 17 to 18 are replaced by the source host, giving
		    			// "<host>a</host>" when the source host is "a".
		    			if(idx1 < idx2 && idx1 != -1){
		    				sb.replace(idx1+"<host>".length(), idx2, srcCollectorHost);
		    				
		    				//write it back out
		    				writeFile(destPath, sb.toString());
		    				
		    				// Logs the whole rewritten file at DEBUG.
		    				trace.log(TraceLevel.DEBUG, "JvmCopyServiceImpl: copyConfigCollectorXmlHost wrote collector xml=\n"+sb.toString());
		    			}else throw new Exception("JvmCopyServiceImpl: copyConfigCollectorXmlHost error cannot replace <host> (idx=" + idx1 + ") </host> (idx=" + idx2 + ") in file " + destPath);
		    		}else{
		    			trace.log(TraceLevel.DEBUG, "JvmCopyServiceImpl: copyConfigCollectorXmlHost info src host equals dest host (" + srcCollectorHost + ").  Nothing to do.");
		    		}
		    	}
				
			}
			catch (Exception e)
			{
				trace.log(TraceLevel.ERROR, "JvmCopyServiceImpl: copyConfigCollectorXmlHost error: " + e, e );
		        e.printStackTrace();
		        throw new ServiceException(e.getMessage());
			}
	// Reached after a rewrite or when the hosts match. Every failure throws, so false is never
	// returned.
	return true;
	}//copy
	
	/**
	 * Each line is appended followed by "\n", so the text ends with a newline and its line endings
	 * become "\n" when written back.
	 */
	private StringBuffer readFileAsText(Path file) throws Exception {
	    BufferedReader in = null;
	    StringBuffer sb = new StringBuffer("");
	    try {
	      in = new BufferedReader(file.createReader());
	      if (in != null) {
	        // The loop continues only while the reader reports input that can be read without
	        // blocking.
	        while (in.ready()) {
	          String line = in.readLine();
	          sb.append(line + "\n");
	        }
	      }
	    } catch (Exception ex) {
	      ex.printStackTrace();
	      throw ex;
	    } finally {
	      // The reader is closed whether reading succeeded or threw.
	      if (in != null) {
	        in.close();
	      }
	    }
	    return sb;
	  }//readFileAsText
	  
	  /**
	   * The text goes through the Path's own writer, wrapped in a buffer.
	   */
	  private void writeFile(Path file, String content) throws Exception {
	    PrintWriter out = null;
	    try {
	      BufferedWriter bw = new BufferedWriter(file.createWriter());
	      out = new PrintWriter(bw);
	      out.print(content);
	      // Flushing before close pushes the buffered content out to the Path's writer.
	      out.flush();
	    } catch (Exception ex) {
	      ex.printStackTrace();
	      throw ex;
	    } finally {
	      // out stays null only if creating the writer threw.
	      if (out != null) {
	        out.close();
	      }
	    }
	  }//writeFile
	
	  
		/**
		 * Create j2c package file in target j2eehome configdir for supplied jvm.
		 */
		public String createPackage(String j2eeHome, String jvmid)
			throws ServiceException
		{
			String result = "";
			try
			{
		        // For "/opt/app" this gives "/opt/app/config" on a system using "/".
		        String configDir = j2eeHome + File.separator + "config";
				trace.log(TraceLevel.DEBUG, "JvmCopyServiceImpl: createPackage " + jvmid + " for " + configDir);
				// Both Boolean flags are passed as true, the same as in deployPackage.
				CopyInstrumentationPackageManagerImpl cip = new CopyInstrumentationPackageManagerImpl(configDir, jvmid, new Boolean(true), new Boolean(true));
				result = cip.createPackage();
				trace.log(TraceLevel.DEBUG,"JvmCopyServiceImpl: createPackage file = " + result);
					
				// The package file name is only logged; the caller receives this fixed message
				// instead.
				result = "JvmCopyServiceImpl: createPackage done";
			}
			catch (Exception e)
			{
				 trace.log(TraceLevel.ERROR, "JvmCopyServiceImpl: createPackage error: " + e, e );
		            e.printStackTrace();
		            throw new ServiceException(e.getMessage());
			}
			return result;
		}
		
		
		/**
		 * Create and deploy j2c package file in target j2eehome configdir for supplied jvm.
		 */
		public String deployPackage(String j2eeHome, String jvmid)
			throws ServiceException
		{
			String result = "";
			try
			{
				String configDir = j2eeHome + File.separator + "config";
				trace.log(TraceLevel.DEBUG, "JvmCopyServiceImpl: deployPackage " + jvmid + " for " + configDir);
				CopyInstrumentationPackageManagerImpl cip = new CopyInstrumentationPackageManagerImpl(configDir, jvmid, new Boolean(true), new Boolean(true));
				// Unlike createPackage, the value from the manager is returned to the caller as
				// is.
				result = cip.deployPackage(false);
				trace.log(TraceLevel.DEBUG,"deployPackage file = " + result);
			}
			catch (Exception e)
			{
				 trace.log(TraceLevel.ERROR, "deployPackage error: " + e, e );
		            e.printStackTrace();
		            throw new ServiceException(e.getMessage());
			}
			return result;
		}
        
  
       /**
        * Turns a ClassNotFoundException into a NoClassDefFoundError with that exception as its
        * cause, so failing to find the class aborts static initialization with an Error.
        */
       static Class classForName(String className) {
          try 
    	  {
              return Class.forName(className);
          } catch (ClassNotFoundException ex) 
          {
              throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
          }
       }
}// JvmCopyServiceImpl
