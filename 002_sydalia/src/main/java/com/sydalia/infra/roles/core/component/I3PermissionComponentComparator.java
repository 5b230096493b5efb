/*
 * Orders permission components alphabetically by key, ignoring case; the typed compare does the
 * work and the Object overload casts its arguments and delegates to it.
 */
package com.sydalia.infra.roles.core.component;

import java.util.Comparator;

/**
 * Logic to sort I3PermissionComponent objects by key
 */
public class I3PermissionComponentComparator implements Comparator {
  public I3PermissionComponentComparator() {}
  
  public int compare(I3PermissionComponent i3PermissionComponent1, I3PermissionComponent i3PermissionComponent2) throws ClassCastException {
    String key1 = (i3PermissionComponent1).getKey();
    String key2 = (i3PermissionComponent2).getKey();
    // Keys "Menu" and "menu" compare as 0, and "a" sorts before "B".
    return key1.compareToIgnoreCase(key2);
  }

  public boolean equals(Object other) {
    if (other instanceof I3PermissionComponentComparator) {
      return true;
    }

    return false;
  }

  /**
   * All instances are equal, so they must share one hash value.
   */
  public int hashCode() {
    return 1;
  }

  public int compare(Object first, Object second) {
    return compare((I3PermissionComponent) first, (I3PermissionComponent) second);
  }
}
