/*
 * Represents one row of string fields, written in the format that SeperatedFieldsInputStream
 * reads. Each row starts with a "ROW" field, and every field is followed by SEPARATOR. The
 * constructor copies the given array, but getData returns the stored array itself.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;

import net.sourceforge.retroweaver.runtime.java.util.Arrays_;

public class StsRow
{
    public static final String ROW = "ROW";
    protected static final String ROW_WITH_SEPERATOR = ROW + SeperatedFieldsInputStream.SEPARATOR;

    private String[] m_data;

    public StsRow (String...data)
        throws PssInternalException
    {
        m_data = (String[]) Arrays_.copyOf (data, data.length);
    }
    
    public void print (PrintStream out)
        throws PssInternalException
    {
        out.print (ROW_WITH_SEPERATOR);
        
        for (String data : m_data)
        {
            // Example: fields "a" and "b" print as "ROW$LF$\na$LF$\nb$LF$\n". String concatenation
            // prints a null field as "null".
            out.print (data + SeperatedFieldsInputStream.SEPARATOR);
        }
    }
    
    public String[] getData()
    {
        return m_data;
    }
}
