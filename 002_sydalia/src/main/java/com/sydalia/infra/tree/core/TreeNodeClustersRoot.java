/*
 * Top level node that builds I3Cluster objects from instances carrying a CLUSTER_NAME parameter
 * and keeps them as its objects. Expanding or printing it also drives the root's children through
 * an invokedFromRoot flag, so one request covers both levels.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.infra.cluster.core.CalculationData;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;

/**
 * Top level tree node grouping all clustered instances into clusters.
 */
public class TreeNodeClustersRoot extends TreeNodeCategories {
	
    public static final String NODE_ID = "2";
	
    private HashMap<Integer, I3Cluster> m_allClusters = new HashMap<Integer, I3Cluster>();
	
    
    /**
     * Takes the next id from the root's counter, icon "180", and sets the cluster and top level
     * flags; clusters are built before they are added to the object set.
     */
    public TreeNodeClustersRoot(TreeNodeRoot root) throws PssInternalException {
        super(Integer.toString(root.getIncrementNodeId()), (new UiMessageConstants(root.getLanguage())).getConstant("ALL_CLUSTERS_NODE"), "180", true, root, true);
		getRoot().addIdToNodeMapping(this);
		
		createClusters(root);
		
		getObjects().addAll(m_allClusters.values());
	}

    
    /**
     * Skips instances without additional parameters or with a null or empty CLUSTER_NAME; all
     * clusters share one CalculationData.
     */
    private void createClusters(TreeNodeRoot root) throws PssInternalException {
        CalculationData data = new CalculationData();
		for (I3Instance instance : root.getInstances(false, true)) {
			Parameters parameters = instance.getAddtionalParameters(false);
			if (parameters == null) {
				continue;
			}
			String clusterName = parameters.getParameterValue("CLUSTER_NAME", false);
			if (new EnhancedString(clusterName).isEmptyOrNull()) {
				continue;
			}
			addCluster(data, instance);
		}
	}

    
    /**
     * Instances with the same I3Cluster key join one cluster; the first such instance creates it
     * and is also added to it.
     */
    private void addCluster(CalculationData data, I3Instance instance) throws PssInternalException {
        int key = I3Cluster.getKey(instance);
		I3Cluster existing = m_allClusters.get(net.sourceforge.retroweaver.runtime.java.lang.Integer_.valueOf(key));
		if (existing == null) {
			I3Cluster cluster = new I3Cluster(data, instance, getRoot().getLanguage());
			cluster.addInstance(instance);
			m_allClusters.put(cluster.getKey(), cluster);
		} else {
			existing.addInstance(instance);
		}
	}

    public void expandChildren() throws PssInternalException {
	expandChildren(false);
    }

    /**
     * When called directly, it also asks the root to expand and passes true, so the root can tell
     * the call came from this node.
     */
    public void expandChildren(boolean invokedFromRoot) throws PssInternalException {
        super.expandChildren();
		if (!invokedFromRoot) {
			TreeNodeRoot root = getRoot();
			root.expandChildren(true);
		}
    } 

    
    /**
     * When called directly, the root's children print first, then this node's own row, then its
     * children within the limit set in TreeNode.
     */
    public void printTreeChildren(PrintStream output, String nodeIdToRefresh,
	    boolean invokedFromRoot) throws PssInternalException {
	if (!invokedFromRoot) {
	    TreeNodeRoot root = getRoot();
	    root.printTreeChildren(output, nodeIdToRefresh, true);
	}
	printTreeNode(output, nodeIdToRefresh);
	super.printTreeChildren(output, nodeIdToRefresh);
    }

    
    public void printTreeChildren(PrintStream output, String nodeIdToRefresh) throws PssInternalException {
	printTreeChildren(output, nodeIdToRefresh, false);
    }

    
    /**
     * A live view of the map's values.
     */
    public Collection<I3Cluster> getClusters() {
        return m_allClusters.values();
	}
	
}
