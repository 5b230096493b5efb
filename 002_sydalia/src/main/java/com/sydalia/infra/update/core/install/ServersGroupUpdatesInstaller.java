/*
 * Runs update installers for a tree of server groups on one task pool. scanServers creates the
 * pool, queues the root group as a task and waits. Each group's doWork first runs all its servers'
 * installers in parallel and waits for them, and only if none failed runs its sub-groups in
 * parallel and waits for those. Action items from servers and sub-groups are merged upward into
 * each group's m_items, and scanServers returns the root's items. When a server fails, every group
 * below it is marked cannot-run instead of being started.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.infra.update.core.server.ServerWithUpdates;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListItem;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.util.LinkedList;
import java.util.List;

public class ServersGroupUpdatesInstaller extends RunnableListItem {
	private String m_alias;
	private List<ServerUpdatesInstaller> m_servers;
	private List<ServersGroupUpdatesInstaller> m_subGroups;

	private UpdatesApplyParameters m_parameters;
	private TaskPoolInterface m_pool;
	/**
	 * Volatile because doWork assigns it on a pool thread while scanServers and the parent group
	 * read it from other threads.
	 */
	private volatile ActionItems m_items;

	public ServersGroupUpdatesInstaller(String alias) {
		m_alias = alias;
		m_servers = new LinkedList<ServerUpdatesInstaller>();
		m_subGroups = new LinkedList<ServersGroupUpdatesInstaller>();
	}

	public void addServer(ServerWithUpdates server, UpdatesApplyParameters parameters) throws PssInternalException {
		ServerUpdatesInstaller installer = new ServerUpdatesInstaller(server.getServer(), server.getUpdates(),
				parameters);

		m_servers.add(installer);
	}

	public void addSubGroup(ServersGroupUpdatesInstaller subGroup) {
		m_subGroups.add(subGroup);
	}

	/**
	 * The pool size comes from the registry settings. After the wait, progress may raise an error
	 * for failed servers, and runnableVerifyOk checks the root task's own outcome. If m_items is
	 * still null at that point, doWork never started, which is reported as an internal error.
	 */
	public ActionItems scanServers(UpdatesApplyParameters parameters) throws PssInternalException {
		m_parameters = parameters;
		TaskPoolSettings settings = new TaskPoolSettings("updates", 0,
				UpdateRegistrySettings.getInstance().getInstallersPoolSize(), 0);
		TaskPoolInterface pool = new TaskPool(settings);
		pool.start();

		initialize(m_parameters, pool);

		m_pool.addTask(this);

		m_pool.waitUntilAllComplete(true);
		parameters.getProgress().checkErrorForFailed(parameters.getMode(), parameters.getGuiApi());

		runnableVerifyOk();

		if (m_items == null) {
			InfraException e = new InfraException(null,
					"internal updates mechnism error - action items are not initialized");
			e.addLogAdditionalParameter(m_servers);
			e.addLogAdditionalParameter(m_subGroups);
			throw e;
		}

		return m_items;
	}

	protected void doWork() throws PssInternalException {
		m_items = new ActionItems();
		runServers();
		runGroups();
	}

	/**
	 * All sub-groups are queued before any is awaited, so they run in parallel. Each one is still
	 * awaited after a failure, its items are merged, and the last error found is the one wrapped.
	 */
	private void runGroups() throws PssInternalException {
		for (ServersGroupUpdatesInstaller subGroup : m_subGroups) {
			subGroup.initialize(m_parameters, m_pool);
			m_pool.addTask(subGroup);
		}

		Throwable error = null;
		for (ServersGroupUpdatesInstaller subGroup : m_subGroups) {
			subGroup.runnableWaitUntilDone(false);
			if (subGroup.runnableGetError() != null) {
				error = subGroup.runnableGetError();
			}

			m_items.add(subGroup.m_items);
		}

		if (error != null) {
			throw new InfraException(error, "some of the servers installations failed");
		}
	}

	/**
	 * A non-null runnable error is an unexpected failure that escaped the installer, and it aborts
	 * at once. A failure reported through isErrorReported instead lets the loop keep collecting
	 * items and marks the sub-groups cannot-run the first time only; the final throw then stops
	 * doWork before runGroups.
	 */
	private void runServers() throws PssInternalException {
		for (ServerUpdatesInstaller server : m_servers) {
			server.initialize(m_parameters);
			m_pool.addTask(server);
		}

		boolean hadError = false;
		for (ServerUpdatesInstaller server : m_servers) {
			server.runnableWaitUntilDone(false);
			Throwable error = server.runnableGetError();
			if (error != null) {
				throw new InfraException(error, "internal error in updates mechanism");
			}

			if (server.isErrorReported() && !hadError) {
				hadError = true;
				updateGroupsStatusToCannotRun();
			}

			m_items.add(server.getActionItems());
		}

		if (hadError) {
			throw new InfraException(null, "some of the servers installations failed");
		}
	}

	/**
	 * Sub-groups have not run yet, so each is initialized here to receive the parameters before it
	 * is marked; the walk recurses through every level below.
	 */
	private void updateGroupsStatusToCannotRun() throws PssInternalException {
		for (ServersGroupUpdatesInstaller group : m_subGroups) {
			group.initialize(m_parameters, m_pool);
			group.updateGroupsAndServersStatusToCannotRun();
		}
	}

	private void updateGroupsAndServersStatusToCannotRun() throws PssInternalException {
		for (ServerUpdatesInstaller server : m_servers) {
			// initialize registers the server with progress before its cannot-run message is
			// posted.
			server.initialize(m_parameters);
			server.updateServerStatusToCannotRun();
		}

		updateGroupsStatusToCannotRun();
	}

	private void initialize(UpdatesApplyParameters parameters, TaskPoolInterface pool) throws PssInternalException {
		m_parameters = parameters;
		m_pool = pool;
		runnableReset();
	}

	public String toString() {
		return toString("");
	}

	/**
	 * Each nesting level adds three spaces: a sub-group of the root prints its lines with a
	 * three-space prefix, and its own sub-groups use six.
	 */
	public String toString(String tab) {
		StringBuffer result = new StringBuffer();

		result.append(tab + m_alias + " start\n");

		if (m_servers.size() == 0) {
			result.append(tab + "no servers\n");
		} else {
			result.append(tab + "servers:\n");
			for (ServerUpdatesInstaller server : m_servers) {
				result.append(tab + server.toString() + "\n");
			}
		}

		if (m_subGroups.size() == 0) {
			result.append(tab + "no sub groups\n");
		} else {
			result.append(tab + "sub-groups:\n");
			for (ServersGroupUpdatesInstaller subGroup : m_subGroups) {
				result.append(subGroup.toString(tab + "   "));
			}
		}

		result.append(tab + m_alias + " end\n");

		return result.toString();
	}
}
