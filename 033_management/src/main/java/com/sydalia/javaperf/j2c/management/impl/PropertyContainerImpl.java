/*
 * Stores named values in a TreeMap, so getPropertyKeys returns keys in ascending string order, and
 * a null key throws NullPointerException. The typed getters read a value through toString and fall
 * back to null, 0 or false when the key is missing or the text does not convert.
 */
package com.sydalia.javaperf.j2c.management.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PropertyContainerImpl
{
    protected Map properties = new TreeMap();
    
        public PropertyContainerImpl(){
        }
        
        public void setProperty(String asKey, Object asValue){
            properties.put(asKey,asValue);   
        }
        
        public Object getProperty(String asKey){
            return properties.get(asKey);   
        }
        
        public Iterator getPropertyKeys(){
            return properties.keySet().iterator();   
        }
        
        public String getPropertyAsString(String asKey){
            String s = null;
            Object o = properties.get(asKey);
            if(o != null)
                s = o.toString();
            return s;   
        }
        
        /**
         * A missing or unparseable value gives 0, so 0 cannot be told apart from a failure. For
         * example, "12" gives 12, but "1.5" or " 7" gives 0, because parseInt does not trim
         * spaces.
         */
        public int getPropertyAsInt(String asKey){
            int i = 0;
            Object o = properties.get(asKey);
            if(o != null)
                try
                {
                    i = Integer.parseInt(o.toString());
                }
                catch(NumberFormatException ex) { }
            return i;   
        }
        
        /**
         * Returns true only when the text equals "true", ignoring case; for example, "yes" or "1"
         * gives false.
         */
        public boolean getPropertyAsBool(String asKey){
            boolean b = false;
            Object o = properties.get(asKey);
            if(o != null)
                try
                {
                    b = Boolean.valueOf(o.toString()).booleanValue();
                }
                catch(Exception ex) { }
            return b;   
        }
}
