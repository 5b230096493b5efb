package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * \brief this class manufacture update filters from xml elements.
 */
public class FactoryUpdateFilter
{
  /**
   * Filter types keyed by xml element name. It stays null until init() fills it on first use.
   */
  private static ClassesTable<UpdateFilter> m_table = null;
  
  /**
   * produce an update filter from a manifest xml
   * @param i_manifest - xml to produce the filter from
   * @return filter
   * @throws PssInternalException
   */
  public static UpdateFilter produceFromManifest(UpdateId updateId, Element i_manifest) throws PssInternalException
  {
    Element filter = XmlUtility.getChildMandatory(i_manifest,UpdateFilterRoot.TYPE_ROOT);
    // The same fixed name both finds the root element and selects its class, so a manifest always
    // yields an UpdateFilterRoot.
    return produceFromFilter(updateId,UpdateFilterRoot.TYPE_ROOT,filter);
  }

  /**
   * produce an update filter from a filter xml
   * @param filter - xml to produce the filter from
   * @return filter
   * @throws PssInternalException
   */
  public static UpdateFilter produceFromFilter(UpdateId updateId, Element filter) throws PssInternalException
  {
    String type = filter.getName();
    // The element name is the type key; for example an "os" element produces an UpdateFilterOs.
    return produceFromFilter(updateId,type,filter);
  }
  private static UpdateFilter produceFromFilter(UpdateId updateId,String type,Element filter) throws PssInternalException
  {
    init();
    UpdateFilter result = m_table.getClassInstance(type,true,false);
    // init reads the element's content; containers call back into this factory for each child
    // element.
    result.init(updateId,filter);
    return result;
  }
  
  // one time initialization
  private static void init() throws PssInternalException
  {
    if (m_table != null)
      return;
    // The table is filled in a local and assigned to m_table only after every type is added, so if
    // registration throws, the next call retries it.
    ClassesTable<UpdateFilter> table = new ClassesTable<UpdateFilter>();
   table.addClassHandler(UpdateFilterAgent.TYPE_AGENT,UpdateFilterAgent.class);
   
   table.addClassHandler(UpdateFilterOs.TYPE_OS,UpdateFilterOs.class);
   
   table.addClassHandler(UpdateFilterQueryFree.TYPE_QUERY_FREE,UpdateFilterQueryFree.class);
   
   table.addClassHandler(UpdateFilterQueryPredefined.TYPE_QUERY_PREDEFINED,UpdateFilterQueryPredefined.class);
   
   // Registered by a literal, so the xml element must be named exactly "union".
   table.addClassHandler("union",UpdateFilterUnion.class);
   
   table.addClassHandler(UpdateFilterIntersect.TYPE_INTERSECT,UpdateFilterIntersect.class);
   
   table.addClassHandler(UpdateFilterRoot.TYPE_ROOT,UpdateFilterRoot.class);
  
   table.addClassHandler(UpdateFilterNodeServersByAnotherAgent.TYPE_SERVERS_BY_ANOTHER_AGENT,UpdateFilterNodeServersByAnotherAgent.class);

   m_table = table;
  }
}
