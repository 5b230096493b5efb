/*
 * Produces one server's setup XML content as the default of an optional entry that detects one
 * field. handleDefaults first writes the util's server port under the key server-machine-port-
 * plus the server name. It then builds ServerParameters from the stored prefix joined to
 * -server-machine-name and stores the content rendered by SetupFile from them. The entry is in
 * scope only when the util confirms the port scope.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerSetupXml
    extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;
    /**
     * Raw server parameter from the constructor, kept to form the machine-name key: with prefix
     * srv the key is srv-server-machine-name.
     */
    private String m_prefix;

    /**
     * Prefix handed to the util to name the required field; public, so other classes can refer to
     * the same prefix.
     */
    public static final String SETUP_XML = "setup-xml-";

    public EntryServerSetupXml(SetupProcess setupProcess_, String existingServerParameter_, String searchToken_)throws PssInternalException
    {
        super(setupProcess_);
        addScope("detected-proxy-id");
        m_prefix = existingServerParameter_;
        m_util = new ServerEntryUtil(existingServerParameter_, searchToken_);
        m_util.handleScope(this);
    }
    protected boolean isScopeExist(boolean addScopeToCurrentTransaction_) throws PssInternalException
    {
       if(!m_util.isScopeExists(this, "server-machine-port-", addScopeToCurrentTransaction_))
           return false;

        return super.isScopeExist(addScopeToCurrentTransaction_);
    }
    public boolean isMandatory()throws PssInternalException
    {
        return false;
    }
    protected String getRequiredField()throws PssInternalException
    {
        return m_util.getRequiredField(this, SETUP_XML);
    }
    protected void handleDefaults()throws PssInternalException
    {
        String serverName = m_util.getServerName(this);
        // The key is plain concatenation: for a server named srv1 it is server-machine-port-srv1.
        // It is set before ServerParameters and SetupFile are created below.
        getParameters().setParameter(("server-machine-port-" + serverName), m_util.getServerPort(this));
        ServerParameters serverParameters = new ServerParameters(getSetupProcess(), m_prefix + "-server-machine-name",true);
       SetupFile setupFile = new SetupFile(serverParameters, getSetupProcess());
        getDefaults().setDefaultValue(getRequiredField() , setupFile.getContent());
    }
}
