/*
 * Loads the downtime periods between the two given times with a named query. The query is either
 * unfiltered or filtered by instance or technology. Each result row is kept as a period child of
 * one calendar element.
 */
package com.sydalia.infra.downtime;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * The downtime periods of the calendar between two times.
 */
public class DTCalendar
{
  private DTTime m_fromTime;
  private DTTime m_toTime;
  /**
   * The same element is reused by every load and returned by toXML. Callers therefore see later
   * loads change the element they already hold.
   */
  private Element m_periods = new Element("calendar");

  public DTCalendar(DTTime fromTime, DTTime toTime)
  {
    m_fromTime = fromTime;
    m_toTime = toTime;
  }

  public void loadAll() throws PssInternalException
  {
    load("GetCalendar", getTimeParameters());
  }

  public void loadByInstance(String instanceId) throws PssInternalException
  {
    Parameters parms = getTimeParameters();
    // The instance filter is added on top of the two time bounds, so the query gets three
    // parameters.
    parms.setParameter(DTUtils.toDBName("instance-id"), instanceId);
    load("GetCalendarByInstance", parms);
  }

  public void loadByTechnology(String technologyCode) throws PssInternalException
  {
    Parameters parms = getTimeParameters();
    parms.setParameter(DTUtils.toDBName("technology-code"), technologyCode);
    load("GetCalendarByTechnology", parms);
  }

  /**
   * Both bounds go through toDBTime(false), the same format DTPeriod stores its times in.
   */
  private Parameters getTimeParameters() throws PssInternalException
  {
    Parameters parms = new Parameters();
    parms.setParameter(DTUtils.toDBName("start-time"), m_fromTime.toDBTime(false));
    parms.setParameter(DTUtils.toDBName("end-time"), m_toTime.toDBTime(false));
    return parms;
  }

  private void load(String queryName, Parameters parms) throws PssInternalException
  {
    // Clearing first makes each load replace the previous periods instead of adding to them.
    m_periods.removeContent();
    Element rowset = DTUtils.runQuery(queryName, parms).getChild("rowset");
    // Each row's columns are converted by DTUtils and the row is renamed period.
    for (Object row : rowset.getChildren("row"))
      m_periods.addContent(DTUtils.convertDBData((Element) row).setName("period"));
  }

  public Element toXML()
  {
    return m_periods;
  }
}
