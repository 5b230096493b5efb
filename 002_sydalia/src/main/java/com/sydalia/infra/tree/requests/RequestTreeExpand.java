/*
 * Answers a tree-expand request by expanding the chosen node's children and printing them. It
 * passes along the refresh node id, which stays null until a refresh has run on this object.
 */
package com.sydalia.infra.tree.requests;

import com.sydalia.infra.tree.core.TreeNode;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;

import org.jdom.Element;

public class RequestTreeExpand extends RequestTree
{
    public static final String REQUEST_TYPE = "tree-expand";

    public void doWork(Element request, PrintStream output, TreeNode treeNode) throws PssInternalException
    {
        treeNode.expandChildren();
        treeNode.printTreeChildren(output, getNodeIdToRefresh());
    }
}
