/*
 * Map-backed context with an optional parent; lookups that find nothing locally fall back to the
 * parent.
 */
package com.sydalia.javaperf.install;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DefaultCommandContext
  implements CommandContext, Serializable
{
  private CommandContext parent;
  private Map values;
  static final long serialVersionUID = 1L;

  public DefaultCommandContext()
  {
    this.values = new HashMap();
  }

  public DefaultCommandContext(CommandContext parent) {
    this.parent = parent;
    this.values = new HashMap();
  }

  public Object getValue(String name) {
    Object value = this.values.get(name);
    // A key stored locally as null still falls through to the parent, so a null cannot hide a
    // parent's value.
    if ((value == null) && (this.parent != null)) {
      value = this.parent.getValue(name);
    }
    return value;
  }

  public void setValue(String name, Object value) {
    this.values.put(name, value);
  }

  public Map getValues() {
    // Copies only the local entries; values reachable through the parent are not included.
    return new HashMap(this.values);
  }
}
