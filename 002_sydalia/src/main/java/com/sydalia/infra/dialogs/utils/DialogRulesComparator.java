package com.sydalia.infra.dialogs.utils;

import java.util.Comparator;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 This class compares two elements of type org.jdom.Element by their "id" attribute.
 */
public class DialogRulesComparator implements Comparator<Element>{
    
    public static final String ID = "id";
    
    public int compare(Element a1,Element a2){
        
        try {
            Attribute att1 = a1.getAttribute(ID);
            Attribute att2 = a2.getAttribute(ID);
            int keyVal1 = att1.getIntValue();
            int keyVal2 = att2.getIntValue();
            // The sign of the difference gives the order, e.g. ids 7 and 3 give 1; ids near the
            // int limits can overflow the subtraction and flip the sign.
            return (keyVal1 - keyVal2 > 0) ? 1 : (keyVal1 - keyVal2 == 0) ? 0 : -1;
        } catch (Exception e){
            // A missing or non-integer id attribute sorts as smaller than a valid id; two such
            // elements compare as equal.
            boolean valid1 = hasIntId(a1);
            boolean valid2 = hasIntId(a2);
            return (valid1 == valid2) ? 0 : (valid1 ? 1 : -1);
        }
    }
    
    private static boolean hasIntId(Element e) {
        try {
            e.getAttribute(ID).getIntValue();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    
    public boolean equals(Object obj) {
        // All instances compare equal, since the comparator holds no state; hashCode returns a
        // constant to match.
        return (obj instanceof DialogRulesComparator);
    }
    
    public int hashCode() {
        return 1;
    }
}
