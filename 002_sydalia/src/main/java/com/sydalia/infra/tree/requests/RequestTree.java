package com.sydalia.infra.tree.requests;

import com.sydalia.infra.tree.core.TreeNode;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.infra.tree.core.technology.InstancesAdditionalParameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlStreamWriter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Base for tree requests: loads or rebuilds the tree, finds the node, and wraps the output of
 * doWork in a surround tag.
 */
public abstract class RequestTree implements InterfaceRequestStreaming
{
    public static String LAST_NODE_IN_SESSION = "RequestTreeNodeId";

    public static String ELEMENT_NODE_ID = "node-id";
    public static String ELEMENT_REFRESH = "refresh";

    /**
     * Set only by a refresh; stays null for other requests.
     */
    private String m_nodeIdToRefresh = null;

    public abstract void doWork(Element request, PrintStream output, TreeNode tree) throws PssInternalException;
    
    public InputStream getReturnedStream() throws Exception
    {
        return null;
    }
    
    public void writeStreamingResult(Element request, PrintStream output) throws Throwable
    {
        // The node id may be a "%%" delimited path of ids, each later id built on the ones before
        // it.
        String nodeId = request.getChildText(ELEMENT_NODE_ID);

        // save the last requested node id in the session
    	GuiApi.getSession(request).setSessionObject(LAST_NODE_IN_SESSION, nodeId);

        // Any text other than "true", ignoring case, including a missing element, means no
        // refresh.
        boolean isRefresh = new Boolean(request.getChildText(ELEMENT_REFRESH)).booleanValue();

        // load the tree
        m_rootNode = TreeNodeRoot.load(request);

        // handle multiple expands in a single request
        if (nodeId != null && m_rootNode.getTreeNodeById(nodeId) == null)
        {
        	// An id not found directly is taken as a path, and the nodes along it are expanded so
        	// the last one can be found.
        	handleMultipleExpands(nodeId);
        }

        if (isRefresh)
        {
            // A refresh rebuilds the tree and prints its own rowset, so the surround tag below is
            // not written.
            handleRefresh(nodeId, request, output);
        }
        else
        {
            // common routine for handling tree
            TreeNode treeNode = m_rootNode;
            if (nodeId != null)
            {
                treeNode = m_rootNode.getTreeNodeById(nodeId);
            }
    
            // is tree node not found?
            if (treeNode == null)
            {
                // Thrown before any output so no half written rowset is sent.
                throw new InfraException(null, new StringBuffer().append("node id ").append(nodeId).append(" not found").toString());
            }
    
            // write rowset
            XmlStreamWriter.printXmlTagStart(output, getSuroundTag(), null);
    
            doWork(request, output, treeNode);
    
            // end rowsets
            XmlStreamWriter.printXmlTagEnd(output, getSuroundTag());
        }

        // Flushed on both paths so the streamed result reaches the client.
        output.flush();
    }

    protected String getSuroundTag()
    {
        return "rowset";
    }

    /** handle the tree refresh, which causes the expantion of all expanded nodes,
     * it is matching the nodes by node identifiers, if tree hierarchy was changed,
     * then the objects that was removed from the hierarchy will not be found
     * @param nodeIdToRefresh the last node to be refreshed
     * @param request the request xml
     * @param output the xml output print stream
     */
    private void handleRefresh(String nodeIdToRefresh, Element request, PrintStream output) throws PssInternalException
    {
        // drop the cached additional parameters so they are reloaded
        InstancesAdditionalParameters.clearCache();

        // get all the expanded worksets that needs to refresh
        StringTokenizer tokens;

        // save the node id so it will be printed back
        m_nodeIdToRefresh = nodeIdToRefresh;

        // split the node id path into its parts
        tokens = new StringTokenizer(nodeIdToRefresh, "%%");

        // create a new tree
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        // The tree is rebuilt from scratch with the administrate view permission and stored in the
        // session in place of the old one.
        m_rootNode = new TreeNodeRoot((Integer.valueOf(userId)), new UiLanguage(request), UserPermissionsManager.ADMINISTRATE_VIEW);

        GuiApi.getSession(request).setSessionObjectByClass(m_rootNode);

        // The refresh always uses "rowset", whatever the subclass surround tag is.
        XmlStreamWriter.printXmlTagStart(output, "rowset", null);

        // keep the previous id for matching
        String prevNodeId = "";

        TreeNode treeNode = null;

        while (tokens.hasMoreTokens())
        {
            // keep the previous match
            String nodeId = new StringBuffer().append(prevNodeId).append(tokens.nextToken()).toString();
            
            // Nodes are matched by id, so nodes removed from the hierarchy end the walk at the
            // first miss.
            treeNode = m_rootNode.getTreeNodeById(nodeId);
            
            if (treeNode == null)
            {
                // no tree was match
                break;
            }
            
            // only nodes with children or top level nodes are printed and extend the id path
            if (treeNode.hasChildren() || treeNode.isTopLevel())
            {
                // print this new tree ready to be refreshed
                doWork(request, output, treeNode);
                
                // its a match, so we need to use delimiters
                prevNodeId = new StringBuffer().append(nodeId).append("%%").toString();
            }
        }

        XmlStreamWriter.printXmlTagEnd(output, "rowset");
    }

    /** the request tree was send with a "%%" delimited node ids to expand, this function will handle that
	 * @param nodeIdToExpand the "%%" delimited list of node id to expand
     */
    private void handleMultipleExpands(String nodeIdToExpand) throws PssInternalException
    {
        // StringTokenizer treats each "%" as a delimiter, so "%%" and "%" both split, and empty
        // parts are skipped.
        StringTokenizer tokens = new StringTokenizer(nodeIdToExpand, "%%");
    	String prevNodeId = "";
    	while (tokens.hasMoreTokens())
    	{
            String nodeId = new StringBuffer().append(prevNodeId).append(tokens.nextToken()).toString();
            TreeNode node = m_rootNode.getTreeNodeById(nodeId);
            if (node == null)
            {
            	break;
            }
            // Expanding must come before the child check, since children may only exist once
            // expanded.
            node.expandChildren();
            // Only a node with children, or the root, extends the prefix; for example "a%%b" looks
            // up "a" then "a%%b".
            if (node.hasChildren() || node instanceof TreeNodeRoot)
            {
            	// its a match, so we need to use delimiters
            	prevNodeId = new StringBuffer().append(nodeId).append("%%").toString();
            }
    	}
    }

    /**
     * @return Returns the node id to refresh.
     */
    protected String getNodeIdToRefresh()
    {
        return m_nodeIdToRefresh;
    }

    /**
     * Set on each request, by loading or by a refresh rebuild; not shared between requests.
     */
    private TreeNodeRoot m_rootNode;
}
