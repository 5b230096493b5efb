/*
 * Syntax-priority check that "install-storage-type" is one of two values: the empty string or the
 * cross-point installation code. These match the default and the single table row that
 * EntryOracleStorageType offers. A new storage type must be added here as well as to that table.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class EntryOracleStorageTypeValidate extends CollectionEntryNoResponse {

    public EntryOracleStorageTypeValidate(SetupProcess setupProcess)
            throws PssInternalException {
        super(setupProcess);
        addScope("install-storage-type");
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.SYNTAX;
    }

    @Override
    protected void execute() throws PssInternalException {
        LinkedList<String> possibleValues = new LinkedList<String>();

        // Empty is accepted so that the empty default set by EntryOracleStorageType passes this
        // check.
        possibleValues.add("");
        possibleValues.add(RegisteredProductOracle.INSTALLATION_CROSS_POINT.getCode());

        getParameters().validateCollection("install-storage-type", true, possibleValues, true);
    }
}
