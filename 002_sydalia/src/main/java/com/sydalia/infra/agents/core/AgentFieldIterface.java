/*
 * Adapts agent list elements to the field lookup interface of enhanced lists. Each value comes
 * from AgentWithStatus.getFieldValue, and the constructor's alert flag is passed on every lookup.
 */
package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.shared.util.collection.EnhancedListFieldInterface;
import com.sydalia.shared.util.exception.PssInternalException;

public class AgentFieldIterface implements EnhancedListFieldInterface
   {
   private boolean m_specialHandleAlerts = false;

   public AgentFieldIterface(boolean specialHandleAlerts)
      {
      m_specialHandleAlerts = specialHandleAlerts;
      }


   public String getFieldValue(Object listElement, String fieldName) throws PssInternalException
      {
      // Elements must be AgentWithStatus, and any other type throws ClassCastException.
      AgentWithStatus agent = (AgentWithStatus)listElement;
      return agent.getFieldValue(fieldName, m_specialHandleAlerts);
      }
   }
