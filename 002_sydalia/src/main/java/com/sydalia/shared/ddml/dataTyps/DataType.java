package com.sydalia.shared.ddml.dataTyps;

import com.sydalia.shared.ddml.tables.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A data type of a product's warehouse: its resource number, key, the data types it depends on,
 * the priority of keeping its data when space runs out, and the tables that hold it.
 */
public class DataType {
	private int m_resource;
	private String m_key;
	private Set<Integer> m_dependencies;
	private int m_savePriority;
	private boolean m_default;
	/**
	 * A HashSet, so the same table object added twice is kept once. The order of getTablesNames is
	 * not fixed.
	 */
	private Set<Table> m_tables = new HashSet<Table>();

	/**
	 * @param dependencies the resources of the data types this one depends on, or null for none
	 */
	public DataType(int resource, String key, Set<Integer> dependencies, int savePriority, boolean isDefault) {
		m_resource = resource;
		m_key = key;
		// The set passed in is kept as given, not copied.
		m_dependencies = dependencies;
		m_savePriority = savePriority;
		m_default = isDefault;
	}

	/**
	 * @return the resources of the data types this one depends on, or null for none
	 */
	public Set<Integer> getDependencies() {
		return m_dependencies;
	}

	public int getSavePriority() {
		return m_savePriority;
	}

	public void addTable(Table table) {
		m_tables.add(table);
	}

	public Set<Table> getTables() {
		// The set itself is returned; changes by a caller change this data type.
		return m_tables;
	}

	public List<String> getTablesNames() {
		List<String> names = new ArrayList<String>();
		for (Table table : m_tables) {
			names.add(table.getName());
		}
		return names;
	}
}
