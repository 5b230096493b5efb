package com.sydalia.infra.downtime;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * Downtime queries gathered to run together by invoke.
 */
public class DtDbActions
{
  private LinkedList<String> m_queryNames = new LinkedList<String>();
  /**
   * Kept in step with m_queryNames: one parameters entry per query, at the same position.
   */
  private LinkedList<Parameters> m_parameters = new LinkedList<Parameters>();

  public void add(String queryName, Parameters parms)
  {
    m_queryNames.add(queryName);
    m_parameters.add(parms);
  }

  /**
   * Runs the gathered queries in the order they were added.
   */
  public void invoke() throws PssInternalException
  {
    // Each query is removed before it runs, so after a failure only the later ones stay queued.
    while (!m_queryNames.isEmpty())
      DTUtils.runQuery(m_queryNames.removeFirst(), m_parameters.removeFirst());
  }
}
