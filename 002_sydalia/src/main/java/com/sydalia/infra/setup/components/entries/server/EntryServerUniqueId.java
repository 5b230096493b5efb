/*
 * Detects one optional field, the server machine service unique id, for the server selected by the
 * prefix. ServerEntryUtil turns the field prefix into the required parameter name. In
 * handleDefaults it reloads the default when the server name has changed.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerUniqueId extends CollectionEntryDetectOneField {

    private ServerEntryUtil m_util;

    public EntryServerUniqueId(SetupProcess process, String prefix, String baseParameterName) throws PssInternalException {
        super(process);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(prefix, baseParameterName);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean active) throws PssInternalException {
        // Only the base scope check applies; unlike the validate entry, no helper check is made
        // here.
        return super.isScopeExist(active);
    }

    @Override
    public boolean isMandatory() throws PssInternalException {
        return false;
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        // Uses the same field prefix as EntryServerUniqueIdValidate, so both entries read and
        // write the same parameter.
        return m_util.getRequiredField(this, "server-machine-service-unique-id-");
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
        m_util.loadDefaultForChangedServerName(this, "server-machine-service-unique-id-");
    }

}
