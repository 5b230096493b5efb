/*
 * Registers the request types of the multi-step update flow on a ProgressHandler with service id
 * SERVICE_ID. The flow runs from choosing an update mode and updates, through server selection,
 * preparing, restarting and installing, plus loading updates from a local file or zip. Each
 * request class is resolved once and cached in a static field, and every registration pairs a
 * literal request type string with that class.
 */
package com.sydalia.infra.update;

import com.sydalia.infra.update.requests.apply.RequestGetUpdates;
import com.sydalia.infra.update.requests.apply.RequestInstallUpdate;
import com.sydalia.infra.update.requests.apply.RequestLoadLocalUpdate;
import com.sydalia.infra.update.requests.apply.RequestLoadLocalUpdatesZip;
import com.sydalia.infra.update.requests.apply.RequestPrepareUpdate;
import com.sydalia.infra.update.requests.apply.RequestRestartInstall;
import com.sydalia.infra.update.requests.apply.RequestRestartPrepare;
import com.sydalia.infra.update.requests.apply.RequestSelectServers;
import com.sydalia.infra.update.requests.apply.RequestSelectServersAll;
import com.sydalia.infra.update.requests.apply.RequestSelectUpdateMode;
import com.sydalia.infra.update.requests.apply.RequestSelectUpdates;
import com.sydalia.infra.update.requests.apply.RequestSelectUpdatesClearAll;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class HandlerUpdateProgress extends ProgressHandler
{
	public static final String SERVICE_ID = "in-update-progress";
	
	
	public HandlerUpdateProgress() throws PssInternalException
	{
	}

	
	protected void fillRequestsTable() throws PssInternalException
	{
		Class tmpClass;

		// Resolving through an empty array's component type yields the same Class as the class
		// literal, and the static cache lets later calls reuse it. So each block reads the cache,
		// fills it when null, then registers.
		tmpClass = requestSelectUpdateModeClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestSelectUpdateMode [0]).getClass()).getComponentType();
			requestSelectUpdateModeClass = tmpClass;
		}
		// Clients must send update-select-mode exactly; the key is a literal string and is not
		// derived from the class.
		addRequestType("update-select-mode", tmpClass);
		tmpClass = requestGetUpdatesClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestGetUpdates [0]).getClass()).getComponentType();
			requestGetUpdatesClass = tmpClass;
		}
		addRequestType("get-updates", tmpClass);
		tmpClass = requestSelectUpdatesClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestSelectUpdates [0]).getClass()).getComponentType();
			requestSelectUpdatesClass = tmpClass;
		}
		addRequestType("select-updates", tmpClass);
		// Clearing the whole selection is its own request type, separate from select-updates.
		tmpClass = requestSelectUpdatesClearAllClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestSelectUpdatesClearAll[0]).getClass()).getComponentType();
			requestSelectUpdatesClearAllClass = tmpClass;
		}
		addRequestType("select-updates-clear-all", tmpClass);
		tmpClass = requestSelectServersClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestSelectServers[0]).getClass()).getComponentType();
			requestSelectServersClass = tmpClass;
		}
		addRequestType("select-servers", tmpClass);
		// Selecting all servers is registered separately from select-servers, under
		// select-servers-all.
		tmpClass = requestSelectServersAllClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestSelectServersAll[0]).getClass()).getComponentType();
			requestSelectServersAllClass = tmpClass;
		}
		addRequestType("select-servers-all", tmpClass);
		tmpClass = requestPrepareUpdateClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestPrepareUpdate[0]).getClass()).getComponentType();
			requestPrepareUpdateClass = tmpClass;
		}
		addRequestType("prepare-update", tmpClass);
		tmpClass = requestRestartPrepareClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestRestartPrepare[0]).getClass()).getComponentType();
			requestRestartPrepareClass = tmpClass;
		}
		// The word order is reversed here: RequestRestartPrepare answers prepare-restart, while
		// restart-install maps to RequestRestartInstall.
		addRequestType("prepare-restart", tmpClass);
		tmpClass = requestRestartInstallClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestRestartInstall[0]).getClass()).getComponentType();
			requestRestartInstallClass = tmpClass;
		}
		addRequestType("restart-install", tmpClass);
		tmpClass = requestInstallUpdateClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestInstallUpdate[0]).getClass()).getComponentType();
			requestInstallUpdateClass = tmpClass;
		}
		// install-update and restart-install map to different classes. Each key is a literal, so a
		// misspelled key is not caught at compile time.
		addRequestType("install-update", tmpClass);
		tmpClass = requestLoadLocalUpdateClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestLoadLocalUpdate[0]).getClass()).getComponentType();
			requestLoadLocalUpdateClass = tmpClass;
		}
		addRequestType("load-local-update", tmpClass);
        // The zip variant of local loading uses the same resolve, cache and register steps as the
        // others.
        tmpClass = requestLoadLocalUpdatesZipClass;
        if (tmpClass == null)
        {
            tmpClass = ((new RequestLoadLocalUpdatesZip[0]).getClass()).getComponentType();
            requestLoadLocalUpdatesZipClass = tmpClass;
        }
        addRequestType("load-local-updates-zip", tmpClass);
}

	
	/**
	 * One Class cache for each of the twelve request types. Each is null until fillRequestsTable
	 * first reaches its block, and is reused after that.
	 */
	private static Class requestRestartInstallClass;
	private static Class requestSelectServersAllClass;
	private static Class requestSelectServersClass;
	private static Class requestInstallUpdateClass;
	private static Class requestPrepareUpdateClass;
	private static Class requestRestartPrepareClass;
	private static Class requestLoadLocalUpdatesZipClass;
    private static Class requestSelectUpdatesClearAllClass;
	private static Class requestLoadLocalUpdateClass;
	private static Class requestSelectUpdatesClass;
	private static Class requestSelectUpdateModeClass;
	private static Class	requestGetUpdatesClass;

}
