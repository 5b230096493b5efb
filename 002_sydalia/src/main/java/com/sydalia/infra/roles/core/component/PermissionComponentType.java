/*
 * Defines the two permission component types, "ui" and "requests", as enum-like constants
 * registered with I3Enum under this class, plus a lookup by string value.
 */
package com.sydalia.infra.roles.core.component;

import com.sydalia.shared.util.enums.base.I3Enum;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Definition of different permission components (types)
 */
public class PermissionComponentType extends I3Enum {
  private PermissionComponentType(String value) {
    super(getComponentTypeClass(), value);
  }

  private static Class getComponentTypeClass() {
    // Resolved lazily because UI and REQUESTS are built before the field declaration below; that
    // field has no initializer, so the value stored here during their construction survives static
    // initialization.
    Class c = componentTypeClass;
    if (c == null) {
      c = (new PermissionComponentType[0]).getClass().getComponentType();
      componentTypeClass = c;
    }

    return c;
  }

  public static PermissionComponentType getPermissionComponentByValue(String value) throws PssInternalException {
    Class c = getComponentTypeClass();
    return (PermissionComponentType) I3Enum.getEnumByValue(c, value);
  }

  public static final PermissionComponentType UI = new PermissionComponentType("ui");
  public static final PermissionComponentType REQUESTS = new PermissionComponentType("requests");

  private static Class componentTypeClass;
}
