/*
 * Pairs a column name with a load-type code. LoadBuilder.sendColumns writes the code as a loadType
 * attribute and the upper-cased toString value as the column name. The one-argument constructor
 * defaults the type to STRING_VALUE.
 */
package com.sydalia.shared.loader;

public class LoadColumn
{

    
    public static final String STRING_VALUE     = "1";
    public static final String ID_VALUE         = "2";
    public static final String HASH_VALUE       = "3";
    
    private String m_loadType;
    private String m_value;

    public LoadColumn(String value)
    {
        m_value    = value;
        m_loadType = STRING_VALUE;    
    }

    public LoadColumn(String value, String loadType)
    {
        m_value    = value;
        m_loadType = loadType;
    }

    public String getLoadType()
    {
         return m_loadType;
    }
  
    public String getValue()
    {
         return m_value;
    }

    public String toString()
    {
        return (m_value); 
    }

}
