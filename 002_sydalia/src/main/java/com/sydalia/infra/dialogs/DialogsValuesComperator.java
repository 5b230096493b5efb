package com.sydalia.infra.dialogs;

import java.util.Comparator;

import org.jdom.Element;

/**
 * Orders elements by their "value1" attribute.
 */
public class DialogsValuesComperator implements Comparator<Element>
{
    @Override
    public int compare(Element rule1, Element rule2)
    {
        try
        {
            String ruleName1 = rule1.getAttributeValue("value1");
            String ruleName2 = rule2.getAttributeValue("value1");
            // A missing "value1" on either side makes compareTo throw, and the catch below then
            // returns -2, so such elements always sort as "less" whichever side they are on.
            return ruleName1.compareTo(ruleName2);
        }
        catch (Exception ex)
        {
        }
        return -2;
    }

    @Override
    public boolean equals(Object o)
    {
        // Holds no state, so every instance equals every other and all share one hash code.
        return o instanceof DialogsValuesComperator;
    }
    
    @Override
    public int hashCode()
    {
        return 1;
    }

}
