/*
 * Registers one request permission component per element under each operation, keyed by the
 * element's message code and optional type. Context, partial-check and external-authentication
 * values come from that element's attributes through the base-class helpers.
 */
package com.sydalia.infra.roles.core.component;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * 
 * Specific request type component
 *
 */
public class RequestPermissionComponents extends PermissionComponents {
  public static final String MESSAGE_CODE_ATTRIBUTE = "code";
  public static final String TYPE_ATTRIBUTE = "type";
    
  public RequestPermissionComponents(Element allComponents) throws PssInternalException {
    super(PermissionComponentType.REQUESTS, allComponents);
  }
  
  protected void addComponentsByPermission(Permission permission, List permissionComponents, String technologyCode) throws PssInternalException {
    Iterator permissionComponentsIterator = permissionComponents.iterator();
    while (permissionComponentsIterator.hasNext()) {
      Element requestPermissionComponent = (Element) permissionComponentsIterator.next();
      // The key is built first, so a missing code throws before anything is registered for that
      // element.
      String key = buildKey(requestPermissionComponent);
      String technologyContext = getTechnologyContext(requestPermissionComponent, technologyCode);
      boolean checkPartial = getCheckPartial(requestPermissionComponent);
      String externalAuthenticationIndicator = getExternalAuthenticationIndicator(requestPermissionComponent);
      I3PermissionComponent i3permissionComponent = new I3PermissionComponent(permission, key, technologyContext, checkPartial, externalAuthenticationIndicator);
      addI3PermissionComponent(i3permissionComponent);
    }
  }
  
  private String buildKey(Element request) throws PssInternalException {
    String messageCode = request.getAttributeValue(MESSAGE_CODE_ATTRIBUTE);
    if (messageCode == null) {
      // A request without a code attribute aborts the whole parse with InfraException 17801, which
      // names the missing attribute as a parameter.
      InfraException e = new InfraException(17801, "missing attribute 'code' in request");
      e.setParameter("code-attribute", MESSAGE_CODE_ATTRIBUTE);
      throw e;
    }
    String type = request.getAttributeValue(TYPE_ATTRIBUTE);
    String key = messageCode;
    // Example: code="AB12" and type="reply" give the key "AB12.reply". Without a type the key is
    // just "AB12", so two such elements collide and the later one wins.
    if (type != null) {
      key = key + "." + type;
    }
    return key;
  }
}
