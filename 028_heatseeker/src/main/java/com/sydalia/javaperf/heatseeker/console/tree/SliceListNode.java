/*
 * Lists the samples of one server: each load replaces the children with one SliceNode per slice
 * returned by server.getSamples(), so a reset after a sample is added or removed brings the branch
 * up to date.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import com.sydalia.javaperf.heatseeker.console.Server;
import com.sydalia.javaperf.heatseeker.console.Slice;

import java.util.Iterator;

/**
 * Node which represents a list of samples on a HeatSeeker server.
 *
 * 
 */
public class SliceListNode
    extends ParentConsoleTreeNode
{

    private static final long serialVersionUID = 1L;

    public SliceListNode(ConsoleTreeModel model, ConsoleTreeNode parent,
        Server server)
    {

        super(model, parent);

        this.server = server;

    }

    protected void loadChildren()
    {

        children.clear();

        Iterator iterator = server.getSamples().iterator();
        while (iterator.hasNext())
        {

            children.add(new SliceNode(model, this, (Slice)iterator.next()));

        }

    }

    public Server getServer()
    {

        return server;

    }
    
    public String toString()
    {

        return "Samples";

    }

    private Server server;

}
