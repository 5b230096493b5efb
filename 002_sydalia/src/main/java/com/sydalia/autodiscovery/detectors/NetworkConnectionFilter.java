package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Container for instance connections probe filter args 
 *
 */
public class NetworkConnectionFilter
{

/**
 * Lists are split on this delimiter with no trimming, so "TCP, UDP" gives " UDP" with a leading
 * space.
 */
public static final String LIST_PROPERTIES_DELIMITER = ",";
public static final String PROTOCOLS = "PROTOCOLS";	
public static final String CONNECTION_STATES ="CONNECTION_STATES";
/**
 * Null means no filter was given; this differs from an empty list.
 */
private ArrayList<String> m_connectionStates;
private ArrayList<String> m_protocols;
 
    public static final String DELIMITER=",";
/**
 * Constructor for NetworkConnectionFilter 
 * @param inputProperties string that holds parameters. 
 */
public NetworkConnectionFilter(String inputProperties)
{
    // The input is parsed into Properties; only the PROTOCOLS and CONNECTION_STATES keys are read.
    Properties detectorProperties = StringUtils.getProperties(inputProperties);
    // parse the m_params to get all the properties assigned

    String protocols = detectorProperties.getProperty(PROTOCOLS);

    if(protocols != null)
    {
        // retrieve the list of specified protocols
        String[] protocolArray = protocols.split(LIST_PROPERTIES_DELIMITER);
        List<String> protocolList = Arrays.asList(protocolArray);
        // Copied into an ArrayList because Arrays.asList is fixed-size and the add methods would
        // fail on it.
        m_protocols = new ArrayList<String>();
        m_protocols.addAll(protocolList);
    }
      
    String connectionStates = detectorProperties.getProperty(CONNECTION_STATES);

    if(connectionStates != null)
    {
        // retrieve the list of specified connection states
        String[] connectionStatesArray = connectionStates.split(LIST_PROPERTIES_DELIMITER);
        List<String> stateslist = Arrays.asList(connectionStatesArray);
        m_connectionStates = new ArrayList<String>();
        m_connectionStates.addAll(stateslist); 
    }
    
}

/**
 * Add filter of the connection state.
 * @param connectionStateFilter The filter to add. 
 */
public void addConnectionStateFilter(String connectionStateFilter)
{
    if(m_connectionStates == null)
        m_connectionStates = new ArrayList<String>();
    
    m_connectionStates.add(connectionStateFilter);
}

/**
 * Add filter of the protocol.
 * @param protocolFilter The filter to add. 
 */
public void addProtocolFilter(String protocolFilter)
{
    if(m_protocols == null)
        m_protocols = new ArrayList<String>();
    
    m_protocols.add(protocolFilter);
}

/**
 * Gets the connection states filter set.
 * @return The connections states filter set.
 */
public ArrayList<String> getConnectionStates()
{
    return m_connectionStates;
}

/**
 * Gets the protocols filter set.
 * @return The protocols filter set.
 */
public ArrayList<String> getProtocols()
{
    return m_protocols;
}

/**
 * @return Always false.
 */
public boolean isEmpty()
{
    // Returns false whatever filters are set.
    return false;
}

/**
 * Gets a string representation of a object.
 * @param connectionStates The connections states filter.
 * @param protocols The protocols filter.
 * @param startIPRange The ip range filter.
 * @param endIPRange The ip range filter.
 * 
 * @return the filter in string.
 * 
 */
public static String getParametersAsString(String[] connectionStates,
    String[] protocols, String startIPRange,
    String endIPRange)
{
    StringBuffer rc = new StringBuffer("");
    
    if(connectionStates != null)
    {
        rc.append(CONNECTION_STATES + " ");
        int i;
        // Appends every element except the last with a trailing comma. For {"A","B"} this gives
        // "CONNECTION_STATES A,B\n".
        for(i = 0; i < connectionStates.length - 1; i++)
        {
            rc.append(connectionStates[i]);
            rc.append(DELIMITER);
        }
        
        // An empty array would throw ArrayIndexOutOfBoundsException here, since i is 0 and the
        // array has no element 0.
        rc.append(connectionStates[i]);
        rc.append("\n");
    }
    
    
    if(protocols != null)
    {
        rc.append(PROTOCOLS + " ");
        int i;
        for(i = 0; i < protocols.length - 1; i++)
        {
            // Protocols are lowercased, the last one included.
            rc.append(EnhancedString.lower(protocols[i]));
            rc.append(DELIMITER);
        }
        
        rc.append(EnhancedString.lower(protocols[i]));
        rc.append("\n");
    }
    
    return rc.toString();
}

/**
 * Gets a string representation of this object.
 */
public String toString()
{
    String[] connectionStates = null;
    String[] protocols = null;

    if(m_connectionStates != null)
    {
        connectionStates =
            new String[m_connectionStates.size()];
        connectionStates = m_connectionStates.toArray(connectionStates);
    }
    
    if(m_protocols != null)
    {
        protocols = new String[m_protocols.size()];
        protocols =
            m_protocols.toArray(protocols);
    }
    
    // The IP range arguments are passed as null; getParametersAsString does not use them.
    return getParametersAsString(connectionStates, protocols, null, null);
}
}
