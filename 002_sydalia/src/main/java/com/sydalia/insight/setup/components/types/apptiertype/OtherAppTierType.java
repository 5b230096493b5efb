/*
 * Represents an app tier type as a code plus an ordered list of sub names given at construction.
 * Its resource text keys use the "APPTIER_TYPE_" prefix.
 */
package com.sydalia.insight.setup.components.types.apptiertype;

import com.sydalia.shared.util.collection.Code;

import java.util.LinkedList;

public class OtherAppTierType extends Code
{

    LinkedList<String> m_apptierType = new LinkedList<String>();

    public OtherAppTierType(String i_name, String... i_sub)
    {
        super(i_name);
        for (String l_sub : i_sub)
        {
            m_apptierType.add(l_sub);
        }
    }

    public LinkedList<String> getApptierType()
    {
        return m_apptierType;
    }

    public String getAppTierTypeDisplay()
    {
        // Uses the first sub name; if none were passed, the list is empty and get(0) throws
        // IndexOutOfBoundsException.
        return m_apptierType.get(0);
    }


    @Override
    protected String getResourceTextPrefix()
    {
        return "APPTIER_TYPE_";
    }
}
