package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Verify the name of the server is valid.
 */
public class EntryServerNameVerifySyntax extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    /**
     * Constructor.
     *
     * @param setupProcess        the process
     * @param optionalPrefix      prefix to field name if not null [OPTIONAL]
     * @param optionalExistsField name of field that if not exists this entry is irrelevant [OPTIONAL]
     * @throws PssInternalException on error
     */
    public EntryServerNameVerifySyntax(SetupProcess setupProcess, String optionalPrefix, String optionalExistsField) throws PssInternalException
    {
        super(setupProcess);
        m_util = new ServerEntryUtil(optionalPrefix, optionalExistsField);
        m_util.handleScope(this);
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.SYNTAX;
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // The server parameter may hold only English letters, digits and the characters ".", "_"
        // and "-"; the check runs before the dots test below.
        getParameters().validateEnglishAlphaNumeric(m_util.getServerParameter(this), "._-", true);
        String name = m_util.getServerName(this);
        // A name such as "a..b" passes the character check, so consecutive dots are rejected here
        // with error 17552.
        if (name.indexOf("..") != -1)
        {
            InfraException e = new InfraException(null, "invalid server name");
            e.setErrorNumber(17552);
            e.setParameter("name", name);
            throw e;
        }
    }
}
