/*
 * Loads update records into a list through named queries: by update id, by proxy, id and
 * completion, or by server. It can also merge several ids into one result. Update ids are bound as
 * their string form. Results promised newest first are sorted in memory by update time after
 * loading, so they do not rely on the query's order.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * The updates applied to servers, loaded from the queries in in_db_updates.xml.
 */
public class DbUpdates extends LinkedList<DbUpdate> {
	private static final String QUERIES_FILE = "in_db_updates.xml";

	private static DbUpdates load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbUpdates list = new DbUpdates();
		while (query.skipToNextRow()) {
			list.add(new DbUpdate(query.getCurrentRowValues(), ""));
		}
		return list;
	}

	public static DbUpdates loadAll() throws PssInternalException {
		return load("GetAllUpdates", new QuickBind());
	}

	public static DbUpdates loadByUpdateId(UpdateId updateId) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(updateId.toString());
		return load("GetUpdatesByUpdateId", bind);
	}

	/**
	 * @return the updates of that id on the proxy's servers that are, or are not, completed,
	 * oldest first
	 */
	public static DbUpdates loadByProxyUpdateIdAndCompletedOrderByTime(DbProxy dbProxy, UpdateId updateId, boolean completed) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbProxy);
		bind.add(updateId.toString());
		bind.add(completed);
		return load("GetUpdatesByProxyUpdateIdAndCompletedOrderByTime", bind);
	}

	public static DbUpdates loadByServerSortedByTimeStartingFromNewest(DbServer dbServer) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbServer);
		return load("GetUpdatesByServer", bind).sortFromNewest();
	}

	public static DbUpdates loadByUpdatesIdsSortedByTimeStartingFromNewest(UpdatesIds updatesIds) throws PssInternalException {
		DbUpdates updates = new DbUpdates();
		// One query runs for each id iterated and its rows are appended; an empty set of ids gives
		// an empty list.
		for (UpdateId updateId : updatesIds) {
			updates.addAll(loadByUpdateId(updateId));
		}
		return updates.sortFromNewest();
	}

	private DbUpdates sortFromNewest() {
		// Sorts in place with larger times first: times 100, 300, 200 become 300, 200, 100.
		// Collections.sort is stable, so rows with equal times keep their loaded order.
		Collections.sort(this, new Comparator<DbUpdate>() {
			public int compare(DbUpdate a, DbUpdate b) {
				try {
					return Long.valueOf(b.getUpdateTime()).compareTo(Long.valueOf(a.getUpdateTime()));
				} catch (PssInternalException e) {
					// Comparator.compare cannot throw checked exceptions, so a failed time read is
					// rethrown unchecked and aborts the sort.
					throw new PssInternalRuntimeException(e, "error comparing updates");
				}
			}
		});
		return this;
	}
}
