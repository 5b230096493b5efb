package com.sydalia.shared.ddml;

import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The snapshot tables of a ddml reader: for each loaded table, the tables whose source it is,
 * which are refreshed from it on every load.
 */
public class SnapshotHolder {
	private HashMap<String, ArrayList<String>> m_snapshotLoadList = new HashMap<String, ArrayList<String>>();

	/**
	 * Fills the reader's holder from the source attribute of the reader's tables.
	 */
	public static void setSnapshotTablesList(DdmlFilesReader reader) {
		SnapshotHolder holder = reader.getSnapshotHolder();
		// Cleared first, so a second call rebuilds the list instead of adding duplicates.
		holder.m_snapshotLoadList.clear();
		Tables tables = reader.getTables();
		if (tables == null) {
			return;
		}
		for (int i = 0; i < tables.getTablesNumber(); i++) {
			Table table = tables.getTable(i);
			String source = table.getSource();
			// Only tables with a source and a refresh rate ending in "LOAD" count; the match is
			// case-sensitive. Other snapshot tables are not refreshed on load.
			if (source == null || table.getSnapshotRefreshRate() == null || !table.getSnapshotRefreshRate().endsWith("LOAD")) {
				continue;
			}
			ArrayList<String> snapshots = holder.m_snapshotLoadList.get(source);
			if (snapshots == null) {
				snapshots = new ArrayList<String>();
				holder.m_snapshotLoadList.put(source, snapshots);
			}
			// A source with several snapshot tables lists them in table order.
			snapshots.add(table.getName());
		}
	}

	/**
	 * @return whether a snapshot table is refreshed from the table
	 */
	public boolean doesTableHasSnapshot(String tableName) {
		return m_snapshotLoadList.containsKey(tableName);
	}

	/**
	 * @return for each source table, the names of its snapshot tables
	 */
	public HashMap<String, ArrayList<String>> getSnapshotLoadList() {
		// The holder's own map is returned; changes by a caller change it.
		return m_snapshotLoadList;
	}
}
