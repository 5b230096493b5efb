/*
 * Handles vm-report-add like a full vm report, but the removal step is a no-op, so servers absent
 * from the report are kept and only new servers can be queued or set the changed flag.
 */
package com.sydalia.infra.virtualization.requests;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.virtualization.core.InformDelayedServers;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;

import java.util.List;

/**
* This request is used when vc discovers it has several new vm's
*/
public class RequestVmReportAdd extends RequestVmReport
{
	public static final String REQUEST_TYPE_ADD = "vm-report-add";

	@Override
	protected void addTasksRemoveVms(DbServers installedServers,
			List<String> newServersList, InformDelayedServers vmInformServers,
			RunnableListRunAndCheck pool, DbInstance vcInstance) throws PssInternalException 
	{
		//do nothing
	}
	
	@Override
	protected String getRequestType()
	{
		return REQUEST_TYPE_ADD;
	}
}
