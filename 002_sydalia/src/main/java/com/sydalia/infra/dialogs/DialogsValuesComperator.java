/*
 * Orders jdom Elements by their "value1" attribute using String.compareTo, so the order is
 * case-sensitive and lexicographic.
 */
package com.sydalia.infra.dialogs;

import java.util.Comparator;

import org.jdom.Element;

public class DialogsValuesComperator implements Comparator<Element>
{
    @Override
    public int compare(Element rule1, Element rule2)
    {
        try
        {
            String ruleName1 = rule1.getAttributeValue("value1");
            String ruleName2 = rule2.getAttributeValue("value1");
            // Elements missing "value1" sort before those that have it and equal to each other.
            if (ruleName1 == null || ruleName2 == null)
                return (ruleName1 == null ? 0 : 1) - (ruleName2 == null ? 0 : 1);
            return ruleName1.compareTo(ruleName2);
        }
        catch (Exception ex)
        {
        }
        return -2;
    }

    /**
     * Instances hold no state and are interchangeable, so equals accepts any instance and hashCode
     * returns the same constant for each, keeping the two consistent.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof DialogsValuesComperator;
    }
    
    @Override
    public int hashCode()
    {
        return 1;
    }

}
