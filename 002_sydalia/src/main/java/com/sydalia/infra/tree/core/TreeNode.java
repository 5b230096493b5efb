/*
 * Base node of a navigation tree over infrastructure objects. Each node holds a set of tree
 * objects and a filter made of environment, technology, server, active and proxy values.
 * expandChildren groups the node's objects by the values a subclass extracts through
 * getTreeInstanceEntityValues. It creates one child per distinct value through createNewNode,
 * which copies the parent's filters, and setNewNodeFilter, which adds the new value, then attaches
 * the children in sorted order. printTreeNode and printTreeChildren write nodes as XML "row"
 * elements, and getFromRequestOrSession finds the last node used through two sessions and the
 * root's id map.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.infra.tree.requests.RequestTree;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.session.SessionManager;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * 
 *          the TreeNode class. Base node structure of the tree.
 */
public class TreeNode {
    /**
     * Key used both as the request child element name and as the installer session attribute; both
     * hold the id of the tree session.
     */
    public static final String TREE_SESSION = "tree-session-id";

    private String m_nodeId;
	
    private String m_nodeName;
	
    private String m_nodeIcon;
	
    private TreeNode m_parentNode;
	
    private String m_instanceServerName;
	
    private String m_instanceActiveName;
	
    private String m_instanceProxyName;
	
    private String m_technologyCode;
	
    private String m_environmentName;
	
    private boolean m_isCluster;
	
    private TreeNodeRoot m_rootNode;
	
    private boolean m_isTopLevel;
	
    private List<TreeNode> m_subTrees;
	
    /**
     * Tree objects under this node; children receive them from expandChildren or, for category
     * branches, as a full copy.
     */
    private TreeObjectsGeneral m_objects = new TreeObjectsGeneral();
	/**
	 * Lazily cached Class of TreeNodeRoot, used as the session key when looking up the root; set
	 * once in getFromRequestOrSession.
	 */
	private static Class treeNodeRootClass;
	public TreeNode(String nodeId, String nodeName, String nodeIcon, boolean isCluster, TreeNodeRoot root, boolean isTopLevel) {
		m_nodeId = nodeId;
		m_nodeName = nodeName;
		
		m_nodeIcon = nodeIcon;
		m_isCluster = isCluster;
		
		m_subTrees = new LinkedList<TreeNode>();
		m_isTopLevel = isTopLevel;
		// A null root means this node is itself the root, so the cast only succeeds on a
		// TreeNodeRoot; every other node registers its id with the root so getTreeNodeById can
		// find it.
		if (root == null) {
			m_rootNode = (TreeNodeRoot)this;
		} else {
			m_rootNode = root;
			
			m_rootNode.addIdToNodeMapping(this);
		}
	}
	
/**
 * Id, root and m_subTrees all stay null with this constructor; clearChildrenNodes checks for that
 * null list.
 */
public TreeNode(boolean isCluster) {
		
	m_isCluster = isCluster;
		
}


    
    /**
     * Base hook returning null; subclasses return the grouping values of one object, and
     * expandChildren iterates the list they return.
     */
    public LinkedList<String> getTreeInstanceEntityValues(InterfaceTreeObject treeObject) throws PssInternalException {
return null;
    } 
    
    /**
     * Base hook that does nothing; subclasses store the group value in the matching filter field
     * of the new node.
     */
    public void setNewNodeFilter(TreeNode newNode, String filderValue) throws PssInternalException {
}
    
    public String getIcon() {
        return "";
    }
    
    
	
    
    public void expandChildren() throws PssInternalException {
        // Maps each distinct value to its child, so objects sharing a value land in the same
        // child.
        HashMap<String, TreeNode> nodes = new HashMap<String, TreeNode>();
		// Existing children are discarded, so each expansion rebuilds them from m_objects.
		m_subTrees.clear();
		for (InterfaceTreeObject treeObject : m_objects) {
			for (String value : getTreeInstanceEntityValues(treeObject)) {
				TreeNode node = nodes.get(value);
				if ((node == null)) {
					// The child id is the parent id, "%%" and the value: node "7" with value
					// "prod" gives "7%%prod". createNewNode copies this node's filters before
					// setNewNodeFilter adds the new value, so the child carries both.
					node = createNewNode((new TreeNodeCategories(new StringBuffer().append(m_nodeId).append("%%").append(value).toString(), value, getIcon(), m_isCluster, m_rootNode, false)));
					setNewNodeFilter(node, value);
					nodes.put(value, node);
				}
				
				// An object whose value list has several entries is added to several children, and
				// add is called once per occurrence of a value.
				node.m_objects.add(treeObject);
			}
			
		}

		LinkedList<String> sortedValues = new EnhancedSet<String>(nodes.keySet()).toLinkedList();
		// String natural order is case-sensitive, so "Zeta" sorts before "alpha"; children are
		// attached in this order.
		Collections.sort(sortedValues);
		for (String value : sortedValues) {
			TreeNode node = nodes.get(value);
			connectNewNodeToCurrent(node);
		}


    } 


	
    
