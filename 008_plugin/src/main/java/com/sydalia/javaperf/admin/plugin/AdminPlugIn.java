/*
 * Builds, stores and sends the agent configuration of application servers. Server entries go into
 * a servers.xml list and are deduplicated by name, ignoring case. A collector.xml is filled with
 * default agent settings, in part copied from a migrated install. Each server's collector.xml is
 * read back into a Jvm object and handed to the registered J2C admin plugin together with the
 * collector host and port. Static state is shared by all instances: a registry of AgentConfig
 * objects keyed by server id, plus two lazily loaded caches, the global server list and the global
 * collector.xml. Several steps depend on call order, such as loading the server list before saving
 * it, or registering a config before a vendor is set on it.
 */
package com.sydalia.javaperf.admin.plugin;

import com.sydalia.javaperf.admin.AbstractAdminPlugIn;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.j2c.CopyInstrumentationPackageManager;
import com.sydalia.javaperf.j2c.InstrumentationListManager;
import com.sydalia.javaperf.j2c.plugin.CopyInstrumentationPackageManagerImpl;
import com.sydalia.javaperf.j2c.plugin.InstrumentationListManagerImpl;
import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.lib.config.JVMConfiguration;
import com.sydalia.javaperf.lib.config.LearnModeConfiguration;
import com.sydalia.javaperf.lib.xml.XPath;
import com.sydalia.javaperf.lib.xml.XPathFactory;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.FileUtil;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.util.io.Path;
import com.sydalia.javaperf.xml.objects.AgentConfig;
import com.sydalia.javaperf.xml.objects.Jvm;
import com.sydalia.javaperf.xml.objects.LearnMode;
import com.sydalia.javaperf.xml.objects.Server;
import com.sydalia.javaperf.xml.objects.Servers;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Implementation of an application server admin plugin.
 */
public class AdminPlugIn extends AbstractAdminPlugIn
{
    private static final Trace trace = Trace.getInstance(AdminPlugIn.class);
    /**
     * Relative resource name, passed as-is to the DOM parser in getHostName to find the local
     * machine name.
     */
    private static final String INFRA_LISTENER_I3FP_XML_FILENAME = "infra/listener/etc/i3fp.xml";
    /**
     * Maps server id to AgentConfig. newCollectorConfig adds entries,
     * addVendorVersionCollectorConfig and saveCollectorConfig read them, and removeCollectorConfig
     * drops them. Being a Hashtable, it throws on a null key, so a null server id fails here.
     */
    private static Hashtable _collectorConfigRegistry = new Hashtable();
    /**
     * Loaded once by getGlobalCollectorConfig and never reset, so later edits to the global
     * collector.xml are not seen by this class.
     */
    private static AgentConfig _globalCollectorConfig;
    /**
     * Stays null until getGlobalServers runs. saveServerConfig uses that null to skip writing when
     * the list was never loaded.
     */
    private static Servers _globalServers;




    /**
     * Nothing to set up: all state is either static and filled lazily by the getters below, or
     * built per call.
     */
    protected void initialize() throws Exception
    {}

    /**
     * Returns a new manager on every call; nothing is cached per server id.
     */
    public InstrumentationListManager createInstrumentationListManager(String serverID) throws Exception
    {
        return new InstrumentationListManagerImpl(serverID);
    }

    /**
     * Uses the home config directory, not the per-server directory used elsewhere in this class,
     * and builds a new manager on every call.
     */
    public CopyInstrumentationPackageManager createCopyInstrumentationPackageManager(String serverID) throws Exception
    {
        String configDirectoryName = ConfigManager.getHomeConfigDirectoryName();
        return new CopyInstrumentationPackageManagerImpl(configDirectoryName, serverID, Boolean.TRUE);
    }

    /**
     * The arguments are ignored. newServer must run first because it loads the server list, and
     * saveServerConfig writes nothing while that list is unloaded. If the name is already listed,
     * the file is still rewritten with unchanged contents.
     */
    public void addServer(String[] arguments) throws Exception
    {
        String dirName = null;

        // Retrieve the server config directory
        dirName = ConfigManager.getConfigDirectoryName();

        // Create the new config
        newServer(ConfigManager.getServerId(), dirName);

        // Write the server config file
        saveServerConfig();
    }


