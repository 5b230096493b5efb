package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class BaselineTableIndex extends Index {
    /**
     * Baseline table index constructor
     *
     * @param inputIndex the given index element
     * @param inputMotherTable the mother table
     */
    public BaselineTableIndex(Element inputIndex, Table inputMotherTable) {
        super(inputIndex, inputMotherTable);
    }

    /**
     * Sets index name by a string.
     *
     * @param inputName A String specifying index name
     */
    protected void setName(String inputName) {
        if (inputName == null)
        {
            DdmlLogger.println("Error: Missing name attribute in <index-definition> tag.");
            valid = false;
            return;
        }

        // Unlike the other index kinds, no name pattern is checked here; any non-null name is
        // accepted and marks the name as valid.
        name = inputName;

        nameValidity = true;
    }

}
