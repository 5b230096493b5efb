/*
 * Presents the editable consume-target field for one server. It applies when m_util's scope check,
 * given no field prefix, and the base check both pass; m_util also decides whether it is
 * mandatory. No handleDefaults override appears here, so default handling is inherited from the
 * base class.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerConsumeTarget extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;

    public EntryServerConsumeTarget(SetupProcess setupProcess, String serverName, String installedServer) throws PssInternalException
    {
        super(setupProcess);
        this.addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(serverName, installedServer);
        m_util.handleScope(this);
    }
    
    @Override
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        // A false answer returns immediately without consulting the base class.
        if (!m_util.isScopeExists(this, null, forceMandatory))
        {
            return false;
        }
        return super.isScopeExist(forceMandatory);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-consume-target-");
    }
    
    
}
