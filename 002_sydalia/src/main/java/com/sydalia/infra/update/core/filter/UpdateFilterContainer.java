package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * \brief base class for container of update filters
 */
abstract public class UpdateFilterContainer extends UpdateFilter
{
  /**
   * Child filters in document order; init and add both append here.
   */
  protected List<UpdateFilter> m_filters = new LinkedList<UpdateFilter>();
  
  public void init(UpdateId updateId, Element filter) throws PssInternalException
  {
    super.init(updateId, filter);

    // read children of the filter and add them to the container
    for (Object child : filter.getChildren())
    {
      Element childXml = (Element)child;
      // Each child goes through the factory, so nested containers are built recursively.
      UpdateFilter childLevel = FactoryUpdateFilter.produceFromFilter(getUpdateId(),childXml);
      m_filters.add(childLevel);
    }
  }
  
  /**
   * add a filter to the list of filters
   * @param filter - filter to add
   */
  public void add(UpdateFilter filter)
  {
    m_filters.add(filter);
  }

  
  public Element toXml(String type) throws PssInternalException
  {
    Element result = new Element(type);
    for (UpdateFilter filter : m_filters)
      result.addContent(filter.toXml());
    return result;
  }
  
  /**
   * get the list of filters (filters within the container)
   * @return filters
   */
  public List<UpdateFilter> getFilters()
  {
    // Returns the live list, so changes to it change this container.
    return m_filters;
  }
  
  abstract protected String getType();
  
  public String toString()
  {
    // A single child prints as itself, without the type header.
    if (m_filters.size() == 1)
      return m_filters.get(0).toString();
    try
    {
      StringBuffer result = new StringBuffer(getType() + "\n");
      for (UpdateFilter filter : m_filters)
      {
        // Each child's lines are indented two spaces under the type name.
        result.append((new EnhancedString(filter.toString())).appendLinesPrefix("  "));
      }
      return result.toString();
    }
    catch (Exception e)
    {
      return super.toString();
    }
          
    
  }
  
  

}
