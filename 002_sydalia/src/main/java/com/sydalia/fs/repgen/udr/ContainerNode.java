package com.sydalia.fs.repgen.udr;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Represents an object group from object definition file
 */
public class ContainerNode
    extends ObjectTreeNode {
  protected ArrayList<ObjectTreeNode> subtree = null;
  private boolean isApptier = false;
  private Element nodeElement = null;
  private String m_techCode = null; 


  /*
   * Initilizes an object group represented by the element
   */
  protected void init( Element groupNode, ContainerNode rContainer, boolean userDefined ) throws PssInternalException {
    // Uses the tech code already stored on this node, which is null before the four-argument init
    // has run.
    init( groupNode, rContainer, userDefined, m_techCode );
  }

  /*
   * Initilizes an object group represented by the element
   */
  protected void init( Element groupNode, ContainerNode rContainer, boolean userDefined, String techCode )
      throws PssInternalException {
    nodeElement = groupNode;

    // initialize first the attributes and then parse the content of this
    // container

    // If this is the root
    if ( rContainer == null && (!groupNode.isRootElement()) && groupNode.getParent() != null) {

      // then this is the root of the tree
      rContainer = this;

      // determine whether this is an apptier tree or a db tree
      // judge by the "isApptier" attribute
      String isAppt = groupNode.getAttributeValue("isApptier");
      if (isAppt != null) {
        // determine whether it is an apptier definition list
        if (isAppt.equalsIgnoreCase("true")) {
          isApptier = true;
        }
      }
      m_techCode = groupNode.getAttributeValue("tech");
    }
    
    // A tech attribute on the root wins over the passed tech code, which is used only when none is
    // set.
    if (m_techCode == null)
        m_techCode = techCode;
    
    super.init( groupNode, rContainer, userDefined, m_techCode );
    // Every node copies the apptier flag from its root so the whole tree shares one value.
    if (rootContainer != null) {
            isApptier = rootContainer.isApptier;
        }


    List<Element> children = XmlUtility.getChildren( groupNode );
    // initialize the contained items of the container
      subtree = new ArrayList<ObjectTreeNode>( children.size() );

    // For all the children of this container
    for ( Element child : children) {
      // Node to be build - may be a group or an object
      ObjectTreeNode node = null;
      

      String childName = child.getName();

      // If the current item is a group
      if ( childName.equals( "group" ) ) {
        // Then create me object
        node = new ContainerNode();

        // and if the current item is a data object
      }
      else if ( childName.equals( "object" ) ) {
        node = new DataObject();
      }

      // if the child element was converted in a tree node
      // the node variable has meaning only if it was derived
      // from a class derived from the ObjectTreeNode
      // otherwise the node variable will be null
      if ( node != null ) {
        node.init( child, rootContainer, userDefined, m_techCode );
        subtree.add( node );
      }


      // this last block is used to reduce memory consumption
        if ( childName.equals("object")) {
        // children of an object element are no longer needed once it is initialized
            child.getChildren().clear();

      }

    }
  }

  public boolean isApptier() {
    return isApptier;
  }

  protected Element asElement() {
    return nodeElement;
  }
}
