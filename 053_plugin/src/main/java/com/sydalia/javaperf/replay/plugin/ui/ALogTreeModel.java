/*
 * Shows the actions of an in-memory log model as a Swing tree, either as one flat list of actions
 * under the root or grouped by thread, with each thread's actions and their nested child actions
 * below it. Swing calls getChildCount, isLeaf and getChild, which read counts and items from the
 * model based on the current mode and the user object of the parent node. Built nodes are kept
 * under rootNode, so clear or setMode drops them and the next calls rebuild them from the model.
 */
package com.sydalia.javaperf.replay.plugin.ui;

import com.sydalia.javaperf.replay.plugin.ThreadAction;
import com.sydalia.javaperf.replay.plugin.model.ALogModel;
import com.sydalia.javaperf.replay.plugin.model.InMemoryALogModel;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ALogTreeModel implements TreeModel {

  protected InMemoryALogModel model;

  protected DefaultMutableTreeNode rootNode;

  /**
   * Holds MODE_FLAT_INVOKE or MODE_THREAD_INVOKE; any other value gives the root no children.
   */
  protected int mode;

  public static final int MODE_FLAT_INVOKE = 0;

  public static final int MODE_THREAD_INVOKE = 1;

  public ALogTreeModel(InMemoryALogModel model) {
    this.model = model;
    // Starts grouped by thread, which also builds the first root node.
    setMode(MODE_THREAD_INVOKE);
  }

  public ALogModel getALogModel() {
    return model;
  }

  public void setMode(int mode) {
    this.mode = mode;
    // Switching modes throws away the cached nodes, because a node built for one layout does not
    // fit the other.
    clear();
  }

  public void clear() {
    String rootName = "Invocations";
    if (mode == MODE_THREAD_INVOKE)
      rootName = "Threads";
    rootNode = new DefaultMutableTreeNode(rootName);
  }

  public Object getRoot() {
    return rootNode;
  }

  public int getChildCount(Object parent) {

    DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) parent;
    long count = 0;

    if (mode == MODE_FLAT_INVOKE) {

      count = model.getActionCount();

    } else if (mode == MODE_THREAD_INVOKE) {

      // The root is matched by identity; below it, a String user object is a thread name and a
      // ThreadAction is an action that may have children.
      if (parentNode == rootNode) {
        count = model.getThreadCount();
      } else if (parentNode.getUserObject() instanceof String) {
        count = model.getActionCountForThread(parentNode.getUserObject().toString());
      } else if (parentNode.getUserObject() instanceof ThreadAction) {
        count = ((ThreadAction) parentNode.getUserObject()).getChildActionCount();
      }

    }

    // The model's long counts are narrowed here to the int that Swing expects.
    return (int) count;
  }

  public boolean isLeaf(Object node) {

    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;

    if (treeNode == rootNode)
      return false;

    if (mode == MODE_THREAD_INVOKE) {

      if (treeNode.getUserObject() instanceof String)
        return false;
      else if (treeNode.getUserObject() instanceof ThreadAction)
        return ((ThreadAction) treeNode.getUserObject()).getChildActionCount() == 0;

    }

    // In flat mode every non-root node is a leaf, so actions are never expanded there.
    return true;
  }

  public void addTreeModelListener(TreeModelListener l) {
  }

  public void removeTreeModelListener(TreeModelListener l) {
  }

  // Child nodes are created lazily on first access and cached in the parent node.
  @SuppressWarnings("unchecked")
  public Object getChild(Object parent, int index) {

    DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) parent;
    DefaultMutableTreeNode node = null;

    try {
      node = (DefaultMutableTreeNode) parentNode.getChildAt(index);
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      // node doesn't exist yet, create new
    }

    if (node == null) {

      if (mode == MODE_FLAT_INVOKE) {

        if (parent == rootNode) {

          ThreadAction action = model.getAction(index);
          node = new DefaultMutableTreeNode(action);
          // Inserting at index puts the cached child at the position the model reports, so the
          // next getChildAt(index) finds it.
          parentNode.insert(node, index);
        }

      } else if (mode == MODE_THREAD_INVOKE) {

        if (parent == rootNode) {

          String threadName = model.getThreadName(index);
          node = new DefaultMutableTreeNode(threadName);
          ((DefaultMutableTreeNode) parent).insert(node, index);

        } else if (parentNode.getUserObject() instanceof String) {

          String threadName = parentNode.getUserObject().toString();
          ThreadAction action = model.getActionForThread(threadName, index);
          node = new DefaultMutableTreeNode(action);
          parentNode.insert(node, index);

        } else if (parentNode.getUserObject() instanceof ThreadAction) {

          ThreadAction childAction = ((ThreadAction) parentNode.getUserObject()).getChildAction(index);
          node = new DefaultMutableTreeNode(childAction);
          parentNode.insert(node, index);

        }

      }

    }

    // Null when the mode or parent kind matches no branch, such as a non-root parent in flat mode.
    return node;
  }

  public int getIndexOfChild(Object parent, Object child) {
    return -1;
  }

  public void valueForPathChanged(TreePath path, Object newValue) {
  }

}
