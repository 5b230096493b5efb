package com.sydalia.fs.repgen.udr;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.TokFileList;

import java.io.File;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The objects trees of the user-defined reports: each "group" under the root of a "-tree.xml"
 * file of the treeDef folder is the root of a tree. Loading them loads the DB mapping
 * (Table.initDBMapping) first, which the objects refer to; reset loads both again.
 */
public class ObjectTree {
  private static final String treeDir = "products/foresight/etc/reports/udr/treeDef";

  private static ObjectTree theTree = null;

  private ArrayList<ContainerNode> trees = new ArrayList<ContainerNode>();

  public static synchronized ObjectTree instance() throws PssInternalException {
    if (theTree == null) {
      ObjectTree tree = new ObjectTree();
      tree.reset();
      // Published only after reset succeeds, so a failed load leaves theTree null and the next
      // call tries again.
      theTree = tree;
    }
    return theTree;
  }

  /** Loads the DB mapping and the trees again. */
  public synchronized void reset() throws PssInternalException {
    // The DB mapping goes first because the tree objects refer to its tables.
    Table.initDBMapping();
    // Trees are loaded into a new list and swapped in at the end, so a failed reload keeps the
    // previous trees.
    ArrayList<ContainerNode> loaded = new ArrayList<ContainerNode>();
    try {
      File[] files = new TokFileList(treeDir, "", "-tree.xml", true).fileList();
      for (int i = 0; i < files.length; i++) {
        Element root = new SAXBuilder().build(files[i]).getRootElement();
        for (Object group : root.getChildren("group")) {
          ContainerNode tree = new ContainerNode();
          tree.init((Element) group, null, false);
          loaded.add(tree);
        }
      }
    }
    catch (PssInternalException exp) {
      // Passes PssInternalException through as it is; any other failure becomes an InfraException.
      throw exp;
    }
    catch (Exception exp) {
      throw new InfraException(exp, "Unable to load the objects trees");
    }
    trees = loaded;
  }

  /** The trees, as a "trees" element that holds a copy of each tree's element. */
  public synchronized Element asElement() {
    Element element = new Element("trees");
    for (ContainerNode tree : trees) {
      // A JDOM element can have only one parent, so each tree's element is cloned before being
      // added.
      element.addContent((Element) tree.asElement().clone());
    }
    return element;
  }

  /**
   * The Excel format of an object's data, the object given by its id or its name; "" when no
   * object has it or the object has no format.
   */
  public String getFormatString(String nameOrId) throws PssInternalException {
    DataObject obj = null;
    try {
      // Numeric text (blanks trimmed) is taken as an id; any other text is a name, looked up in
      // every tree.
      obj = DataObject.getDataObject(Integer.valueOf(nameOrId.trim()));
    }
    catch (NumberFormatException exp) {
      for (ContainerNode tree : trees) {
        obj = find(tree, nameOrId);
        if (obj != null) {
          break;
        }
      }
    }
    // A format of -1 means the object has none.
    if (obj == null || obj.getFormat() == -1) {
      return "";
    }
    return HSSFDataFormat.getBuiltinFormat(obj.getFormat());
  }

  /** The object of that name in the tree of that name, or null. */
  static DataObject findObject(String treeName, String name) {
    // Returns null until instance() has loaded the trees.
    ObjectTree tree = theTree;
    if (tree == null) {
      return null;
    }
    for (ContainerNode root : tree.trees) {
      // Tree names match ignoring case and object names match exactly; only the first tree of that
      // name is searched.
      if (treeName.equalsIgnoreCase(root.getName())) {
        return find(root, name);
      }
    }
    return null;
  }

  private static DataObject find(ContainerNode node, String name) {
    // Depth first in file order: the first object of that name wins.
    for (ObjectTreeNode child : node.subtree) {
      if (child instanceof DataObject && name.equals(child.getName())) {
        return (DataObject) child;
      }
      if (child instanceof ContainerNode) {
        DataObject obj = find((ContainerNode) child, name);
        if (obj != null) {
          return obj;
        }
      }
    }
    return null;
  }
}