    protected void connectNewNodeToCurrent(TreeNode newNode) {
        m_subTrees.add(newNode);
	}
	
    
    /**
     * Links the given node into this tree: sets its root and parent, copies this node's five
     * filter values and registers it in the root's id map, then returns the same instance.
     */
    protected TreeNode createNewNode(TreeNode newNodeInstance) {
        TreeNode newNode = newNodeInstance;
		newNode.m_rootNode = m_rootNode;
		newNode.m_parentNode = this;
		newNode.m_environmentName = m_environmentName;
		newNode.m_instanceServerName = m_instanceServerName;
		newNode.m_instanceActiveName = m_instanceActiveName;
		newNode.m_instanceProxyName = m_instanceProxyName;
		newNode.m_technologyCode = m_technologyCode;
		m_rootNode.addIdToNodeMapping(newNode);
		return newNode;
	}
 
	
    
    /**
     * Prints at most the configured maximum of children, then one "more" row for the rest: with
     * 120 children and a maximum of 100, children 0 to 99 print and a more row shows (20).
     */
    public void printTreeChildren(PrintStream output, String nodeIdToRefresh) throws PssInternalException {
        int childrenCount = getSubTrees().size();
		int max = TreeConfiguration.getInstance().getMaxTreeChildren();
		for (int i = 0 ; i < max && i < childrenCount ; i++) {
			TreeNode son = getSubTrees().get(i);
			son.printTreeNode(output, nodeIdToRefresh);
		}
		
		if (max < childrenCount) {
			printMoreIndication(m_nodeId, childrenCount - max, output);
		}

    } 


	
    
    public void printTreeNode(PrintStream output, String nodeIdToRefresh) {
        XmlStreamWriter.printXmlTagStart(output, "row", null);
		
		XmlStreamWriter.printXmlElement(output, "node-id", m_nodeId, null, false);
		// Nodes without a parent report "0" as their parent id.
		String parentNodeId = "0";
		if (m_parentNode != null) {
			parentNodeId = m_parentNode.m_nodeId;
		}
		XmlStreamWriter.printXmlElement(output, "parent-id", parentNodeId, null, false);
	    XmlStreamWriter.printXmlElement(output, "name", m_nodeName, null, false);
	    XmlStreamWriter.printXmlElement(output, "node-icon", m_nodeIcon, null, false);
		// Only TreeNodeCategories rows show the object count, as " (n)" wrapped in CDATA; every
		// other node type sends an empty value.
		String instancesCount = new StringBuffer().append("<![CDATA[ (").append(String.valueOf(m_objects.size())).append(")]]>").toString();
		if (!(this instanceof TreeNodeCategories)) {
			instancesCount = "";
		}
		XmlStreamWriter.printXmlElement(output, "instances-count", instancesCount, null, false);
	    XmlStreamWriter.printXmlElement(output, "has-child", hasChildren(), null);
		String technology = "none";
		if (m_technologyCode != null) {
			technology = m_technologyCode;
		}
	    XmlStreamWriter.printXmlElement(output, "more", "false", null, false);
	    XmlStreamWriter.printXmlElement(output, "technology-code", technology, null, false);
		// "2" marks the node being refreshed; every other node sends "0".
		String selected = "0";
		if (nodeIdToRefresh != null) {
			if (m_nodeId.equals(nodeIdToRefresh)) {
				selected = "2";
			}
		}
	    XmlStreamWriter.printXmlElement(output, "is-selected", selected, null, false);
	    XmlStreamWriter.printXmlElement(output, "is-cluster", m_isCluster, null);
		XmlStreamWriter.printXmlTagEnd(output, "row");



    } 


	
    
    /**
     * Writes a placeholder row whose id is the parent id plus "%%MORE", with the count of
     * unprinted children and a localized label; it has no children and its more flag is true.
     */
    private void printMoreIndication(String parentNodeId, int moreCount, PrintStream output) throws PssInternalException {
        XmlStreamWriter.printXmlTagStart(output, "row", null);
		
		XmlStreamWriter.printXmlElement(output, "node-id", new StringBuffer().append(parentNodeId).append("%%").append("MORE").toString(), null, false);
		XmlStreamWriter.printXmlElement(output, "parent-id", parentNodeId, null, false);
	    XmlStreamWriter.printXmlElement(output, "name", new UiMessageConstants(m_rootNode.getLanguage()).getConstant("MORE_INDICATION"), null, false);
	    XmlStreamWriter.printXmlElement(output, "node-icon", "", null, false);
		String instancesCount = new StringBuffer().append("<![CDATA[ (").append(moreCount).append(")]]>").toString();
		XmlStreamWriter.printXmlElement(output, "instances-count", instancesCount, null, false);
	    XmlStreamWriter.printXmlElement(output, "has-child", "false", null, false);
	    XmlStreamWriter.printXmlElement(output, "more", "true", null, false);
		XmlStreamWriter.printXmlTagEnd(output, "row");

    } 


	
    
