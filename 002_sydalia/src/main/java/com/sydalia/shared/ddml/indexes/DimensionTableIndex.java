/*
 * Dimension-table index that supplies its own name pattern and sets its tablespace size to large
 * after the base constructor returns.
 */
package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class DimensionTableIndex extends Index {
    protected static final String dimensionTableIndexNameRegExpS = "IW_([A-Z|0-9]{4})_([A-Z|0-9|_]{1,10})";


    public DimensionTableIndex(Element inputIndex, Table inputMotherTable)
    {
        super(inputIndex, inputMotherTable);
        m_tbsSize = "large";
    }

    protected void setName(String inputName)
    {
        // The pattern is set before delegating so that the base setName already sees it.
        indexNameRegExpS = dimensionTableIndexNameRegExpS;
        super.setName(inputName);
    }
}
