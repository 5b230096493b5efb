/*
 * Checks the syntax of the server machine service unique id as a no-response entry at SYNTAX
 * priority. It runs only when the helper confirms the field's scope exists. execute builds the
 * prefixed parameter name, checks the value's length and characters, and then stores the value as
 * the default for a changed server name.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerUniqueIdValidate extends CollectionEntryNoResponse {

    private ServerEntryUtil m_util;

    public EntryServerUniqueIdValidate(SetupProcess process, String prefix, String baseParameterName) throws PssInternalException {
        super(process);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(prefix, baseParameterName);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean active) throws PssInternalException {
        // The unique-id field's scope must exist before the base check is consulted.
        if (!m_util.isScopeExists(this, "server-machine-service-unique-id-", active)) {
            return false;
        }
        return super.isScopeExist(active);
    }

    @Override
    public boolean isMandatory() throws PssInternalException {
        return false;
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.SYNTAX;
    }

    @Override
    protected void execute() throws PssInternalException {
        String parameterName = m_util.getParameterName(this, "server-machine-service-unique-id-");
        // The length is checked against 40, with the flag true passed through. For example, a
        // 41-character id is over the limit.
        getParameters().validateLength(parameterName, true, 40);
        // Besides English letters and digits, only '-' and '_' are accepted as extra characters.
        // So an id like srv_01-a fits this set, while one with a space or a dot does not.
        getParameters().validateEnglishAlphaNumeric(parameterName, "-_", true);
        // Runs last, after both checks. It uses the same prefix that EntryServerUniqueId reads
        // back in its handleDefaults.
        m_util.setDefaultForChangedServerName(this, "server-machine-service-unique-id-");
    }

}
