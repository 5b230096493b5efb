/*
 * Records one period of a rule's calendar in the DB as an AddCalendarPeriod query. It takes the
 * rule id, the instance id and the start and end times.
 */
package com.sydalia.infra.downtime;

import com.sydalia.infra.downtime.rule.DTRule;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * One downtime period of a rule's calendar.
 */
public class DTPeriod
{
  private DTRule m_rule;
  private DTTime m_startTime;
  private DTTime m_endTime;

  public DTPeriod(DTRule rule, DTTime startTime, DTTime endTime)
  {
    m_rule = rule;
    // The period holds the results of duplicate() rather than the caller's time objects.
    m_startTime = startTime.duplicate();
    m_endTime = endTime.duplicate();
  }

  /**
   * Builds its own batch and runs it at once.
   */
  public void addToDB() throws PssInternalException
  {
    DtDbActions db = new DtDbActions();
    addToDB(db);
    db.invoke();
  }

  /**
   * Only queues the query. It runs when the caller invokes the batch, in order with the other
   * queued periods.
   */
  public void addToDB(DtDbActions db) throws PssInternalException
  {
    Parameters parms = new Parameters();
    parms.setParameter(DTUtils.toDBName("rule-id"), m_rule.getRuleId());
    parms.setParameter(DTUtils.toDBName("instance-id"), m_rule.getInstanceId());
    parms.setParameter(DTUtils.toDBName("start-time"), m_startTime.toDBTime(false));
    parms.setParameter(DTUtils.toDBName("end-time"), m_endTime.toDBTime(false));
    db.add("AddCalendarPeriod", parms);
  }
}
