/*
 * Wraps a Jackson object node as a tree element with named child objects and arrays, typed
 * properties and text output. The no-argument constructor starts a new root with its own
 * JacksonUtil. Every wrapper created from that root reuses the same JacksonUtil and points into
 * the same tree, so changes made through any wrapper show in the root's output. The getters read
 * values back as text and convert them on demand.
 */
package com.sydalia.infra.thin.core.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.jackson.JacksonUtil;
import com.sydalia.shared.util.thin.InterfaceThinDataArray;
import com.sydalia.shared.util.thin.InterfaceThinDataElement;

import java.io.OutputStream;

public class ThinDataElement implements InterfaceThinDataElement
 {
   private ObjectNode m_node;
   private JacksonUtil m_util;
   
   public ThinDataElement()
    {
      m_util = new JacksonUtil();
      m_node = m_util.createNode();
    }
   
   public ThinDataElement(ObjectNode node,JacksonUtil util)
    {
      m_node = node;
      m_util = util;
    }

   @Override
   public InterfaceThinDataElement addChild(String name) throws PssInternalException
    {
     // putObject replaces any existing field of the same name, so adding a child twice keeps only
     // the second, empty child.
     ObjectNode child = m_node.putObject(name);
     ThinDataElement element = new ThinDataElement(child,m_util);
     return element;
    }

   @Override
   public InterfaceThinDataArray addArray(String name) throws PssInternalException
    {
     ArrayNode array = m_node.putArray(name);
     ThinDataArray dataArray = new ThinDataArray(array,m_util);
     return dataArray;
    }
   
   public void setProperty(String name, String value) throws PssInternalException
    {
     // put overwrites an existing field of the same name, including one that holds a child object
     // or array.
     m_node.put(name,value);      
    }

   @Override
   public void setProperty(String name, long value) throws PssInternalException
    {
      m_node.put(name, value);
    }

   @Override
   public void setProperty(String name, double value) throws PssInternalException
    {
      m_node.put(name, value);
    }

   @Override
   public void setProperty(String name, boolean value) throws PssInternalException
    {
      m_node.put(name, value);
    }
   
   public void write(OutputStream output) throws PssInternalException
    {
     m_util.print(m_node,output);
    }
   
   public String getRawAsString() throws PssInternalException
    {
      return m_util.print(m_node);
    }
   
   public void print(OutputStream output) throws PssInternalException
    {    
      m_util.print(m_node,output);     
    }

   @Override
   public InterfaceThinDataArray getChildArray(String name, boolean mandatory) throws PssInternalException
    {
     JsonNode node = m_util.getChild(m_node,name,mandatory);
     // A child of the wrong kind fails here with ClassCastException.
     ArrayNode arrayNode = (ArrayNode) node;
     ThinDataArray array = new ThinDataArray(arrayNode,m_util);
     return array;
    }

   @Override
   public InterfaceThinDataElement getChildElement(String name, boolean mandatory) throws PssInternalException
    {
     JsonNode node = m_util.getChild(m_node,name,mandatory);
     ObjectNode objectNode = (ObjectNode) node;
     ThinDataElement element = new ThinDataElement(objectNode,m_util);
     return element;
    }

   @Override
   public Parameters getPropertiesAsParameters() throws PssInternalException
    {
      Parameters parameters = m_util.getAttributes(m_node);
      return parameters;
    }

   @Override
   public String getProperty(String name, boolean mandatory) throws PssInternalException
    {
      String value = m_util.getAttribute(m_node,name,mandatory);
      return value;
    }
   
   @Override
   public Integer getPropertyAsInt(String name, boolean mandatory) throws PssInternalException
    {
      // A null from getProperty is passed through as null; text such as "42" becomes 42, while
      // "4.2" or "" throws NumberFormatException.
      String value = getProperty(name,mandatory);
      if (value==null)
       {
         return null;
       }
      return new Integer(value);
    }

   @Override
   public Long getPropertyAsLong(String name, boolean mandatory) throws PssInternalException
    {
      // Uses the same conversion as getPropertyAsInt with the Long range, so "3000000000" succeeds
      // here but would fail as an Integer.
      String value = getProperty(name,mandatory);
      if (value==null)
       {
         return null;
       }
      return new Long(value);
    }

   @Override
   public Double getPropertyAsDouble(String name, boolean mandatory) throws PssInternalException
    {
      // Accepts decimal text such as "4.2" or "1e3" as well as whole numbers.
      String value = getProperty(name,mandatory);
      if (value==null)
       {
         return null;
       }
      return new Double(value);
    }

   @Override
   public String getSelfAsValue() throws PssInternalException
    {     
      // Returns the node's own text, which Jackson gives as an empty string for an object node.
      return m_node.asText();
    }
 }
