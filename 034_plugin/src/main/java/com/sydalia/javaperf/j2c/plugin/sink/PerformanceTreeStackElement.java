package com.sydalia.javaperf.j2c.plugin.sink;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a node in the stack of pending processing units.
 */
public class PerformanceTreeStackElement {
  /**
   * The node is kept as Object because the stack holds tree nodes, SQL contributors and exception
   * objects.
   */
  private Object treeNode;
  /**
   * The map is created only on the first addProperty, so elements that never store a property
   * allocate nothing.
   */
  private Map properties;
  private Object invocationDBHanle = null;
  private Object exitPointDBHanle = null;

  public PerformanceTreeStackElement(Object treeNode, Object invocationDBHanle) {
    this.treeNode = treeNode;
    this.invocationDBHanle = invocationDBHanle;
  }

  public PerformanceTreeStackElement(Object treeNode) {
    this.treeNode = treeNode;
  }

  public Object getInvocationDBHanle() {
    return invocationDBHanle;
  }

  public void setInvocationDBHandle(Object handle) {
    this.invocationDBHanle = handle;
  }

  public Object getExitPointInvocationDBHanle() {
    return exitPointDBHanle;
  }

  public void setExitPointInvocationDBHandle(Object handle) {
    this.exitPointDBHanle = handle;
  }

  /**
   * Adds the specified property
   * 
   * @param key
   * @param value
   */
  public void addProperty(String key, Object value) {
    if (properties == null) {
      properties = new HashMap();
    }
    properties.put(key, value);
  }

  /**
   * Allows the processing units to retrieve a property they stored in previous
   * stack element, and then modify it.
   * 
   * @param key
   * @return the property value, or null if not set
   */
  public Object getProperty(String key) {
    Object ret = null;
    if (properties != null) {
      ret = properties.get(key);
    }
    return ret;
  }

  /**
   * Returns the wrapped performance tree node
   * 
   * @return the wrapped node
   */
  public Object getPerformanceTreeNode() {
    return treeNode;
  }
}
