/*
 * Leaf node for a single slice. Selecting it activates the slice in the console, and its one
 * action removes the slice from the server of the parent list and refreshes that list.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import com.sydalia.javaperf.heatseeker.console.Console;
import com.sydalia.javaperf.heatseeker.console.Slice;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Represents a sample on a HeatSeeker server
 * 
 * 
 */
public class SliceNode
    extends ConsoleTreeNode
{

    private static final long serialVersionUID = 1L;

    public SliceNode(ConsoleTreeModel model, ConsoleTreeNode parent,
                     Slice slice)
    {

        super(model, parent);

        this.slice = slice;

    }

    
    protected void updateConsole(Console console)
    {

        super.updateConsole(console);

        console.activate(slice);

    }

    
    public Action[] getActions()
    {

        return new Action[]
        {

            new AbstractAction("Remove")
            {

                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent event)
                {

                    remove();

                }

            }

        };

    }

    private void remove()
    {

        // Requires a SliceListNode parent; removing the sample from the server first means the
        // reset list rebuilds without this slice on its next getChildren.
        SliceListNode parent = (SliceListNode)getParent();

        parent.getServer().removeSample(slice);
        parent.reset();

        model.fireTreeNodesChanged(parent);

    }

    public Slice getSlice()
    {

        return slice;

    }

    public String toString()
    {

        return slice.getShortName();

    }

    private Slice slice;

}
