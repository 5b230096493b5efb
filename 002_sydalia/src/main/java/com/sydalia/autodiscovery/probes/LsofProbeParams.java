/*
 * Holds the lsof probe settings read from a properties string and writes them back as a request
 * section in the START_SECTION / MSG_CODE / END_SECTION form that GeneralProbeParser reads.
 * Protocol and connection-state filters live in the NetworkConnectionFilter, and the add and
 * isEmpty methods delegate to it.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.NetworkConnectionFilter;
import com.sydalia.autodiscovery.shared.util.StringUtils;

import java.util.Properties;

public class LsofProbeParams implements ProbeParams
{
   private final static String DELIMITER = ",";

   private String m_targetHostName;
   private String m_lsofPath;
   private boolean m_useExistingLsof;
   private NetworkConnectionFilter m_networkConnectionFilter;

   public LsofProbeParams(String inputProperties)
   {
      //*******************************************************************************************
      //server-name 	The display name of the target server.
      //protocol 	This value is converted to lower-case, any string that can be matched with the result of unix lsof programs "NODE" column can be matched.
      //connection-state 	The full list of possible connections states is TBD
      //*******************************************************************************************

      Properties properties = StringUtils.getProperties(inputProperties);
      m_targetHostName = properties.getProperty("server-name");
      m_lsofPath = properties.getProperty("LSOF_PATH");
      // useExistingLsof is true exactly when getProperty returns a non-null LSOF_PATH.
      if (m_lsofPath == null)
         m_useExistingLsof = false;
      else
         m_useExistingLsof = true;
      
      // The filter parses the same raw string itself, not the Properties built above.
      m_networkConnectionFilter = new NetworkConnectionFilter(inputProperties);
   }

   public static String getParametersAsString(boolean useExistingLsof, String lsofPath)
   {
      // Example: (true, null) gives "DELIMITER ,\nLSOF_PATH ", which GeneralProbeParser trims and
      // reads as LSOF_PATH with an empty value; with false the LSOF_PATH line is left out.
      String rc = "DELIMITER " + DELIMITER;
      if (useExistingLsof)
      {
         if (lsofPath == null)
            lsofPath = "";
         rc += "\n" + "LSOF_PATH" + " " + lsofPath;  
      }
      return rc;
   }

   public String getTargetHostName()
   {
      return (m_targetHostName);
   }

   public String toString()
   {
      return  ("START_SECTION\n" +
            "MSG_CODE " + "ad-lsof-probe" + "\n" +
            getParametersAsString(m_useExistingLsof, m_lsofPath) + "\n" +
            "END_SECTION\n");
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
}
