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
import java.io.StringReader;
import java.util.ArrayList;

/**
 * This parser parses the output of the probe and populates the connectionProbeResult with sockets and
 * network connections.
 * @see com.sydalia.autodiscovery.topology.ADSocket
*/
public class NetstatProbeParser implements ProbeParser
{
   /**
    * Parses comma-separated netstat probe lines into sockets and connections.
    */
   private static final String OUTGOING = "OUTGOING";

   /**
    * @param probeOutput Example for output that should be parsed
    *   TCP,203.0.113.10,60987,203.0.113.20,8080,OUTGOING,ESTABLISHED
    * @return ProbeResult
    */
   public ProbeResult parseProbeOutput(final Object probeParams, final String probeOutput) throws ADException
   {
      return parseNetstatResult((NetstatProbeParams)probeParams,probeOutput) ;
   }
   /**
    * Static and synchronized, so only one netstat parse runs at a time across all parser
    * instances.
    */
   private static synchronized ProbeResult parseNetstatResult(NetstatProbeParams params,String probOutput) throws ADException
   {
      ConnectionProbeResult connectionProbeResult = new ConnectionProbeResult();
      NetworkConnectionFilter filter = params.getNetworkConnectionFilter();
      String outputFieldDelim = ",";
      BufferedReader reader = new BufferedReader(new StringReader(probOutput));
      String line = null;
      ArrayList<String> protocolFilter = filter.getProtocols();
      ArrayList<String> connectionStateFilter = filter.getConnectionStates();
      try
      {
         while ((line = reader.readLine()) != null)
         {
            try
            {
            String[] args = line.split(outputFieldDelim);

            // Unlike the lsof parser, an empty line also has too few fields here and throws. The
            // catch below logs it and parsing continues with the next line.
            if (args.length < 7)
            {
               throw new ADException("1005170", new Object[]{Integer.valueOf(args.length)}, 16);
            }

            String protocol = EnhancedString.lower(args[0]);
            String localIP = args[1];
            String localPort = args[2];
            String remoteIP = args[3];
            String remotePort = args[4];
            String connectionDirection = args[5];
            String connectionState = args[6];
            String targetHostName = params.getTargetHostName();

            // Client should ignore the line, if doesn't match application filter
            if (((connectionStateFilter != null) && (!(connectionStateFilter.contains(connectionState)))) ||
                ((protocolFilter != null) && (!(protocolFilter.contains(protocol)))))
               continue;

            // Сonnection is either incoming or outgoing
            boolean isServerSocket;
            // Any direction other than OUTGOING counts as incoming and marks the local side as the
            // server.
            if (connectionDirection.equalsIgnoreCase(OUTGOING))
               isServerSocket = false; // incoming is a server side socket
            else
               isServerSocket = true;

            // convert ports to long
            long longLocalPort = parsePort(localPort);
            // An empty or "null" port becomes -1 instead of failing.
            long longRemotePort = parsePort(remotePort);

            // At least one side of the connection must be local otherwise we can't discover this host
            ADSocket localSocket = new ADSocket(targetHostName, localIP, longLocalPort, isServerSocket, true, TopologyEntity.DiscoveryStatus.FULL);
            localSocket = connectionProbeResult.addLocalSocket(localSocket);

            // For now we already know that this is not a local socket so even UDP We will mark a full port
            ADSocket remoteSocket = new ADSocket(targetHostName, remoteIP, longRemotePort, !isServerSocket, false, TopologyEntity.DiscoveryStatus.FULL);
            remoteSocket = connectionProbeResult.addRemoteSocket(remoteSocket);

            // Now we can connect these two sockets with a Connection object
            NetworkConnection networkConnection = new NetworkConnection(localSocket, remoteSocket, isServerSocket ? Connection.ConnectionDirection.INCOMING : Connection.ConnectionDirection.OUTGOING, protocol, TopologyEntity.DiscoveryStatus.FULL);
            connectionProbeResult.addNetworkConnection(networkConnection);
            }
            catch (Exception e)
            {
               ADLogger.focalLogger.log(Level.WARNING, "1005108", "error in analyze", new Object[0], new Object[]{line}, e);
            }
         }
      }
      catch (Exception e)
      {
         ADLogger.focalLogger.log(Level.WARNING, "1005108", "error in analyze", new Object[0], new Object[]{line}, e);
      }

      return connectionProbeResult;
   }

   private static long parsePort(String localPort)
   {
      if (localPort.equalsIgnoreCase(""))
      {
         return(-1);
      }
      if (localPort.equalsIgnoreCase("null"))
      {
         return(-1);
      }
      return (Long.parseLong(localPort));
   }
}
