package com.sydalia.fs.repgen.udr;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * A node of an objects tree (an object group or a data object) as the object definition file
 * describes it: its name and the root group of its tree.
 */
public abstract class ObjectTreeNode {
  // name of the node, as in the definition file
  protected String name = null;
  // root of the tree holding this node
  protected ContainerNode rootContainer = null;

  /*
   * Initializes the node from its element
   */
  protected void init( Element node, ContainerNode rContainer, boolean userDefined, String techCode )
      throws PssInternalException {
    // Null when the element has no "name" attribute.
    name = node.getAttributeValue( "name" );
    rootContainer = rContainer;
  }

  public String getName() {
    return name;
  }
}
