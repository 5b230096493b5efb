package com.sydalia.shared.util.sync.Config;

import java.util.Iterator;

import org.jdom.Element;

/**
 * A list of column pairs of a table synchronization, such as its key or its columns: each pair
 * element names a source column and the destination column it is copied to.
 */
public class ColumnPair {
   public static final String SOURCE = "src";
   public static final String DESTINATION = "dst";

   private Element m_element;

   public ColumnPair(Element element) {
      m_element = element;
   }

   /**
    * @return the source column names, in the order of the pairs
    */
   public Iterator<?> getSourceIter() {
      // Each call starts a fresh iterator over the current children.
      return new PairsIterator(m_element.getChildren().iterator(), SOURCE);
   }

   /**
    * @return the destination column names, in the order of the pairs
    */
   public Iterator<?> getDstIter() {
      // Walks the same children as getSourceIter, so the nth destination pairs with the nth
      // source.
      return new PairsIterator(m_element.getChildren().iterator(), DESTINATION);
   }
}
