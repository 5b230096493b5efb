package com.sydalia.javaperf.harvester;

import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.api.sharedutil.utilities.PDQUtil;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.harvester.ServerProperties;
import com.sydalia.shared.util.harvester.ServersProducerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class runs a predefined query to retrieve a list of the J2EE collectors to harvest from.
 * @see ServersProducerInterface
 *
 */
public class HarvesterServersProducer implements ServersProducerInterface {

  /**
   * The class is resolved by name once and cached in harvesterServersProducerClass, so later
   * lookups skip Class.forName.
   */
  private static Trace trace = Trace.getInstance(HarvesterServersProducer.harvesterServersProducerClass == null ? (HarvesterServersProducer.harvesterServersProducerClass = classForName("com.sydalia.javaperf.harvester.HarvesterServersProducer")) : HarvesterServersProducer.harvesterServersProducerClass);

  // PDQ name
  protected String pdqFile;
  protected String pdqColQueryName;
  protected String conPool;

  protected String harvRegPath;
  protected String harvCacheDir;
  protected ArrayList confList;
  /**
   * Kept as a string and parsed for every server row, so a non-numeric property value makes each
   * row fail to parse.
   */
  private String maxHarvesterFiles;

  /**
   * Initialize the harvester.
   */
  public void init() {
    // The property is read twice; a missing value falls back to 5000 files.
    if (BootstrapProperties.getInstance().getProperty("indepth.j2ee.maxHarvesterFiles") != null) {
      maxHarvesterFiles = new String(BootstrapProperties.getInstance().getProperty("indepth.j2ee.maxHarvesterFiles"));
    } else {
      maxHarvesterFiles = "5000";
    }

    pdqFile = "in_je_predefined_queries.xml";
    pdqColQueryName = "GetListOfCollectors";
    conPool = "hsql";
    harvRegPath = "registry/products/j2ee/harvester";
    harvCacheDir = "products/j2ee/fp/harvester";
    //Need to initialized Logger
    Logger.init();
    trace.log(TraceLevel.DEBUG, "HarvesterServersProducer: Started Harvester successfully!");
  }

  /**
   * Retrieve a list of J2EE collectors using the predefined collectors query.
   * @return list containing the server properties for each of the collectors.
   * @throws Exception
   */
  public List getServersProperties() throws Exception {
    // Every failure path returns this list, so callers get an empty list rather than null or an
    // exception.
    List serversPropertiesList = new ArrayList();
    try {
      Document serversDoc = PDQUtil.execPredefinedQuery(pdqColQueryName, pdqFile, conPool, null, true);
      Element serversRootElement = serversDoc.getRootElement();
      // A non-zero query error code means the rowset cannot be relied on, so no rows are read.
      if (PDQUtil.getQueryErrorCode(serversDoc) != 0) {
        trace.log(TraceLevel.ERROR, "HarvesterServersProducer - error getting servers information");
        return serversPropertiesList;
      }

      // A missing rowset makes getChildren throw; the catch below then returns the empty list.
      Element serversRowsetElement = serversRootElement.getChild("rowset");
      List serversList = serversRowsetElement.getChildren("row");

      //From every element read server name and server port properties
      String srvName;
      int srvPort;
      ListIterator serversIterator = serversList.listIterator();
      Element serverElement;
      while (serversIterator.hasNext()) {
        serverElement = (Element) serversIterator.next();
        srvName = serverElement.getChildText("SERV_NAME");
        // A missing or non-numeric port throws here and stops the loop, so rows before it are kept
        // and later rows are dropped.
        srvPort = Integer.parseInt(serverElement.getChildText("SERV_PORT"));
        trace.log(TraceLevel.DEBUG, "server name: " + srvName + ", server port: " + srvPort);
        // Every server shares the same archive and history paths, the xml and xok extensions, and
        // the file limit.
        ServerProperties srvProp = new ServerProperties(srvName, srvPort, "products/j2ee/archive/PersistedGlobalData", "products/j2ee/fp/HistoricalGlobalData", "xml", "xok", Integer.parseInt(maxHarvesterFiles));
        serversPropertiesList.add(srvProp);
      }
    } catch (Exception ex) {
      // Exceptions are logged and swallowed, so callers cannot tell a failed query from one that
      // found no collectors.
      trace.log(TraceLevel.ERROR, "Exception in getting list of collectors" + ex);
    }

    return serversPropertiesList;
  }

  /**
   * Returns the path to store the harvester hierarchy. 
   * @return path to the harvester hierarchy
   */
  public String getHarvesterI3RegistryPath() {
    return harvRegPath;
  }

  /**
   * Returns the value to tag messages with.
   * @return the communications message.
   */
  public String getCommMsg() {
    // Must match the message set in JELoadHarvesterServers so the wake-up event reaches this
    // producer.
    return "je-harvester";
  }

  /**
   * Indicates whether or not to stop harvesting from the servers returned by the producer.
   * @return always false.
   */
  public boolean stopHarvestingFromServers() {
    return false;
  }

  /**
   * Returns the cache file path for this harvester.
   * @return the cache file path for this harvester.
   */
  public String getCashingPath() {
    return harvCacheDir;
  }

  /**
   * A missing class becomes a NoClassDefFoundError with the original exception as its cause.
   */
  static Class classForName(String className) {
    try {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError().initCause(e);
      }
    } catch (Throwable $t) {
      throw rethrow($t);
    }
  }

  /**
   * Throws any Throwable unchecked; the RuntimeException return type only lets callers write
   * "throw rethrow(t)".
   */
  private static <T extends Throwable >RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static Class harvesterServersProducerClass;
}
