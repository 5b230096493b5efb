/*
 * Builds a map of permission components from a JDOM configuration tree. The constructor takes the
 * child named after the component type, then walks product elements (their names become technology
 * codes), permission-type elements (names passed through EnhancedString.upper) and operation
 * elements. Each operation yields a Permission from PermissionsFactory, and its children go to the
 * subclass's addComponentsByPermission. Subclasses register results through
 * addI3PermissionComponent, and callers read them with get or the key-sorted list.
 */
package com.sydalia.infra.roles.core.component;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Root component of the permission components. Each type overrides this component logic and responsible to
 * create I3PermissionComponent by specific format
 */
public abstract class PermissionComponents {
  public static final String TECHNOLOGY_CONTEXT_ATTRIBUTE = "technology-context";
  public static final String CHCECK_PARTIAL_ATTRIBUTE = "check-partial";
  
  /**
   * The whole parse runs here, before any subclass constructor body or instance field initializer.
   * addComponentsByPermission must therefore rely only on its arguments and this class's state.
   * m_i3PermissionComponents already exists because this class's field initializers run before
   * this body.
   */
  public PermissionComponents(PermissionComponentType permissionComponentType, Element allComponents) throws PssInternalException {
    m_permissionComponentType = permissionComponentType;
    Element typeComponents = allComponents.getChild(m_permissionComponentType.toString());  
    setComponentsByType(typeComponents);
  }
  
  private void setComponentsByType(Element typeComponents) throws PssInternalException {
    // A configuration without this type's section leaves the map empty instead of failing.
    if (typeComponents == null) {
      return;
    }
    List products = typeComponents.getChildren();
    Iterator productsIterator = products.iterator();
    while(productsIterator.hasNext()) {
      Element productPermissions = (Element)productsIterator.next();
      setComponentsByProduct(productPermissions);
    }
  }
  
  private void setComponentsByProduct(Element productPermissions) throws PssInternalException {
    String technologyCode = productPermissions.getName();
    List permissionTypes = productPermissions.getChildren();
    Iterator permissionsIterator = permissionTypes.iterator();
    while(permissionsIterator.hasNext()) {
      Element permissionTypeComponents = (Element)permissionsIterator.next();
      String permissionType = EnhancedString.upper(permissionTypeComponents.getName());
      setComponentsByPermission(permissionType, technologyCode, permissionTypeComponents);
    }    
  }
  
  private void setComponentsByPermission(String permissionType, String technologyCode, Element permissionTypeComponents) throws PssInternalException {
    for (Object operation : permissionTypeComponents.getChildren()) {
      Element operationElement = (Element) operation;
      Permission permission = PermissionsFactory.produce(permissionType, operationElement.getName());
      addComponentsByPermission(permission, operationElement.getChildren(), technologyCode);
    }
  }
  
  protected abstract void addComponentsByPermission(Permission permission, List permissionComponents, String technologyCode)
      throws PssInternalException;
    
  protected void addI3PermissionComponent(I3PermissionComponent i3PermissionComponent) {
    // Keys are unique: a later component with the same key silently replaces the earlier one.
    m_i3PermissionComponents.put(i3PermissionComponent.getKey(), i3PermissionComponent); 
  }
  
  protected String getTechnologyContext(Element permissionComponent, String defaultTechnologyCode) {
    String technologyContext = permissionComponent.getAttributeValue(TECHNOLOGY_CONTEXT_ATTRIBUTE);
    // An element's technology-context attribute overrides the enclosing product element's name.
    if (technologyContext != null) {
      return technologyContext;
    }
    return defaultTechnologyCode;
  }
  
  protected boolean getCheckPartial(Element permissionComponent) {
    String checkPartial = permissionComponent.getAttributeValue(CHCECK_PARTIAL_ATTRIBUTE);
    if (checkPartial != null) {
      // Only "true", in any letter case, yields true; other text such as "yes" gives false, as
      // does a missing attribute.
      return Boolean.parseBoolean(checkPartial);
    }
    return false;
  }
  
  protected String getExternalAuthenticationIndicator(Element permissionComponent) {
    // Null when the attribute is absent; the value is passed on unparsed.
    String externalAuthInd = permissionComponent.getAttributeValue("external-authentication");
    return externalAuthInd;
  }

  public I3PermissionComponent get(String key) {
    // Lookup is exact and case-sensitive, unlike the sort order; an unknown key gives null.
    return m_i3PermissionComponents.get(key);
  }
  
  protected LinkedList<I3PermissionComponent> sortByIdentifier() {
    // Sorts a copy, so the map is left unchanged and each call builds a new list.
    LinkedList<I3PermissionComponent> i3PermissionComponents = new LinkedList<I3PermissionComponent>(m_i3PermissionComponents.values());
    Collections.sort(i3PermissionComponents, new I3PermissionComponentComparator()); 
    return i3PermissionComponents;
  }

  private PermissionComponentType m_permissionComponentType;
  private HashMap<String, I3PermissionComponent> m_i3PermissionComponents = new HashMap<String, I3PermissionComponent>();
}
