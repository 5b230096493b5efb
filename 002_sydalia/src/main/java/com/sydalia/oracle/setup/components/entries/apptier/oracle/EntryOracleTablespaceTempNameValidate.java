/*
 * Syntax-priority check of the length of "oracle-tablespace-temp-name" against a limit of 30
 * characters. The default is the I3 user name plus four characters ("_TMP"), so an I3 user name of
 * up to 26 characters still produces a default within the limit.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleTablespaceTempNameValidate extends CollectionEntryNoResponse {

    public EntryOracleTablespaceTempNameValidate(SetupProcess setupProcess)
            throws PssInternalException {
        super(setupProcess);
        addScope("oracle-tablespace-temp-name");
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.SYNTAX;
    }

    @Override
    protected void execute() throws PssInternalException {
        getParameters().validateLength("oracle-tablespace-temp-name", true, 30);
    }
}
