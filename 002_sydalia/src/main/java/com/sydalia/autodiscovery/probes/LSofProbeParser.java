package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.NetworkConnectionFilter;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Connection;
import com.sydalia.autodiscovery.topology.NetworkConnection;
import com.sydalia.autodiscovery.topology.TopologyEntity;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Parses comma-separated lsof probe lines into local and remote sockets and the connections
 * between them.
 */
public class LSofProbeParser implements ProbeParser
{
   private static final String BOUND = "BOUND";
   private static final String NULL = "NULL";
   private static final String OUTGOING = "OUTGOING";
   private static final String LISTEN = "LISTEN";

   /**
    * @param probeOutput Example for output that should be parsed
    *  TCP,203.0.113.10,60987,203.0.113.20,8080,OUTGOING,ESTABLISHED,3269,1,root,wget
    * @return ProbeResult
    */
   public ProbeResult parseProbeOutput(final Object probeParams, final String probeOutput) throws ADException
   {
      return parseLsofResult((LsofProbeParams)probeParams,probeOutput) ;
   }

   private ProbeResult parseLsofResult(LsofProbeParams params,String probOutput) throws ADException
   {
      ConnectionProbeResult connectionProbeResult = new ConnectionProbeResult();
      NetworkConnectionFilter filter = params.getNetworkConnectionFilter();
      String outputFieldDelim = ",";
      BufferedReader reader = new BufferedReader(new StringReader(probOutput));
      String line;
      ArrayList<String> protocolFilter = filter.getProtocols();
      ArrayList<String> connectionStateFilter = filter.getConnectionStates();
      String targetHostName = params.getTargetHostName();

      try
      {
         while ((line = reader.readLine()) != null)
         {
            String[] args = line.split(outputFieldDelim);

            // Blank lines are skipped, but any other line with fewer than 11 fields aborts the
            // whole parse with an ADException. Extra fields are ignored, so a process name that
            // contains a comma is cut short.
            if (args.length < 11)
            {
               if (line.compareTo("") != 0)
                  throw new ADException("1005171", new Object[]{Integer.valueOf(args.length)}, 16);
            }
            else
            {
               // The protocol is lowercased before filtering, so protocol filter entries must be
               // lowercase. Connection states are compared as given, with case.
               String protocol = EnhancedString.lower(args[0]);
               String localIP = args[1];
               String localPort = args[2];
               String remoteIP = args[3];
               String remotePort = args[4];
               String connectionDirection = args[5];
               String connectionState = args[6];
               String pid = args[7];
               String ppid = args[8];
               String user = args[9];
               String processName = args[10];

               boolean isBoundListener = false;
               boolean isServerSocket;
               ADSocket localSocket;
               Connection.ConnectionDirection direction;

               // Ignore the line, if defined filter didn't match useful line
               if (((connectionStateFilter != null) && (!(connectionStateFilter.contains(connectionState)))) ||
                   ((protocolFilter != null) && (!(protocolFilter.contains(protocol)))))
                  continue;

               // convert pids to long
               long longPid = Long.parseLong(pid);
               // A non-numeric pid, ppid or port throws NumberFormatException, which is not caught
               // here and ends the parse.
               long longPPid = Long.parseLong(ppid);

               // convert ports to long
               long longLocalPort = Long.parseLong(localPort);

               // convert connection direction
               // Сonnection is either incoming or outgoing
               if (connectionDirection.equalsIgnoreCase(OUTGOING))
               {
                  // incoming is a server side socket
                  direction = Connection.ConnectionDirection.OUTGOING;
                  // Any direction other than OUTGOING, including unknown values, counts as
                  // incoming and marks the local side as the server.
                  isServerSocket = false;
               }
               else
               {
                  direction = Connection.ConnectionDirection.INCOMING;
                  isServerSocket = true;
               }
               // consider local socket in "fan" configuration:
               if (connectionState.equals(BOUND) && (remoteIP.equals(NULL)))
               {
                  // A BOUND socket with a NULL remote has no peer, so it is recorded like a
                  // listener rather than as a connection.
                  isBoundListener = true;
               }

               if ((connectionState.equals(LISTEN)) || (isBoundListener))
               {
                  // if there is a wildcard address convert it to null ...
                  if ((localIP.equals("*")) || (localIP.equalsIgnoreCase(NULL)))
                  {
                     // "*" and NULL both mean every local address; the socket is stored with a
                     // null IP.
                     localIP = null;
                  }

                  ADSocket listenSocket = new ADSocket(targetHostName, localIP, longLocalPort, isServerSocket, true, longPid, longPPid, user, processName, TopologyEntity.DiscoveryStatus.FULL);
                  connectionProbeResult.addLocalSocket(listenSocket);
               }
               else  // doing the regular connectivity
               {
                  // The remote port is parsed only here, so listener lines may have a non-numeric
                  // remote port.
                  long longRemotePort = Long.parseLong(remotePort);

                  // Starting with the local socket
                  // Note that the local must always be reported by the probe, otherwise connection wasn't established
                  // and it is not real connection, if a previously seen active connection turned inactive the detector
                  // should take care of that.
                  localSocket = new ADSocket(targetHostName, localIP, longLocalPort, isServerSocket, true, longPid, longPPid, user, processName, TopologyEntity.DiscoveryStatus.FULL);
                  // The socket added first is kept and returned; use the returned one so
                  // connections share it.
                  localSocket = connectionProbeResult.addLocalSocket(localSocket);

                  // the remote info is not available from this probe ...
                  // This should be a remote socket - run the following:
                  // netstat | grep ESTABLISHED | gawk '{print $5}'| sort | uniq
                  // on every server and find the listen rooted socket
                  ADSocket remoteSocket2 = new ADSocket(targetHostName, remoteIP, longRemotePort, !isServerSocket, false, -1L, -1L, null, null, TopologyEntity.DiscoveryStatus.PARTIAL);
                  // The remote side is PARTIAL with pid -1 and no user or process, because lsof
                  // gives only its address and port.
                  remoteSocket2 = connectionProbeResult.addRemoteSocket(remoteSocket2);

                  // Now we can connect these two sockets with a Connection object
                  NetworkConnection networkConnection = new NetworkConnection(localSocket, remoteSocket2, direction, protocol, TopologyEntity.DiscoveryStatus.FULL);
                  connectionProbeResult.addNetworkConnection(networkConnection);
               }
            }
         }
      }
      catch (IOException e)
      {
         // A read error is only logged, and the sockets collected so far are still returned.
         ADLogger.focalLogger.log(Level.WARNING, "1005172", new Object[0], e);
      }

      return connectionProbeResult;
   }
}
