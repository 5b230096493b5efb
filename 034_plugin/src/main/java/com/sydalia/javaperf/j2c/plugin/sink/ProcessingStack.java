package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * The stack of PerformanceTreeStackElement from the tree's root down to the node being processed,
 * with the DataLoader of the global data and properties that last for the whole traversal.
 */
public class ProcessingStack extends Stack {

  private final DataLoader loader;
  private final Map properties = new HashMap();

  public ProcessingStack(DataLoader loader) {
    // The loader is fixed for the life of the stack.
    this.loader = loader;
  }

  public DataLoader getLoader() {
    return loader;
  }

  public void addProperty(String key, Object value) {
    // Properties last across pushes and pops; a repeated key replaces the earlier value.
    properties.put(key, value);
  }

  /**
   * @return the property value, or null if not set
   */
  public Object getProperty(String key) {
    return properties.get(key);
  }
}
