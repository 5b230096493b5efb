/*
 * Reads a table name from the request and borrows a "pw" pool connection. MaintainDB, under a new
 * job group, computes statistics for the table's DDML definition as the pool's user, and the
 * group's end time is recorded.
 */
package com.sydalia.pw.maintain;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;
import java.sql.Connection;

import org.jdom.Element;

/**
 * Handles a "pw-compute-statistics-for-table" request: computes the statistics of the warehouse
 * table named by the "table-name" attribute of the request's "table" element.
 */
public class CommunicationCalculateStatistics implements InterfaceRequestXml
{
	public final static String TABLE_TAG = "table";
	public final static String TABLE_NAME_ATTRIBUTE = "table-name";

	public void doWork(Element request, Element response) throws Throwable
	{
		Element tableElement = request.getChild(TABLE_TAG);
		if (tableElement == null)
		{
			throw new Exception("missing '" + TABLE_TAG + "' element");
		}
		// A missing attribute yields null, which is passed to getTable unchecked.
		String tableName = tableElement.getAttributeValue(TABLE_NAME_ATTRIBUTE);
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection("pw");
		try
		{
			JobGroup jobGroup = JobGroup.produce(-1);
			MaintainDB.produce(con, jobGroup).computeStatisticsForTable(
					DdmlFilesReader.getInstance("pw").getTable(tableName, true), cm.getPoolUserName("pw"));
			// Reached only when the computation succeeds; an exception skips it.
			jobGroup.updateEndTime();
		}
		finally
		{
			// Runs on success and failure alike, so the borrowed connection always goes back to
			// the pool.
			cm.freeConnection(con);
		}
	}

	/**
	 * No stream is returned, and doWork adds nothing to the response element.
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