    /**
     * True only when the environment, technology, server and proxy filters are all set; the active
     * filter is not part of this test.
     */
    private boolean allFiltersFilled() {
        if (m_environmentName == null || m_technologyCode == null || m_instanceServerName == null || m_instanceProxyName == null) {
			return false;
		}
		return true;

    } 


	
    
    /**
     * A node offers expansion while at least one of those four filters is still open and it holds
     * objects; a node without objects never reports children.
     */
    public boolean hasChildren() {
        if (!allFiltersFilled() && m_objects.size() != 0) {
			return true;
		}
		return false;

    } 


	
    
    /**
     * Returns the field itself, so callers that change the list change this node's children.
     */
    public List<TreeNode> getSubTrees() {
        return m_subTrees;
    } 


	
    
    /**
     * Returns the node's own collection; category branches fill their objects through this getter.
     */
    public TreeObjectsGeneral getObjects() {
        return m_objects;
    } 


	
    
    public void setInstanceServerName(String instanceServerName) {
        m_instanceServerName = instanceServerName;
    } 


	
    
    public void setInstanceActiveName(String instanceActiveName) {
        m_instanceActiveName = instanceActiveName;
    } 


	
    
    public void setInstanceProxyName(String instanceProxyName) {
        m_instanceProxyName = instanceProxyName;
    } 


	
    
    public void setNodeName(String nodeName) {
        m_nodeName = nodeName;
    } 


	
    
    public void setTechnologyCode(String technologyCode) {
        m_technologyCode = technologyCode;
    } 


	
    
    public void setEnvironmentName(String environmentName) {
        m_environmentName = environmentName;
    } 


	
    
    public String getNodeId() {
        return m_nodeId;
    } 


	
    
    public String getInstanceServerName() {
        return m_instanceServerName;
    } 


	
    
    public String getInstanceActiveName() {
        return m_instanceActiveName;
    } 


	
    
    public String getInstanceProxyName() {
        return m_instanceProxyName;
    } 


	
    
    public String getTechnologyCode() {
        return m_technologyCode;
    } 


	
    
    public String getEnvironmentName() {
        return m_environmentName;
    } 


	
    
    /**
     * A tree-session id in the request wins and is saved in the installer session; otherwise the
     * saved id is used. That id opens a session from SessionManager holding the last node id and
     * the TreeNodeRoot. A missing value at any step returns null.
     */
    public static TreeNode getFromRequestOrSession (Element request, Session installerSession) throws PssInternalException {
        String treeSessionId = request.getChildText(TREE_SESSION);
		
		if (treeSessionId == null) {
			treeSessionId = (String)installerSession.getSessionObject(TREE_SESSION, false);
		} else {
			installerSession.setSessionObject(TREE_SESSION, treeSessionId);
		}
		
		if (treeSessionId == null) {
			return null;
		}
		
		Session session = SessionManager.getSession(treeSessionId, false);
		if ( session == null ) {
			return null;
		}
		
		String nodeId = (String)session.getSessionObject( RequestTree.LAST_NODE_IN_SESSION, false );
		if ( nodeId == null ) {
			return null;
		}
		
                // Gets TreeNodeRoot's Class as the component type of an empty array and caches it
                // in the static field; the root is read from the session under this Class key.
                Class refClass = treeNodeRootClass;
                if (refClass == null) {
                    refClass = new TreeNodeRoot[0].getClass().getComponentType();
                    treeNodeRootClass = refClass;
                }
                TreeNodeRoot root = (TreeNodeRoot)session.getSessionObject(refClass, false);
		if ( root == null ) {
			return null;
		}
		
		TreeNode node = root.getTreeNodeById( nodeId );
		if ( node == null ) {
			return null;
		}
		
		return node;
	}

    
    public boolean isCluster() {
        return m_isCluster;
    }
    
    /**
     * The boolean constructor never creates the list, hence the null check.
     */
    protected void clearChildrenNodes() {
       if (m_subTrees != null) {
           m_subTrees.clear();
       }
    }
    
    public TreeNodeRoot getRoot() {
		return m_rootNode;
	}
    
    public boolean isTopLevel() {
		return m_isTopLevel;
	}


}
