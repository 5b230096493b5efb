/*
 * Registers seven update request types on a plain Handler with service id SERVICE_ID. They cover
 * starting and completing a restart, viewing update details, and reporting install progress and
 * server versions, plus two internal ones for running an SQL script and preparing from the command
 * line. Each class is resolved once through an empty array's component type, cached in a static
 * field, and registered under a literal type string.
 */
package com.sydalia.infra.update;

import com.sydalia.infra.update.requests.apply.RequestGetInstallProgress;
import com.sydalia.infra.update.requests.apply.RequestRestartComplete;
import com.sydalia.infra.update.requests.apply.RequestRestartStart;
import com.sydalia.infra.update.requests.internal.RequestPrepareFromCli;
import com.sydalia.infra.update.requests.internal.RequestRunSqlScript;
import com.sydalia.infra.update.requests.view.RequestGetServersVersions;
import com.sydalia.infra.update.requests.view.RequestViewUpdateDetails;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerUpdateSimple extends Handler
{
	public static final String SERVICE_ID = "in-update-simple";
	
	
	public HandlerUpdateSimple() throws PssInternalException
	{
	}

	
	protected void fillRequestsTable() throws PssInternalException
	{
		Class tmpClass;

		// A null cache means the class has not been resolved yet. After the first call the cached
		// Class is reused, so only the addRequestType call repeats.
		tmpClass = requestRestartStartClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestRestartStart[0]).getClass()).getComponentType();
			requestRestartStartClass = tmpClass;
		}
		addRequestType("restart-start", tmpClass);
		tmpClass = requestRestartCompleteClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestRestartComplete[0]).getClass()).getComponentType();
			requestRestartCompleteClass = tmpClass;
		}
		addRequestType("restart-complete", tmpClass);
		tmpClass = requestViewUpdateDetailsClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestViewUpdateDetails[0]).getClass()).getComponentType();
			requestViewUpdateDetailsClass = tmpClass;
		}
		addRequestType("view-update-details", tmpClass);
		tmpClass = requestGetInstallProgressClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestGetInstallProgress[0]).getClass()).getComponentType();
			requestGetInstallProgressClass = tmpClass;
		}
		addRequestType("get-install-progress", tmpClass);
		tmpClass = requestGetServersVersionsClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestGetServersVersions[0]).getClass()).getComponentType();
			requestGetServersVersionsClass = tmpClass;
		}
		addRequestType("get-servers-versions", tmpClass);
		// The two requests from the internal package, run-sql-script and prepare-from-cli, go into
		// the same table as the view and apply requests above; nothing here separates them.
		tmpClass = requestRunSqlScriptClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestRunSqlScript[0]).getClass()).getComponentType();
			requestRunSqlScriptClass = tmpClass;
		}
		addRequestType("run-sql-script", tmpClass);
		tmpClass = requestPrepareFromCliClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestPrepareFromCli[0]).getClass()).getComponentType();
			requestPrepareFromCliClass = tmpClass;
		}
		addRequestType("prepare-from-cli", tmpClass);
	}

	
	/**
	 * One cache per registered type. The field order differs from the registration order, which
	 * has no effect.
	 */
	private static Class requestGetInstallProgressClass;
	private static Class requestGetServersVersionsClass;
	private static Class requestViewUpdateDetailsClass;
	private static Class requestRunSqlScriptClass;
	private static Class requestRestartStartClass;
	private static Class requestPrepareFromCliClass;
	private static Class requestRestartCompleteClass;

}
