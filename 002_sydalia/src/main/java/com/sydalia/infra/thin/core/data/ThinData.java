/*
 * Wraps a JSON node of not yet known kind and lets the caller read it either as an object or as an
 * array; both views share the same node and JacksonUtil.
 */
package com.sydalia.infra.thin.core.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sydalia.shared.util.jackson.JacksonUtil;
import com.sydalia.shared.util.thin.InterfaceThinData;
import com.sydalia.shared.util.thin.InterfaceThinDataArray;
import com.sydalia.shared.util.thin.InterfaceThinDataElement;

public class ThinData implements InterfaceThinData
 {
   private JsonNode m_node;
   private JacksonUtil m_util;
   
   public ThinData(JsonNode node,JacksonUtil util)
    {
      m_node = node;
      m_util = util;
    }

   public InterfaceThinDataElement getAsElement()
    {
      // Throws ClassCastException if the node is not a JSON object, such as an array row of a
      // table.
      ObjectNode node = (ObjectNode)m_node;
      ThinDataElement element = new ThinDataElement(node,m_util);
      return element;      
    }

   public InterfaceThinDataArray getAsArray()
    {
      ArrayNode node = (ArrayNode) m_node;
      ThinDataArray element = new ThinDataArray(node,m_util);
      return element;      
    }
 }
