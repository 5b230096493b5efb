package com.sydalia.infra.roles.core.component;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * One screen part or request that a permission guards: the user needs the permission on the
 * technology of its context (or, with check-partial, on part of that technology).
 */
public class I3PermissionComponent {
  private static final String DELIMITER = ".";

  private Permission m_permission;
  private String m_key;
  private String m_technologyContext;
  private boolean m_checkPartial;
  private String m_externalAuthenticationIndicator;

  public I3PermissionComponent(Permission permission, String key, String technologyContext, boolean checkPartial,
      String externalAuthenticationIndicator) {
    m_permission = permission;
    m_key = key;
    m_technologyContext = technologyContext;
    m_checkPartial = checkPartial;
    m_externalAuthenticationIndicator = externalAuthenticationIndicator;
  }

  public String getKey() {
    return m_key;
  }

  public boolean permittedToUserByPermission(User user) throws PssInternalException {
    // With m_checkPartial, a permission on part of the technology context is enough.
    return user.getUserRoles().checkPermission(m_permission,
        ResourcesFactory.produce(ResourceTypeTechnology.KEY, m_technologyContext), false, m_checkPartial);
  }

  /**
   * The key as nested elements, one per part: "a.b.c" gives &lt;a&gt;&lt;b&gt;&lt;c&gt;true&lt;/c&gt;&lt;/b&gt;&lt;/a&gt;,
   * the innermost holding whether the user is permitted.
   */
  public Element getKeyAsXmlForUser(User user) throws PssInternalException {
    Element top = null;
    Element current = null;
    // StringTokenizer skips empty parts, so "a..b" nests just a and b. The key must hold at least
    // one part, since the result goes on the innermost element, and each part must be a legal XML
    // name, or jdom's Element throws.
    StringTokenizer parts = new StringTokenizer(m_key, DELIMITER);
    while (parts.hasMoreTokens()) {
      Element part = new Element(parts.nextToken());
      if (top == null) {
        top = part;
      } else {
        // current is the element made last, so each part nests inside the one before it.
        current.addContent(part);
      }
      current = part;
    }
    current.setText(Boolean.toString(permittedToUserByPermission(user)));
    return top;
  }
}
