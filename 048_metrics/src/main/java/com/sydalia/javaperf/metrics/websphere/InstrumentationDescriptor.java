package com.sydalia.javaperf.metrics.websphere;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What is asked of one PMI module: the statistic ids for its custom string ("module=id1,id2"),
 * one part of the custom set string given to the Perf MBean, or its instrumentation level.
 */
class InstrumentationDescriptor {

  /** The instrumentation levels, lowest first. */
  private static final String LEVELS = "NLMHX";

  private final String moduleName;
  private final Set ids = new LinkedHashSet();
  private String requestedLevel;

  InstrumentationDescriptor(String moduleName) {
    this(moduleName, "");
  }

  /** Starts from the module's current level. */
  InstrumentationDescriptor(String moduleName, String currentLevel) {
    this.moduleName = moduleName;
    this.requestedLevel = currentLevel;
  }

  String getModuleName() {
    return moduleName;
  }

  /** A metric's level raises the module's level; a lower one leaves it, as other metrics need it. */
  void setRequestedLevel(String level) {
    // Levels compare by their position in LEVELS: from "L", "H" raises the level and "N" leaves
    // it. A value not in LEVELS has position -1 and never raises it. The stored value is trimmed.
    if (level != null && LEVELS.indexOf(level.trim()) > LEVELS.indexOf(requestedLevel))
      requestedLevel = level.trim();
  }

  String getRequestedLevel() {
    return requestedLevel;
  }

  void addId(String id) {
    // A repeated id is kept once, at its first position.
    ids.add(id);
  }

  String getCustomString() {
    // Module "m" with ids "1" and "2" gives "m=1,2"; with no ids, "m=".
    StringBuffer buf = new StringBuffer(moduleName).append("=");
    for (Iterator i = ids.iterator(); i.hasNext();) {
      buf.append(i.next());
      if (i.hasNext())
        buf.append(",");
    }
    return buf.toString();
  }
}
