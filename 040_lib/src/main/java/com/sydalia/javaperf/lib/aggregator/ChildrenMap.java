/*
 * Maps invocation identifiers to performance-tree child nodes in a synchronized HashMap. When
 * GlobalData limits lock children, it caps how many lock nodes may be stored. Nodes that are not
 * locks are stored with no limit.
 */
package com.sydalia.javaperf.lib.aggregator;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ChildrenMap implements Serializable
{
  private static final long serialVersionUID = 4127701011570171281L;

  private Map impl;

  /**
   * Counts the lock puts admitted since construction or the last clear. A put that replaces an
   * existing key still counts, and remove never lowers the count.
   */
  protected int currentLockChildrenCount;

  public ChildrenMap()
  {
    impl = Collections.synchronizedMap(new HashMap());
    currentLockChildrenCount = 0;
  }

  public PerformanceTreeNode get(InvocationIdentifier invocationIdentifier)
  {
    return (PerformanceTreeNode) impl.get(invocationIdentifier);
  }

  /**
   * Once the cap is reached, the lock node is not stored and the node already under the key is
   * returned, or null if there is none. For example, with a cap of 2, a third distinct lock key
   * returns null and leaves the map unchanged.
   */
  public PerformanceTreeNode put(InvocationIdentifier key, PerformanceTreeNode val)
  {
    if (!GlobalData.unlimitedLockChildren() && val.isLock())
    {
      // Locking on the synchronized-map wrapper, which is also its own mutex, makes the check, the
      // increment and the put one atomic step.
      synchronized (impl)
      {
        if (currentLockChildrenCount < GlobalData.getMaxLockChildren())
        {
          currentLockChildrenCount++;
          return (PerformanceTreeNode) impl.put(key, val);
        } else
        {
          // get the single lock without increasing the count for all locks
          return (PerformanceTreeNode) impl.get(key);
        }
      }
    } else
    {
      return (PerformanceTreeNode) impl.put(key, val);
    }
  }

  public void clear()
  {
    // The counter is reset under the same lock that guards the capped put.
    synchronized (impl)
    {
      impl.clear();
      currentLockChildrenCount = 0;
    }
  }

  public Set keySet()
  {
    return impl.keySet();
  }

  public Set entrySet()
  {
    return impl.entrySet();
  }

  public Collection values()
  {
    return impl.values();
  }

  public boolean isEmpty()
  {
    return impl.isEmpty();
  }

  public void remove(InvocationIdentifier cm)
  {
    impl.remove(cm);
  }

  public void remove(Object key)
  {
    impl.remove(key);
  }

  public int size()
  {
    return impl.size();
  }
}