    /**
     * An empty server id means every server in the global servers.xml gets its config sent;
     * otherwise only the current server's does.
     */
    public void updateCollectorConfig(String[] arguments) throws Exception {
      // for each server (or only the current one)
      // read the config from its collector.xml
      // and send it to the collector

      if (ConfigManager.getServerId().equals("")) {
        Enumeration servers = getGlobalServers().enumerateServer();
        while (servers.hasMoreElements()) {
          Server s = (Server) servers.nextElement();
          // Errors inside sendCollectorConfig are caught there, so one bad collector.xml does not
          // stop the loop. An unreadable global collector.xml, however, throws out of
          // getCollectorHost and ends the loop.
          sendCollectorConfig(s.getName());
        }
      } else {
        sendCollectorConfig(ConfigManager.getServerId());
      }
    }


    /**
     * Parses the per-server collector.xml into a Jvm and passes it to the J2C plugin. The Jvm's
     * host is the collector host from the global collector.xml, and its port field carries the
     * server id string itself.
     */
    private void sendCollectorConfig(String jvmId) {
      // Called outside the try, so a RuntimeException from getGlobalCollectorConfig reaches the
      // caller instead of being printed.
      String jvmhost = getCollectorHost();
      String jvmport = jvmId;
        try {
          // For server id "server1", this reads <global config dir>/server1/collector.xml.
          String fname = ConfigManager.getGlobalConfigDirectoryName() + File.separator + jvmId + File.separator + "collector.xml";
          DocumentBuilderFactoryImpl documentBuilderFactory = new DocumentBuilderFactoryImpl();
            documentBuilderFactory.setNamespaceAware(true);
          DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
          // The file name is used as the system id of the input source.
          Document document = documentBuilder.parse(new InputSource(fname));
          XPath documentXPath = XPathFactory.getInstance().createXPath(document);
          Jvm jvm = new Jvm();
          jvm.setHost(jvmhost);
          jvm.setPort(jvmport);
          jvm.setAgginterval(documentXPath.getInt("agent-config/agginterval/child::text()"));
          jvm.setMemloginterval(documentXPath.getInt("agent-config/memloginterval/child::text()"));
          jvm.setTopnsql(documentXPath.getInt("agent-config/topnsql/child::text()"));
          jvm.setMinSQLThreshold(documentXPath.getLong("agent-config/minSQLThreshold/child::text()"));
          // loggerEnabled is a boolean but is stored as a string
          String newLoggerEnabled = StringUtilities.upper(documentXPath.getString("agent-config/loggerEnabled/child::text()"));
          // The text is upper-cased before comparing, so "true", "True" and "TRUE" all enable the
          // flag; any other text disables it. The same rule applies to each boolean read below.
          if("TRUE".equals(newLoggerEnabled)) {
            jvm.setLoggerEnabled(true);
          } else {
            jvm.setLoggerEnabled(false);
          }
          // dirconnenabled is a boolean but is stored as a string
          String newDirConn = StringUtilities.upper(documentXPath.getString("agent-config/dirconnenabled/child::text()"));
          if("TRUE".equals(newDirConn)) {
            jvm.setDirconnenabled(true);
          } else {
            jvm.setDirconnenabled(false);
          }
          jvm.setDirconnport(documentXPath.getInt("agent-config/dirconnport/child::text()"));
          jvm.setExceptionFilterByName(documentXPath.getString("agent-config/exceptionFilterByName/child::text()"));
          // writeActiveTransactions is a boolean but is stored as a string
          String newWatEnabled = StringUtilities.upper(documentXPath.getString("agent-config/writeActiveTransactions/child::text()"));
          // Same upper-cased "TRUE" test as above, written as a single expression.
          jvm.setWriteActiveTransactions("TRUE".equals(newWatEnabled));
          // filteringEnabled is a boolean but is stored as a string
          String newFilterEnabled = StringUtilities.upper(documentXPath.getString("agent-config/filteringEnabled/child::text()"));
          if("TRUE".equals(newFilterEnabled)) {
            jvm.setFilteringEnabled(true);
          } else {
            jvm.setFilteringEnabled(false);
          }
          jvm.setFilteringMaxInvocationTrees(documentXPath.getInt("agent-config/filteringMaxInvocationTrees/child::text()"));
          jvm.setFilteringPercent(documentXPath.getInt("agent-config/filteringPercent/child::text()"));
          jvm.setFilteringThreshold(documentXPath.getInt("agent-config/filteringThreshold/child::text()"));
          // useStartupClass is a boolean but is stored as a string
          String useStartupClass = StringUtilities.upper(documentXPath.getString("agent-config/useStartupClass/child::text()"));
          if("TRUE".equals(useStartupClass)) {
            jvm.setUseStartupClass(true);
          } else {
            jvm.setUseStartupClass(false);
          }
          jvm.setSlaSettings(documentXPath.getString("agent-config/slaSettings/child::text()"));

          // sendContextToDatabase is a boolean but is stored as a string
          String sendContextToDatabase = StringUtilities.upper(documentXPath.getString("agent-config/sendContextToDatabase/child::text()"));
          jvm.setSendContextToDatabase("TRUE".equals(sendContextToDatabase));
          jvm.setDbRefreshInterval(documentXPath.getInt("agent-config/dbRefreshInterval/child::text()"));

          // The LearnMode is attached before its fields are set; because the Jvm holds the same
          // object, the settings below still reach it.
          LearnMode learnMode = new LearnMode();
          jvm.setLearnMode(learnMode);
          // isEnabled is a boolean but is stored as a string
          String isEnabled = StringUtilities.upper(documentXPath.getString("agent-config/learn-mode/isEnabled/child::text()"));
          learnMode.setIsEnabled("TRUE".equals(isEnabled));
          learnMode.setSamplingIntervalMS(documentXPath.getLong("agent-config/learn-mode/samplingIntervalMS/child::text()"));
          learnMode.setSamplingDurationSec(documentXPath.getLong("agent-config/learn-mode/samplingDurationSec/child::text()"));
          learnMode.setRestDurationSec(documentXPath.getLong("agent-config/learn-mode/restDurationSec/child::text()"));
          learnMode.setStartUpDelaySec(documentXPath.getLong("agent-config/learn-mode/startUpDelaySec/child::text()"));
          learnMode.setMethodMinSamplesCount(documentXPath.getLong("agent-config/learn-mode/methodMinSamplesCount/child::text()"));
          learnMode.setMethodMinPercent(documentXPath.getDouble("agent-config/learn-mode/methodMinPercent/child::text()"));
          learnMode.setTopNMethods(documentXPath.getLong("agent-config/learn-mode/topNMethods/child::text()"));
          learnMode.setOipFilterMaxAvgServiceTime(documentXPath.getLong("agent-config/learn-mode/oipFilterMaxAvgServiceTime/child::text()"));
          learnMode.setOipFilterMinInvocationsCount(documentXPath.getLong("agent-config/learn-mode/oipFilterMinInvocationsCount/child::text()"));

          // Collector host and port come from the cached global collector.xml, separately from the
          // host already stored in the Jvm.
          AdminJ2CPlugIn.getInstance().sendCollectorConfigToCCCC(jvm, getCollectorHost(), getCollectorPort());
        } catch(Exception e) {
          // Any parse, lookup or send failure ends up here and only goes to standard error; the
          // caller is not told.
          System.err.println("execption " + e);
          e.printStackTrace();
        }
    }



