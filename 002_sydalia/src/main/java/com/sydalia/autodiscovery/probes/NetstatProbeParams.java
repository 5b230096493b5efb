package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.NetworkConnectionFilter;
import com.sydalia.autodiscovery.shared.util.StringUtils;

import java.util.Properties;

/**
 * Holds the netstat filter and target host name.
 */
public class NetstatProbeParams implements ProbeParams
{
   private NetworkConnectionFilter m_networkConnectionFilter;
   private String m_targetHostName;

   public NetstatProbeParams(String inputProperties)
   {

      //*******************************************************************************************
      //server-name 	The display name of the target server. This is the name of the server that netstat is executed on.
      //protocol 	This value is converted to lower-case, any string that can be matched with the result of unix netstat "NODE" column can be matched.
      //connection-state 	The full list of possible connections states is TBD.
      //*******************************************************************************************

      Properties properties = StringUtils.getProperties(inputProperties);
      m_targetHostName = properties.getProperty("server-name");
      m_networkConnectionFilter = new NetworkConnectionFilter(inputProperties);
   }
   /**
    * This constructor leaves the target host name null, so sockets built from it have no host
    * name.
    */
   public NetstatProbeParams(NetworkConnectionFilter netStatProbeFilter)
   {
      m_networkConnectionFilter = netStatProbeFilter;
   }
   public String toString()
   {

      // The request text is just the filter's string form, not a START_SECTION block.
      return (m_networkConnectionFilter.toString());
   }

   public NetworkConnectionFilter getNetworkConnectionFilter()
   {
      return m_networkConnectionFilter;
   }
   public void addConnectionStateFilter(String connectionStateFilter)
   {
      m_networkConnectionFilter.addConnectionStateFilter(connectionStateFilter);
   }
   public void addProtocolFilter(String protocolFilter)
   {
      m_networkConnectionFilter.addProtocolFilter(protocolFilter);
   }

   public boolean isEmpty()
   {
      boolean isEmpty = m_networkConnectionFilter.isEmpty();
      return isEmpty;
   }
   public String getTargetHostName()
   {
      return m_targetHostName;
   }

}
