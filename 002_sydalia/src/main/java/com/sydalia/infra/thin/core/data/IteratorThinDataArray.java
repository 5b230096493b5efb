/*
 * Adapts a Jackson node iterator so that each element of a JSON array is handed out wrapped in a
 * ThinData that shares the given JacksonUtil; removal is passed through to the underlying
 * iterator.
 */
package com.sydalia.infra.thin.core.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.sydalia.shared.util.jackson.JacksonUtil;
import com.sydalia.shared.util.thin.InterfaceThinData;

import java.util.Iterator;

public class IteratorThinDataArray implements Iterator
 {
   private Iterator<JsonNode> m_iterator;
   private JacksonUtil m_util;
   
   public IteratorThinDataArray(Iterator<JsonNode> iterator,JacksonUtil util)
    {
      m_iterator = iterator;   
      m_util = util;
    }

   @Override
   public boolean hasNext()
    {
      return m_iterator.hasNext();
    }



   @Override
   public InterfaceThinData next()
    {
      JsonNode node = m_iterator.next();
      ThinData data = new ThinData(node,m_util);
      return data;
    }



   @Override
   public void remove()
    {
      m_iterator.remove();
    }
 }
