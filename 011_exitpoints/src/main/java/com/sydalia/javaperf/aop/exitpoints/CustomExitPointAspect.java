package com.sydalia.javaperf.aop.exitpoints;

import com.sydalia.javaperf.lib.aggregator.HashingProvider;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.log.LoggerPassedData;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

/**
 * Custom method aspect that marks the call as an exit point and records
 * its destination.
 */
public class CustomExitPointAspect extends CustomMethodAspect
{
  /**
   * Null when no destination pattern was given; then no destination is recorded.
   */
  protected NamePattern destinationPattern;
  
  public CustomExitPointAspect(String name, String invocationType, 
                          String namePattern, String fullNamePattern,
                          String destinationPattern, HashingProvider hashingProvider)
  {
    // Delegate to super class
    super(name, invocationType, namePattern, fullNamePattern, hashingProvider);
    
    // Parse the destination pattern, if exists
    if (destinationPattern != null)
    {
      this.destinationPattern = new NamePattern(destinationPattern);
    }
  }
  
  public void preinvoke(MetricsClassHandle mh, int method, Object[] arguments) throws Exception
  {
    LoggerPassedData lpd = LoggerDTO.getLoggerPassedData();
    // Marks the call as an exit point before the destination is built and before super.preinvoke
    // runs.
    lpd.setConnectivityIndication(Logger.NODE_CONNECTIVITY_EXIT_POINT);   
    if (destinationPattern != null)
    {
      // Parse the destination name
      String destination = buildExitPointName(destinationPattern, mh, method, arguments, null);
      // The passed data is fetched again after the name was built rather than reusing the earlier
      // reference.
      lpd = LoggerDTO.getLoggerPassedData();
      lpd.setDestination(destination);
    }        
    
    super.preinvoke(mh, method, arguments);
  }
}
