/*
 * Reads optional override settings for a dormant template, either from a file in the working
 * directory or from a child element of a request, and holds them for DormantInstall. The
 * "override" element supplies the alias, physical name, port and relay flag. Each "instance"
 * element becomes a Parameters set that installInstances later runs as a setup process. Before
 * each run, the "template-listener" name is replaced by the real server name. When the file or
 * elements are absent, the fields stay null and the instance list stays empty.
 */
package com.sydalia.infra.setup.core.dormant;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.renamemove.core.server.RenameServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class DormantOverride
{
    public static final String FILE_NAME = "template-listener_override.xml";
    public static final String ELEMENT_ROOT = "template-listener-override";
    public static final String ELEMENT_OVERRIDE = "override";
    public static final String ELEMENT_INSTANCE = "instance";
    private String m_serverAlias;
    private String m_serverFullName;
    private Integer m_port;
    private Boolean m_relay;
    /**
     * Filled in document order by loadInstances, and installInstances runs setups in that same
     * order.
     */
    private LinkedList<Parameters> m_instances = new LinkedList<Parameters>(); 

    public DormantOverride() throws PssInternalException
    {
        File xmlFile = new File( FILE_NAME );
        // No file means no override: the getters return null and installInstances runs nothing.
        if ( !xmlFile.exists() )
        {
            return;
        }
        Element xml = new XmlBuilder( xmlFile ).getRoot();
        load( xml );
    }

    public DormantOverride( Element request ) throws PssInternalException
    {
        Element xml = request.getChild( ELEMENT_ROOT );
        load( xml );
    }

    private void load( Element xml ) throws PssInternalException
    {
        // A request without the root element is treated the same as a missing file.
        if ( xml == null )
        {
            return;
        }

        loadOverride( xml );
        loadInstances( xml );
    }
    
    private void loadInstances( Element xml ) throws PssInternalException
    {
        List<Element> instances= XmlUtility.getChildren( xml, ELEMENT_INSTANCE );
        for ( Element instance : instances )
        {
            m_instances.add( ParametersXml.produce( instance ) );
        }
    }

    private void loadOverride( Element xml ) throws PssInternalException
    {
        Element override = xml.getChild( ELEMENT_OVERRIDE );
        if ( override == null )
        {
            return;
        }
        Parameters parameters = ParametersXml.produce( override );
        // These keys name the server through the "template-listener" placeholder rather than a
        // real alias.
        m_serverAlias = parameters.getParameterValue( "template-listener-server-machine-name", false );
        m_serverFullName = parameters.getParameterValue( "server-machine-physical-name-template-listener", false );
        m_port = parameters.getParameterValueAsInteger( "server-machine-port-template-listener", false );
        m_relay = parameters.getParameterValueAsBoolean( "server-machine-use-communication-relay-template-listener", false );
    }

    public String getServerAlias()
    {
        return m_serverAlias;
    }
    public String getServerFullName()
    {
        return m_serverFullName;
    }
    public Integer getServerPort()
    {
        return m_port;
    }
    public Boolean getServerRelay()
    {
        return m_relay;
    }
    /**
     * Returns the file's root renamed to the override root name and detached from its document so
     * a caller can attach it elsewhere; without a file, an empty root element is returned instead.
     */
    public Element getAllFile() throws PssInternalException
    {
        File xmlFile = new File( FILE_NAME );
        if ( !xmlFile.exists() )
        {
            return new Element( ELEMENT_ROOT );
        }
        Element xml = new XmlBuilder( FILE_NAME ).getRoot();
        xml.detach();
        xml.setName( ELEMENT_ROOT );
        return xml;
    }

    public ActionItems installInstances( DbServer dbServer, int userId ) throws PssInternalException
    {
        ActionItems ai = new ActionItems();
        for ( Parameters parameters : m_instances )
        {
            // The placeholder "template-listener" is replaced by the installed server's name
            // before each setup runs, so instance parameters written against the template target
            // the real server.
            RenameServer.updateServerParameters( parameters, "template-listener", dbServer.getName() );
            SetupProcess process = SetupProcess.produceAndRun( parameters, null, userId, false );
            ai.add( process.getActionItems() );
        }
        return ai;
    }
}
