/*
 * Represents one server in the tree, with a single SliceListNode child for its samples. Selecting
 * it activates the server in the console. Its actions start a collection or a thread dump on that
 * server, or ask the parent list to remove it.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import com.sydalia.javaperf.heatseeker.console.Console;
import com.sydalia.javaperf.heatseeker.console.Server;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Node which represents a HeatSeeker server
 *
 * 
 */
public class ServerNode
    extends ParentConsoleTreeNode
{

    private static final long serialVersionUID = 1L;

    public ServerNode(ConsoleTreeModel model, ConsoleTreeNode parent,
                      Server server)
    {

        super(model, parent);

        this.server = server;

    }

    
    protected void loadChildren()
    {

        children.clear();

        // Rebuilt on each load, so the samples node is a fresh object after every reset.
        children.add(new SliceListNode(model, this, this.server));

    }

    protected void updateConsole(Console console)
    {

        // The server is activated before the inherited handling runs.
        console.activate(server);

        super.updateConsole(console);

    }

    public boolean matches(Server server)
    {

        return this.server.equals(server);

    }

    public Action[] getActions()
    {

        // Each action reuses the node's server; the null entry sits between the two server
        // operations and Remove, and how it is shown is left to whoever builds a menu from this
        // array.
        return new Action[] 
        {
            
            new AbstractAction("Collect")
            {

                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent event)
                {

                    updateConsole();
                    console.collect(server);

                }

            },
            
            new AbstractAction("Generate Thread Dump")
            {

                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent event)
                {

                    updateConsole();
                    console.generateThreadDump(server);

                }

            },
            
            null,
            
            new AbstractAction("Remove")
            {

                private static final long serialVersionUID = 1L;

                // Requires the parent to be a ServerListNode; the cast fails for any other parent.
                public void actionPerformed(ActionEvent event)
                {

                    ( (ServerListNode) parent).removeServerNode(server);

                }

            }

        };

    }

    public String toString()
    {

        // For example host "localhost" and port 9000 give "localhost:9000".
        return new StringBuffer().append(server.getHostName()).append(":").
            append(server.getPort()).toString();

    }

    private Server server;

    private SliceListNode sampleFileListNode;

}
