/*
 * Keeps the top-level "Servers" branch in step with a ServerList. loadChildren creates one
 * ServerNode per server. getServerNode looks a server up in the list and finds or appends its
 * node. Replacing the list marks the node dirty, and removing a server updates the list, the
 * children and the saved preferences.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import com.sydalia.javaperf.heatseeker.console.Server;
import com.sydalia.javaperf.heatseeker.console.ServerList;

import java.util.Iterator;

/**
 * Node which contains a list of HeatSeeker servers
 *
 * 
 */
public class ServerListNode
    extends ParentConsoleTreeNode
{

    private static final long serialVersionUID = 1L;

    public ServerListNode(ConsoleTreeModel model, ConsoleTreeNode parent)
    {

        super(model, parent);

    }

    public ServerList getServerList()
    {

        return serverList;

    }

    public void setServerList(ServerList serverList)
    {

        // A null list is replaced by an empty one, so later lookups and loads never see a null
        // list.
        if (serverList == null)
        {

            serverList = new ServerList();

        }

        this.serverList = serverList;

        dirty = true;

        model.fireTreeNodesChanged(this);

    }

    public ServerNode getServerNode(String hostName, int port)
    {

        return getServerNode(hostName, port, false);

    }

    /**
     * The add flag goes to ServerList.getServer, and a null result from it gives null here.
     * Otherwise the children are searched by Server equality, and only when none matches is a new
     * ServerNode appended, unsorted, with a structure change fired.
     */
    public ServerNode getServerNode(String hostName, int port, boolean add)
    {

        Server server = serverList.getServer(hostName, port, add);
        if (server == null)
        {

            return null;

        }

        ServerNode serverNode;
        Iterator iterator = getChildren().iterator();
        while (iterator.hasNext())
        {

            serverNode = (ServerNode)iterator.next();
            if (serverNode.matches(server))
            {

                return serverNode;

            }

        }

        serverNode = new ServerNode(model, this, server);
        children.add(serverNode);

        model.fireTreeStructureChanged(this);

        return serverNode;

    }

    public ServerNode getServerNode(Server server)
    {

        Iterator iterator = getChildren().iterator();
        while (iterator.hasNext())
        {

            ServerNode serverNode = (ServerNode)iterator.next();
            if (serverNode.matches(server))
            {

                return serverNode;

            }

        }

        return null;

    }

    public void removeServerNode(Server server)
    {

        // The server leaves the list before the children are read, so if the node is dirty the
        // reload already omits it and removing the null lookup result changes nothing.
        serverList.removeServer(server);
        getChildren().remove(getServerNode(server));
        console.saveToPreferences();

        model.fireTreeStructureChanged(this);

    }

    /* 
     * @see com.sydalia.javaperf.heatseeker.console.tree.ParentConsoleTreeNode#loadChildren()
     */
    protected void loadChildren()
    {

        children.clear();

        Iterator iterator = serverList.getServers().iterator();
        while (iterator.hasNext())
        {

            children.add(new ServerNode(model, this, (Server)iterator.next()));

        }

    }

    public String toString()
    {

        return "Servers";

    }

    private ServerList serverList = new ServerList();

}
