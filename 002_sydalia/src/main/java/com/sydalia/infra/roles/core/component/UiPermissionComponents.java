/*
 * Turns each UI element under an operation into a tree of components, in which every leaf element
 * becomes one component keyed by the dot-joined path of element names leading to it.
 * getPermissionsMapsForUser walks the components in case-insensitive key order and asks each for
 * its per-user XML. It then merges those path elements into one permissions-maps tree, sharing
 * branches whose names match at each level.
 */
package com.sydalia.infra.roles.core.component;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * 
 * Handles building UI permission components
 *
 */
public class UiPermissionComponents extends PermissionComponents {
  private static final String DELIMITER = ".";
  
  public UiPermissionComponents(Element allComponents) throws PssInternalException {
    super(PermissionComponentType.UI, allComponents);
  }
  
  protected void addComponentsByPermission(Permission permission, List permissionComponents, String technologyCode) throws PssInternalException {
    Iterator permissionComponentsIterator = permissionComponents.iterator();
    while (permissionComponentsIterator.hasNext()) {
      Element uiPermissionComponents = (Element) permissionComponentsIterator.next();
      // Each child of the operation element is the root of its own tree, starting with an empty
      // prefix.
      addI3PermissionComponents(permission, uiPermissionComponents, technologyCode);
    }
  }

  private void addI3PermissionComponents(Permission permission, Element uiPermissionComponents, String technologyCode) throws PssInternalException {
    buildI3PermissionComponentsFromTree(permission, uiPermissionComponents, "", technologyCode);
  }

  private void buildI3PermissionComponentsFromTree(Permission permission, Element uiPermissionComponents, String subIdentifier,
      String technologyCode) throws PssInternalException {
    List subIdentifiers = uiPermissionComponents.getChildren();
    // At a leaf the full path becomes the key, and only the leaf's attributes are read, so
    // attributes on inner elements have no effect. A root with no children is keyed by its own
    // name.
    if (subIdentifiers == null || subIdentifiers.isEmpty()) {
      String identifier = getIdentifier(subIdentifier, uiPermissionComponents.getName());
      String technologyContext = getTechnologyContext(uiPermissionComponents, technologyCode);
      boolean checkPartial = getCheckPartial(uiPermissionComponents);
      String externalAuthenticationIndicator = getExternalAuthenticationIndicator(uiPermissionComponents);
      I3PermissionComponent i3permissionComponent = new I3PermissionComponent(permission, identifier, technologyContext, checkPartial, externalAuthenticationIndicator);
      addI3PermissionComponent(i3permissionComponent);
      return;
    }

    Iterator subIdentifiersIterator = subIdentifiers.iterator();
    while (subIdentifiersIterator.hasNext()) {
      buildI3PermissionComponentsFromTree(permission, (Element) subIdentifiersIterator.next(), 
          getIdentifier(subIdentifier, uiPermissionComponents.getName()), technologyCode);
    }
  }

  private String getIdentifier(String subIdentifier, String lastIdentifierPart) {
    // An empty prefix marks the root level, so no leading dot is added.
    if (subIdentifier == null || subIdentifier.equals("")) {
      return lastIdentifierPart;
    }
    return subIdentifier + DELIMITER + lastIdentifierPart;
  }

  public Element getPermissionsMapsForUser(User user) throws PssInternalException {
    Element permissionsMaps = new Element("permissions-maps");
    // New branches are appended to the map in this sorted order.
    LinkedList<I3PermissionComponent> sortedPermissionComponents = sortByIdentifier();
    Iterator<I3PermissionComponent> permissionComponentsIterator = sortedPermissionComponents.iterator();
    while (permissionComponentsIterator.hasNext()) {
      I3PermissionComponent i3PermissionComponent = permissionComponentsIterator.next();
      Element keyWithAccess = i3PermissionComponent.getKeyAsXmlForUser(user);
      addToMap(permissionsMaps, keyWithAccess);
    }
    return permissionsMaps;
  }
  
  private void addToMap(Element permissionsMaps, Element keyWithAccess) throws PssInternalException {
    // A child of the current level with the same name means this part of the path is shared;
    // otherwise the rest of the path is new.
    Element mapBranch = getMatchedBranch(permissionsMaps, keyWithAccess, false);
    if (mapBranch == null) {
      // JDOM refuses to add an element that still has a parent, so it is detached first; the whole
      // remaining path moves in one step.
      permissionsMaps.addContent(keyWithAccess.detach());
    } else {
      // This key is built hierarchically with only 1 sub key. Get it in order to continue going down
      Element nextKeyElement = (Element) keyWithAccess.getChildren().iterator().next();
      // Example: with menu/file/open already merged, menu/file/save matches menu, then file, and
      // its save element is appended under file.
      addToMap(mapBranch, nextKeyElement);
    }
  }
  
  private Element getMatchedBranch(Element permissionsMaps, Element keyWithAccess, boolean mandatory) throws PssInternalException {
    // Returns the first child whose name matches exactly; with mandatory false, a miss returns
    // null instead of throwing.
    String keyBranchName = keyWithAccess.getName();
    Iterator permissionsMapsIterator = permissionsMaps.getChildren().iterator();
    while (permissionsMapsIterator.hasNext()) {
      Element permissionMapBranch = (Element)permissionsMapsIterator.next();
      String permissionBranchName = permissionMapBranch.getName();
      if (permissionBranchName.equals(keyBranchName)) {
        return permissionMapBranch;
      }
    }    
    if (mandatory) {
      throw new InfraException(17802, "failed building permissions maps for user, invalid permission resource");
    }
    
    return null;
  }
}