    public AdminPlugIn()
    {
    }
    /**
     * Strict creation: it throws both when the directory already exists and when it cannot be
     * made, so it can succeed at most once per directory.
     */
    private static String makeConfigDirectory() throws IOException
    {
        String configDirName = ConfigManager.getConfigDirectoryName();
        File dir = new File(configDirName);
        if (!FileUtil.exists(configDirName))
        {
            if (!FileUtil.mkdir(dir))
                throw new IOException("Unable to create server configuration directory\n'" + configDirName + "'.");
        }
        else
            throw new IOException("Server configuration directory exists:\n'" + configDirName + "'.");

        return configDirName;
    }

    /**
     * Creates defaults for the local host name and registers them under the current server id,
     * replacing any earlier entry. addVendorVersionCollectorConfig and saveCollectorConfig depend
     * on this entry.
     */
    private static AgentConfig newCollectorConfig()
    {
        AgentConfig config = makeAgentConfig(getHostName());
              
        // Save the config
        _collectorConfigRegistry.put(ConfigManager.getServerId(), config);

        return config;
    }


    /**
     * Tries three sources in turn: the first local-machine element in the listener XML, then the
     * local host name cut at its first dot and lower-cased, then the fixed value "localhost".
     */
    public static String getHostName()
    {
        String hostName = "localhost";

        String i3fpXML = INFRA_LISTENER_I3FP_XML_FILENAME;
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        // The thread's context class loader is swapped for the parse and put back in the finally
        // block, whatever happens.
        Thread.currentThread().setContextClassLoader(AdminPlugIn.class.getClass().getClassLoader());
        
        try
        {
            // A missing local-machine element or an empty one throws NullPointerException, so it
            // takes the same fallback path as a parse failure.
            hostName = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(i3fpXML).getElementsByTagName("local-machine").item(0).getFirstChild().getNodeValue();
            
        }
        catch (Exception e)
        {
            // The stack trace is printed only when the verbose bootstrap property is exactly
            // "true"; the fallback runs either way.
            if ("true".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.verbose")))
            {
                System.err.println("Error reading " + i3fpXML + ":");
                e.printStackTrace();
            }
            try
            {
                hostName = InetAddress.getLocalHost().getHostName();
                // For "Web01.Dept.Local" the dot is at index 5, giving "Web01" and then "web01". A
                // name that starts with a dot (index 0) is kept whole.
                int firstDot = hostName.indexOf('.');
                if (firstDot > 0)
                    hostName = hostName.substring(0, firstDot);
                // Lower-casing applies only on this fallback path, not to a name read from the
                // XML.
                hostName = StringUtilities.lower(hostName);
            }
            catch (Exception e2)
            {
                // keep the host name found so far
            }            
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(ccl);
        }
        return hostName;
    }

    /**
     * Baseline settings used both for new collector configs and for migration. Most values are
     * stored as strings, so readers must parse them back.
     */
    public static AgentConfig makeAgentConfig(String hostName)
    {
        AgentConfig config = new AgentConfig();        
        config.setHostname(hostName);
        config.setMemloginterval("100");
        config.setSampleinterval("1000");
        config.setSampledepth("250");
        config.setAgginterval("30");
        config.setTopnsql("5");
        config.setMinSQLThreshold("100");
        config.setLoggerEnabled("true");
        config.setSamplerEnabled("false");
        config.setDirconnenabled("false");
        config.setDirconnport("20764");
        config.setExceptionFilterByName(".*");  // turn on exception filtering by default
        config.setWriteActiveTransactions(true);
        config.setFilteringMethod("0");
        config.setFilteringPercent("30");
        config.setFilteringThreshold("10");
        config.setKeepExceptions("false");
        config.setUseStartupClass("false");
        config.setSlaSettings("");
        config.setSendContextToDatabase(true);
        // 60*60 gives 3600; the learn-mode durations below work out to 300, 1800 and 300 seconds.
        config.setDbRefreshInterval(60*60);

        LearnMode learnMode = new LearnMode();
        config.setLearnMode(learnMode);
        learnMode.setIsEnabled(false);
        learnMode.setSamplingIntervalMS(500);
        learnMode.setSamplingDurationSec(5*60);
        learnMode.setRestDurationSec(30*60);
        learnMode.setStartUpDelaySec(5*60);
        learnMode.setMethodMinSamplesCount(5);
        learnMode.setMethodMinPercent(1);
        learnMode.setTopNMethods(20);
        learnMode.setOipFilterMaxAvgServiceTime(5);
        learnMode.setOipFilterMinInvocationsCount(10);

        return config;
    }


    /**
     * Applies the vendor and optional version to the cached config of the current server. It
     * returns false on missing arguments, a missing cache entry, or any exception.
     */
    private static boolean addVendorVersionCollectorConfig(String[] args)
    {        
      String vendor = "undefined";
      String version = "undefined";
      int i = 0;
      
      try
      {

        // Only a message is printed here; a null array then fails at args.length, is caught below,
        // and returns false.
        if (args == null) {
          System.out.println("NULL Arg ");
        }

          if (args.length < 1)
          {
            System.err.println("\nERROR: Expected the arguments to at least contain a vendor type.\n" +
                               "Enhanced Application server performance metrics collector was not configured.\n");
            return false;
          }

          if ( ConfigManager.getDebug() == true )
          {
            System.out.println("Found " + args.length + " arguments");
            for (i = 0; i < args.length; i++)
            {
              System.out.println("Arg " + i + " : " + args[i] );
            }
          }

          vendor = args[0];

          // For {"weblogic", "8.1"} the stored vendor becomes "WEBLOGIC 8.1"; with one argument it
          // becomes "WEBLOGIC (version undefined)".
          vendor = StringUtilities.upper(vendor);

          // There may be a version
          version = "(version undefined)";
          if (args.length > 1)
            version = args[1];

          // Retrieve the collector config from the cache
          AgentConfig config = (AgentConfig) _collectorConfigRegistry.get(ConfigManager.getServerId());
          // newCollectorConfig must have run for this server id first; otherwise nothing is
          // changed.
          if (config == null)
          {
            System.err.println("\nERROR: Expected to find collector config in cache - it was not found.\n");
            return false;
          }

          System.err.println("\nAdding Application Server vendor configuration.");
              
          // Set the vendor and save
          config.setVendor(vendor + " " + version);
                    
          // Only save when just a vendor and optional version were given
          if ( args.length == 2 ||
               args.length == 1 )
          {
              // With three or more arguments, the vendor is still set on the cached object but is
              // not written to disk.
              saveCollectorConfig();
          }

      return true;
            
      }
      catch (Exception e)
      {
          e.printStackTrace();
          return false;
      }    
    }

    /**
     * Per-server collector.xml path, unlike getGlobalCollectorConfigFileName, which uses the
     * global config directory.
     */
    private static String getCollectorConfigFileName()
    {
      return ConfigManager.getConfigDirectoryName() + File.separator + "collector.xml";
    }
    /**
     * Counterpart of makeConfigDirectory, just as strict: it throws if the directory is missing or
     * cannot be deleted.
     */
    private static String removeConfigDirectory() throws IOException
    {
        String configDirName = ConfigManager.getConfigDirectoryName();
        File dir = new File(configDirName);
        if (FileUtil.exists(configDirName))
        {
            if (! FileUtil.delete(dir))
                throw new IOException("Unable to remove server configuration directory\n'" + configDirName + "'.");
        }
        else
            throw new IOException("Server configuration directory does not exists:\n'" + configDirName + "'.");

        return configDirName;
    }
    
    
    /**
     * Adds a JVM entry to <j2eeHome>/config/servers.xml. A file that cannot be read is treated as
     * empty, so it is rewritten holding only the new entry.
     */
    public static void addServerXmlEntry(String j2eeHome, String jvmname)
        throws Exception
    {        
      Servers serversXml = null;
      File f = new File(j2eeHome + File.separator + "config" + File.separator + "servers.xml");

      trace.log(TraceLevel.DEBUG, "addServerXmlEntry: Opening '" + f + "'");

      if ( f.exists() == true )
      {
        try
        {
          Reader r = new FileReader(f);
          serversXml = Servers.unmarshal(r);
        }
        catch (Exception me)
        {
            trace.log(TraceLevel.DEBUG,
                "addServerXmlEntry: The server configuration file '" + f +
                "' is invalid or does not exist, recreating file.  Error was: " + me.toString() ,
                me);
        }
      }
      
      if ( serversXml == null )
      {
        trace.log(TraceLevel.DEBUG, "addServerXmlEntry: The server configuration file does not exist, recreating file '" + f + "'");
        serversXml = new Servers();
      }
      
      Enumeration servers = serversXml.enumerateServer();
      while (servers.hasMoreElements())
      {
          Server s = (Server) servers.nextElement();
          // Matching ignores case, so "Server1" and "server1" count as the same JVM and the file
          // is left untouched.
          if (s.getName().equalsIgnoreCase(jvmname))
          {
              trace.log(TraceLevel.DEBUG, "addServerXmlEntry: Not adding new entry because the servers.xml already has JVM " + jvmname);              
              return;
          }
      }
      
      // The servers.xml was missing or exists without the jvm name, so create this JVM's servers.xml entry
      Server newConfig = new Server();
      newConfig.setName(jvmname);
      // The entry's path points at the JVM's own directory under <j2eeHome>/config.
      newConfig.setPath(j2eeHome + File.separator + "config" + File.separator + jvmname);
      
      serversXml.addServer(newConfig);

      try
      {
        Writer w = new FileWriter(f);
        serversXml.marshal(w);
        trace.log(TraceLevel.DEBUG, "addServerXmlEntry: Updated '" + f + "'");
      }
      catch (Exception me)
      {
        trace.log(TraceLevel.DEBUG,
            "addServerXmlEntry: Error writing servers.xml configuration file '" + f +
            "' : " + me.toString(),
            me);
        // Write failures are logged and rethrown; read failures above are only logged.
        throw me;
      }
      return;
    }

    
    /**
     * Builds the collector.xml of one JVM in a new install from the same JVM's collector.xml under
     * migrateJ2eeHome. Only host name, vendor, aggregation interval, top-N SQL, minimum SQL
     * threshold and SLA settings are carried over; every other value comes from makeAgentConfig.
     */
    public static void addJvmDirCollectorXml(String j2eeHome, String jvmname, String migrateJ2eeHome)
        throws Exception
    {        
      JVMConfiguration srcXml = null;
      AgentConfig destXml = null;
      
      Path dest = new Path(j2eeHome + File.separator + "config" + File.separator + jvmname + File.separator + "collector.xml");
      Path src = new Path(migrateJ2eeHome + File.separator + "config" + File.separator + jvmname + File.separator + "collector.xml");
      
      trace.log(TraceLevel.DEBUG, "addJvmDirCollectorXml: Opening '" + src + "'");

      if ( src.exists() == true )
      {
        try
        {
          // Read, as the agent reads it, by its own configuration; an unreadable source is logged
          // and pure defaults are written instead.
          srcXml = ConfigPlugIn.getInstance().createJVMConfiguration(src, jvmname);
        }
        catch (Exception me)
        {
            trace.log(TraceLevel.DEBUG,
                "addJvmDirCollectorXml: The file '" + src +
                "' is invalid or does not exist.  Error was: " + me.toString() ,
                me);
        }
      }
      
      // Defaults are built even when a source was read, so settings missing from the source keep
      // their default values.
      destXml = makeAgentConfig(getHostName());

      // Replace items in the default agent config with corresponding items from the migrated agent config
      if ( srcXml != null )
      {  
         destXml.setHostname(srcXml.getHostName());
         
         destXml.setVendor(srcXml.getVendor());      
         
         // The numeric values are turned into strings here to fit AgentConfig, and are parsed back
         // below when the file is written.
         destXml.setAgginterval("" + srcXml.getAggInterval());      
         destXml.setTopnsql("" + srcXml.getTopNSql());
         destXml.setMinSQLThreshold("" + srcXml.getMinSQLThreshold());
         destXml.setSlaSettings(srcXml.getSlaSettings());
         
      }

      try
      {
        // Written by the agent's own configuration, under the names that the agent and the
        // collector read (AgentConfig's own marshalling names them otherwise).
        dest.delete();
        // The existing destination file is deleted before the configuration object is created on
        // that path.
        JVMConfiguration jvmConfig = ConfigPlugIn.getInstance().createJVMConfiguration(dest, jvmname);
        jvmConfig.setHostname(destXml.getHostname());
        jvmConfig.setVendor(destXml.getVendor() == null ? "" : destXml.getVendor()); // no source, no vendor
        // Each string setting is parsed back to a number, for example "100" to 100. Non-numeric
        // text throws NumberFormatException, which is logged and rethrown below.
        jvmConfig.setMemCollInterval(Integer.parseInt(destXml.getMemloginterval()));
        jvmConfig.setAggInterval(Integer.parseInt(destXml.getAgginterval()));
        jvmConfig.setTopNSql(Integer.parseInt(destXml.getTopnsql()));
        jvmConfig.setMinSQLThreshold(Long.parseLong(destXml.getMinSQLThreshold()));
        jvmConfig.setDataCollEnabled("true".equalsIgnoreCase(destXml.getLoggerEnabled()));
        jvmConfig.setIXPDirectConnectEnabled("true".equalsIgnoreCase(destXml.getDirconnenabled()));
        jvmConfig.setIXPDirectConnectPort(Integer.parseInt(destXml.getDirconnport()));
        jvmConfig.setExceptionFilterByName(destXml.getExceptionFilterByName());
        jvmConfig.setWriteActiveTransactions(destXml.getWriteActiveTransactions());
        jvmConfig.setFilteringPercent(Integer.parseInt(destXml.getFilteringPercent()));
        jvmConfig.setFilteringThreshold(Integer.parseInt(destXml.getFilteringThreshold()));
        jvmConfig.setUseStartupClass("true".equalsIgnoreCase(destXml.getUseStartupClass()));
        jvmConfig.setSlaSettings(destXml.getSlaSettings());
        jvmConfig.setSendContextToDatabase(destXml.getSendContextToDatabase());
        jvmConfig.setDbRefreshInterval(destXml.getDbRefreshInterval());
        LearnMode learnMode = destXml.getLearnMode();
        // The learn-mode object is taken from jvmConfig, filled, and set back on it before the
        // write.
        LearnModeConfiguration learnModeConfig = jvmConfig.getLearnModeConfiguration();
        learnModeConfig.setEnabled(learnMode.getIsEnabled());
        learnModeConfig.setSamplingIntervalMS(learnMode.getSamplingIntervalMS());
        learnModeConfig.setSamplingDurationSec(learnMode.getSamplingDurationSec());
        learnModeConfig.setRestDurationSec(learnMode.getRestDurationSec());
        learnModeConfig.setStartUpDelaySec(learnMode.getStartUpDelaySec());
        learnModeConfig.setMethodMinSamplesCount(learnMode.getMethodMinSamplesCount());
        learnModeConfig.setMethodMinPercent(learnMode.getMethodMinPercent());
        learnModeConfig.setTopNMethods(learnMode.getTopNMethods());
        learnModeConfig.setOipFilterMaxAvgServiceTime(learnMode.getOipFilterMaxAvgServiceTime());
        learnModeConfig.setOipFilterMinInvocationsCount(learnMode.getOipFilterMinInvocationsCount());
        jvmConfig.setLearnModeconfiguration(learnModeConfig);
        // Persists all the settings above; an error here is logged and rethrown, like a parse
        // failure.
        jvmConfig.write();
        trace.log(TraceLevel.DEBUG, "addJvmDirCollectorXml: Updated '" + dest + "'");
      }
      catch (Exception me)
      {
        trace.log(TraceLevel.DEBUG,
            "addJvmDirCollectorXml: Error writing collector.xml configuration file '" + dest +
            "' : " + me.toString(),
            me);
        throw me;
      }
      return;
    }

    
    
    
    /**
     * Lazily loads the global servers.xml. A missing file gives an empty list that stays in memory
     * until saveServerConfig, while an invalid file ends the process with status 1.
     */
    private static Servers getGlobalServers()
    {
        if (_globalServers == null)
        {
            File f = new File(getGlobalServerFileName());
            if (f.exists())
            {
                try
                {
                    FileReader r = new FileReader(getGlobalServerFileName());
                    _globalServers = Servers.unmarshal(r);
                }
                catch (Exception me)
                {
                    System.err.println("The server configuration file\n'" + getGlobalServerFileName() + "' is invalid:\n\n" + me.toString() + "\n");
                    System.exit(1);
                }
            }
            else
                _globalServers = new Servers();            
        }
        return _globalServers;
    }

    private static String getGlobalServerFileName()
    {
        return ConfigManager.getGlobalConfigDirectoryName() + File.separator + "servers.xml";
    }

    /**
     * Adds a server to the cached global list only, skipping a name already present in any case;
     * the file is written later by saveServerConfig.
     */
    private static void newServer(String name, String path)
    {
        Enumeration servers = getGlobalServers().enumerateServer();
        while (servers.hasMoreElements())
        {
            Server s = (Server) servers.nextElement();
            if (s.getName().equalsIgnoreCase(name))
                return;
        }

        Server config = new Server();
        config.setName(name);
        config.setPath(path);

        getGlobalServers().addServer(config);
    }


    private static void removeCollectorConfig()
    {
      _collectorConfigRegistry.remove(ConfigManager.getServerId());
    }

    /**
     * Writes the cached list to the global servers.xml only if it was loaded. A write error ends
     * the process with status 1.
     */
    private static void saveServerConfig()
    {
        if (_globalServers != null)
        {
            try
            {
                FileWriter w = new FileWriter(getGlobalServerFileName());
                _globalServers.marshal(w);
                System.err.println("\nUpdated '" + getGlobalServerFileName() + "'.\n");
            }
            catch (Exception me)
            {
                System.err.println("The server configuration file\n'" + getGlobalServerFileName() + "' is invalid:\n\n" + me.toString() + "\n");
                System.exit(1);                
            }
        }
    }

    /**
     * Writes the registered config of the current server to its per-server collector.xml. If
     * nothing is registered, it returns silently; a write error ends the process with status 1.
     */
    private static void saveCollectorConfig()
    {
      AgentConfig config = (AgentConfig) _collectorConfigRegistry.get(ConfigManager.getServerId());
      if (config != null)
        try
        {
            FileWriter w = new FileWriter(getCollectorConfigFileName());
      
            config.marshal(w);
            System.err.println("\nGenerated '" + getCollectorConfigFileName() + "'.\n");
        }
        catch (Exception me)
        {
            System.err.println("The collector configuration file\n'" + getCollectorConfigFileName() + "' is invalid:\n\n" + me.toString() + "\n");
            System.exit(1);                
        }
    }



    /**
     * Only a successful load is cached. After a failure the field stays null, so each later call
     * tries again and throws RuntimeException again.
     */
    private static AgentConfig getGlobalCollectorConfig()
    {
        if (_globalCollectorConfig == null)
            try
            {
                FileReader r = new FileReader(getGlobalCollectorConfigFileName());
                _globalCollectorConfig = AgentConfig.unmarshal(r);
            }
            catch (Exception me)
            {
                System.err.println("The collector configuration file\n'" + getGlobalCollectorConfigFileName() + "' is invalid:\n\n" + me.toString() + "\n");
                throw new RuntimeException("The collector configuration file '" + getGlobalCollectorConfigFileName() + "' is invalid", me);
            }
        return _globalCollectorConfig;
    }

    private static String getGlobalCollectorConfigFileName()
    {
        return ConfigManager.getGlobalConfigDirectoryName() +  File.separator + "collector.xml";
    }


    /**
     * Host taken from the global collector.xml, loaded on first use.
     */
    public String getCollectorHost()
    {
        AgentConfig collector = getGlobalCollectorConfig();
        return collector.getHost();
    }


    public int getCollectorPort()
    {
        AgentConfig collector = getGlobalCollectorConfig();
        // The port is stored as text, so a non-numeric value throws NumberFormatException here.
        return new Integer(collector.getPort()).intValue();
    }
}
