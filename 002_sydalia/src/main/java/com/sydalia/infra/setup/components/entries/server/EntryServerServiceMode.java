/*
 * Collects one server's optional service authentication mode and gives it a default.
 * handleDefaults first lets ServerEntryUtil load a default carried over for a changed server name
 * and stops if that succeeds. Only otherwise does it store LOCAL_SYSTEM under the field from
 * getRequiredField. The fixed value therefore never overrides a carried-over one.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServiceAuthenticationMode;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerServiceMode
    extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;

    public EntryServerServiceMode(SetupProcess setupProcess_, String existingServerParameter_, String searchToken_)throws PssInternalException
    {
        super(setupProcess_);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(existingServerParameter_, searchToken_);
        m_util.handleScope(this);
    }
    protected boolean isScopeExist(boolean addScopeToCurrentTransaction_) throws PssInternalException
    {
        return super.isScopeExist(addScopeToCurrentTransaction_);
    }
    public boolean isMandatory()throws PssInternalException
    {
        return false;
    }
    protected String getRequiredField()throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-service-authentication-mode-");
    }
    protected void handleDefaults()throws PssInternalException
    {
        if(m_util.loadDefaultForChangedServerName(this, "server-machine-service-authentication-mode-"))
            return;

        // Reached only when the util loaded nothing. getRequiredField is called again so the
        // default lands on the same field name the detector uses.
        getDefaults().setDefaultValue(getRequiredField() , ServiceAuthenticationMode.LOCAL_SYSTEM.toString());
    }
}
