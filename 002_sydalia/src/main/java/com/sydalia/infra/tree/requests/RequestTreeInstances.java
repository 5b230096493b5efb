/*
 * Answers a get-instances request by copying the chosen node's objects into a general list and
 * printing them inside the surround tag.
 */
package com.sydalia.infra.tree.requests;

import com.sydalia.infra.tree.core.TreeNode;
import com.sydalia.infra.tree.core.TreeObjectsGeneral;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;

import org.jdom.Element;

public class RequestTreeInstances extends RequestTree
{
    public static final String REQUEST_TYPE = "get-instances";

    public void doWork(Element request, PrintStream output, TreeNode treeNode) throws PssInternalException
    {
        TreeObjectsGeneral list = new TreeObjectsGeneral();
        list.addAll(treeNode.getObjects());
        
        list.print(request, output);
    }
    
    /**
     * Replaces the base default of rowset. A refresh ignores this, because the base class writes
     * rowset there directly.
     */
    protected String getSuroundTag()
    {
        return "rowsets";
    }
}
