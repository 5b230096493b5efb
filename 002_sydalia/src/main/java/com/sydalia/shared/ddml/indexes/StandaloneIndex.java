package com.sydalia.shared.ddml.indexes;

import java.util.List;

import org.jdom.Element;

public class StandaloneIndex extends Index 
{
    /**
     * Standalone index constructor
     *
     * @param inputIndex the given index element
     * @param inputMotherTableName name of the mother table
     */
    public StandaloneIndex(Element inputIndex, String inputMotherTableName)
    {
        // Built from a table name rather than a Table object, because the index is defined on its
        // own.
        super(inputIndex, inputMotherTableName);
    }

    /**
     * Returns a list of valid attributes names for standalone index element.
     *
     * @return a <code>List</code> of valid attributes names
     * @see Index#getValidAttributesNames()
     */
    protected List<String> getValidAttributesNames()
    {
        List<String> addValidAttribute = super.getValidAttributesNames();
        // A standalone index also accepts table-name, which names the table it belongs to.
        addValidAttribute.add("table-name");
        return addValidAttribute;
    }

    /**
     * Returns the DBMS-specific tablespace name
     * @param dbms The DBMS name
     * @param version 
     * @param tbsSize
     * @return index tablespace
     */
    public String getDBMSSpecificTablespace(String dbms, String version, String tbsSize)
    {
        String output = super.getDBMSSpecificTablespace(dbms, version, tbsSize);

        // This fallback is used only when the base class produced no tablespace.
        if (output.equals(""))
        {
            if (dbms.equalsIgnoreCase("oracle")) {
                if(productCode.equals("IN")){
                    // This assignment changes only the local parameter, and getTablespace below
                    // reads m_tbsSize, so the value has no effect on the result.
                    tbsSize = "infra";
                }else if (m_tbsSize == null){
                	return "";
                }
                if (tbsAttribute == false)
                    return(" TABLESPACE " + getTablespace(m_tbsSize));
                else
                    return(" TABLESPACE " + m_tablespace);
            }
            else
                return("");
        }
        else
            return(output);
    }

}
