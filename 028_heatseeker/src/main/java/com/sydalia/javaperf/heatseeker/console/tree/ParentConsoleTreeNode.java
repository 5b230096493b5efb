/*
 * Base for tree nodes whose children are built on demand: getChildren runs loadChildren while the
 * dirty flag is set, and reset (also reached through update) sets the flag again and notifies the
 * tree model.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree node whose children are loaded lazily when marked dirty.
 */
public abstract class ParentConsoleTreeNode
    extends ConsoleTreeNode
{

    protected ParentConsoleTreeNode(ConsoleTreeModel model,
                                    ConsoleTreeNode parent)
    {

        super(model, parent);

    }

    public boolean isLeaf()
    {

        return false;

    }

    public List getChildren() 
    {

        if (dirty)
        {   
            try
            {
                loadChildren();
            }
            finally 
            {
                // Cleared in finally, so a loadChildren that throws is not retried on every call;
                // the partly filled list stays until the next reset.
                dirty = false;
            }

        }
        
        return children;

    }

    /**
     * This version adds nothing, so a subclass that fills children itself, such as in its
     * constructor, keeps them through the first load.
     */
    protected void loadChildren()
    {

        // derived classes responsibility to override this

    }

    public void update()
    {

        reset();

    }

    public void reset()
    {

        dirty = true;

        model.fireTreeNodesChanged(this);

    }

    
    protected List children = new ArrayList();

    protected boolean dirty = true;
}
