package com.sydalia.shared.util.sync.Config;

import java.util.Iterator;

import org.jdom.Element;

/**
 * This class serves a purpose of iterating only specific field from the config file (in
 * pairs section)
 *
 */
public class PairsIterator implements Iterator {

   private Iterator<?> iter;
   private String attribute;
   
   public PairsIterator(Iterator<?> _iter, String _attribute){
      iter = _iter;
      attribute = _attribute;
   }
   public boolean hasNext(){
      return iter.hasNext();
   }
   /**
    * Each child element yields only the value of the chosen attribute, or null when that child
    * lacks it; a non-Element child throws ClassCastException.
    */
   public Object next(){
      Element pair = (Element)iter.next();
      return pair.getAttributeValue(attribute);
   }
   public void remove(){
      iter.remove();
   }


   
}
