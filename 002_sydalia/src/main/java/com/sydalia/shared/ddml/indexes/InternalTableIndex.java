/*
 * Internal-table index that supplies an IS_-prefixed name pattern and sets its tablespace size to
 * medium after the base constructor returns.
 */
package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class InternalTableIndex extends Index {
    protected static final String internalTableIndexNameRegExpS = "IS_([A-Z|0-9]{4})_([A-Z|0-9|_]{1,10})";

    public InternalTableIndex(Element inputIndex, Table inputMotherTable)
    {
        super(inputIndex, inputMotherTable);
        m_tbsSize = "medium";
    }

    protected void setName(String inputName)
    {
        // The pattern is set first so that the base setName runs with it.
        indexNameRegExpS = internalTableIndexNameRegExpS;
        super.setName(inputName);
    }

}
