package com.sydalia.javaperf.aop.exitpoints;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.log.util.IdentityWeakHashMap;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

import java.util.Map;

public class AbstractCustomExitPointAspect extends AbstractMethodAspect 
{
  /**
   * Shared by every exit point aspect across all instances and threads; it is passed to each
   * NamePattern.buildName call as its correlation map, keyed by object identity with weakly held
   * keys.
   */
  protected static Map exitPointNameCorrelation = new IdentityWeakHashMap();
  protected String name;
  
  public AbstractCustomExitPointAspect(String name) 
  {
    super();
    this.name = name;
  }
  
  /**
   * Builds the name according to the pattern
   * @param namePattern
   * @param mh
   * @param method
   * @param arguments
   * @param returnObj
   * @return exit point custom name, based on pattern.
   */
  protected String buildExitPointName(NamePattern namePattern, MetricsClassHandle mh, 
                                                                int method, Object[] arguments, Object returnObj)
  {
    // Delegates entirely to the pattern; this class adds only the shared correlation map.
    return namePattern.buildName(mh, method, arguments, returnObj, exitPointNameCorrelation);
  }
}
