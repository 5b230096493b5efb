/*
 * Gathers the hosts monitored by each i3FP instance on a server and writes them into the detector
 * response and onto each instance. detect first builds a set of server names per instance: the
 * names come from a query on the instance's infra port when one is set, and otherwise the set
 * holds just the given server. It then resolves all collected names to IPs in one probe call and
 * adds each name as a partially discovered server. Finally it stores an ip:name list on every
 * instance. getI3FPMonitoredServers runs the query through an HSQL free-query call and reads the
 * full-name column of each returned row.
 */
package com.sydalia.autodiscovery.engine.tasks;

import com.sydalia.autodiscovery.ADUtil;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.I3XMLDetectorResponse;
import com.sydalia.autodiscovery.engine.DetailedDetector;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.SetUtils;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.TopologyEntity;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Gets list of managed hosts for an I3FP. In case the i3 instance
 * port has been given, goes to this instance and gets the hosts by querying
 * the ps_insm_server_machine table of the i3FP
 *
 */
public class I3FPDetailedDetector extends DetailedDetector {

  private static final String ROW = "row";
  private static final String ROWSET = "rowset";

  private static final String INFRA_PORT = "infraPort";
  private static final String GET_I3_INSTANCES_SERVERS = "select distinct * from ps_insm_server_machine servers where servers.insm_deleted='F'";

  public void detect(String serverName, List<Instance> instancesList, DetectorResponse serverResponse) throws PssInternalException {

    // Each instance keeps its own set so that its IP list covers only its servers, while the union
    // below ensures no name is resolved or added twice.
    Map<Instance, Set<String>> i3fpServers = new HashMap<Instance, Set<String>>();
    Set<String> allInstancesServers = new HashSet<String>();

    for (Instance instance : instancesList) {

      Set<String> instanceServers;
      String port = instance.getProperty(INFRA_PORT);
      // Both the port and the server name are needed to reach the instance; otherwise the instance
      // is taken to run on the given server, which becomes its only monitored host.
      if (port != null && serverName != null) {
        instanceServers = getI3FPMonitoredServers(serverName, port);
      } else {
        instanceServers = new HashSet<String>();
        instanceServers.add(serverName);
      }
      i3fpServers.put(instance, instanceServers);
      allInstancesServers.addAll(instanceServers);

    }

    // The names are joined with newlines into one string so the probe resolves every server in a
    // single call.
    String servers = SetUtils.setToString(allInstancesServers, "\n");

    ProbesManager probesManager = new ProbesManager(null, serverName);
    Map<String, String> serverToIP = probesManager.getIPsForServerNamesProbeResult(servers);

    // insert all servers to the server response
    Iterator<String> iter = allInstancesServers.iterator();
    while (iter.hasNext()) {
      // The serverName parameter is reused as the loop variable; its original value is no longer
      // read after the probe manager was built.
      serverName = iter.next();
      Server server = new Server(serverName, TopologyEntity.DiscoveryStatus.PARTIAL);
      serverResponse.addServer(server);
    }

    for (Instance instance : instancesList) {

      // for each server of the instance record its IP

      String monitoredServers = "";
      Set<String> instanceServers = i3fpServers.get(instance);
      Iterator<String> serversIter = instanceServers.iterator();
      while (serversIter.hasNext()) {
        String currServerName = serversIter.next();
        String ip = serverToIP.get(currServerName);
        // Each entry is prepended, so for servers a then b the value becomes "ipB:b;ipA:a;". A
        // name missing from the IP map appears with "null" as its IP.
        monitoredServers = new StringBuffer().append(ip).append(":").append(currServerName).append(";").append(monitoredServers)
            .toString();
      }

      instance.setProperty("i3MonitoredServersIPS", monitoredServers);

    }

  }

  public Set<String> getI3FPMonitoredServers(String serverName, String port) throws ADException {
    Set<String> monitoredServers = new HashSet<String>();

    try {
      long timeout = 5000;

      Document document = ADUtil.hsqlFreeQuery(serverName, port, GET_I3_INSTANCES_SERVERS, new Hashtable<String, String>(), timeout);

      Element rootElement = document.getRootElement();

      String xmlIn = new XMLOutputter().outputString(document);
      ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
          new StringBuffer().append("Getting i3fp details list on server:").append(serverName).append(" on port:").append(port)
              .append(" by running query has returned:").append(xmlIn).toString(), null);

      // rows of the query result, one per monitored server
      List<Element> rowsList = XmlUtility.getChildren(rootElement.getChild(ROWSET), ROW);

      // Each row contributes the text of its INSM_FULL_NAME child, and the set drops duplicate
      // names.
      for (int i = 0; i < rowsList.size(); i++) {

        Element rowElement = rowsList.get(i);
        String serverFullName = rowElement.getChild("INSM_FULL_NAME").getText();
        monitoredServers.add(serverFullName);
      }

    } catch (ADException e) {
      // A failed query is logged as a warning instead of being thrown, and the caller receives
      // only the names added before the failure.
      Object[] params = { serverName, port };
      ADLogger.ADTLogger.log(Level.WARNING, "1006535", params, e);
    }

    return monitoredServers;

  }

  /**
   * For local test purposes.
   */
  public static void main(String[] args) {

    // Runs the monitored-server query against a fixed host and port and prints the names found;
    // the response object is printed without ever being filled.
    I3FPDetailedDetector i3fpServerdeteails = new I3FPDetailedDetector();

    try {

      DetectorResponse result = new I3XMLDetectorResponse();

      String host = "testhost.example";
      String port = "25486";
      Set<String> servers = i3fpServerdeteails.getI3FPMonitoredServers(host, port);

      System.out.println(SetUtils.setToString(servers, "\n"));

      System.out.println(result);

    } catch (Throwable e) {
      ADLogger.focalLogger.log(Level.WARNING, "1005174", null, e);
    }
  }

}
