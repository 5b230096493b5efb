/*
 * Wraps a Jackson array node for building and reading JSON arrays. Children it creates are
 * appended in place and returned already wrapped, so writes through them land in this array.
 */
package com.sydalia.infra.thin.core.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.jackson.JacksonUtil;
import com.sydalia.shared.util.thin.InterfaceThinData;
import com.sydalia.shared.util.thin.InterfaceThinDataArray;
import com.sydalia.shared.util.thin.InterfaceThinDataElement;

import java.util.Iterator;

public class ThinDataArray implements InterfaceThinDataArray
 {
   private ArrayNode m_array;
   private JacksonUtil m_util;
   
   public ThinDataArray(ArrayNode array,JacksonUtil util)
    {
     m_array = array;
     m_util = util;
    }

   @Override
   public InterfaceThinDataElement addChild() throws PssInternalException
    {
      // Appends a new empty object at the end of the array.
      ObjectNode node = m_array.addObject();
      ThinDataElement element = new ThinDataElement(node,m_util);
      return element;
    }

   @Override
   public InterfaceThinDataArray addArray() throws PssInternalException
    {
     ArrayNode node = m_array.addArray();
     ThinDataArray element = new ThinDataArray(node,m_util);
     return element;
    }

   @Override
   public void addValue(String value) throws PssInternalException
    {
     m_array.add(value);      
    }
   
   @Override
   public Iterator<InterfaceThinData> iterator()
    {
     Iterator<JsonNode> iterator = m_array.iterator();
     IteratorThinDataArray iteratorThin = new IteratorThinDataArray(iterator,m_util);
     return iteratorThin;
    }

   @Override
   public String[] getAsStringArray()
    {
      // Each element becomes its asText form, so ["a", 1, true] yields "a", "1", "true"; a nested
      // object or array gives an empty string, as Jackson's asText does for containers.
      String[] values = new String[m_array.size()];
      int index=0;
      for (Iterator iterator = m_array.iterator();iterator.hasNext();)
       {
         JsonNode node = (JsonNode) iterator.next();
         values[index] = node.asText();
         index++;
       }      
      return values;
    }
 }
