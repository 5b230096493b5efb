/*
 * Base for tasks that process a list of rows for one instance id and timeslice; subclasses
 * implement doWork using the protected fields set by the constructor.
 */
package com.sydalia.shared.util.sts;

import com.sydalia.infra.sts.core.StsRow;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public abstract class StsRetrieverTask implements Runnable {

	protected LinkedList<StsRow> m_rows;
	protected String[] m_columns;

	protected int m_instanceId;
	protected long m_timeSlice;

	public abstract void doWork() throws PssInternalException;

	public StsRetrieverTask(LinkedList<StsRow> rows, String[] columns, int instanceId, long timeSlice)
	{
		m_rows = rows;
		m_instanceId = instanceId;
		m_timeSlice = timeSlice;
		m_columns = columns;
	}


    	public void run()
    	{
          // A PssInternalException is printed and swallowed, so the thread running this task never
          // sees it fail.
          try {
            doWork();
          } catch (PssInternalException e) {
            e.printStackTrace();
          }
        }


}
