/*
 * Maps the display names of four database technologies to their TechnologyCode classes in one
 * static ClassesTable. The first constructor call builds that table; later instances reuse it
 * unchanged. getByName looks up a class handler by name and returns an instance of it, and
 * getDatabaseVendors returns every registered handler. Keys come from getResourceText, so lookups
 * must pass that same text.
 */
package com.sydalia.infra.applications.types;

import com.sydalia.db2.setup.components.types.TechnologyCodeDb2;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOracle;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.sqlserver.setup.components.types.TechnologyCodeSqlServer;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybase;

import java.util.LinkedList;

public class DatabaseVendorFactory {
	/**
	 * Public constants for callers; the table below is built from separately created instances and
	 * cached classes, not from these.
	 */
	public static final TechnologyCodeOracle ORACLE = new TechnologyCodeOracle();
	public static final TechnologyCodeSqlServer SQLSERVER = new TechnologyCodeSqlServer();
	public static final TechnologyCodeDb2 DB2 = new TechnologyCodeDb2();
	public static final TechnologyCodeSybase SYBASE = new TechnologyCodeSybase();

	/**
	 * Null until the first constructor call, so getByName and getDatabaseVendors need an instance
	 * constructed before use.
	 */
	private static ClassesTable<TechnologyCode> m_dbNameTable =  null; 
	/**
	 * Class caches filled lazily on the first table build.
	 */
	private static Class oracleClass;
	private static Class sqlServerClass;
	private static Class db2Class;
	private static Class sybaseClass;

	public DatabaseVendorFactory() throws PssInternalException {
		if (m_dbNameTable == null) {
			ClassesTable<TechnologyCode> dbNameTable = new ClassesTable<TechnologyCode>();
			String name = (new TechnologyCodeOracle()).getResourceText();
			Class c;
			if ((c = oracleClass) == null)
				oracleClass = c = (new TechnologyCodeOracle[0]).getClass().getComponentType();
			dbNameTable.addClassHandler(name, c);
			name = (new TechnologyCodeSqlServer()).getResourceText();
			if ((c = sqlServerClass) == null)
				sqlServerClass = c = (new TechnologyCodeSqlServer[0]).getClass().getComponentType();
			dbNameTable.addClassHandler(name, c);
			name = (new TechnologyCodeDb2()).getResourceText();
			if ((c = db2Class) == null)
				db2Class = c = (new TechnologyCodeDb2[0]).getClass().getComponentType();
			dbNameTable.addClassHandler(name, c);
			name = (new TechnologyCodeSybase()).getResourceText();
			if ((c = sybaseClass) == null)
				sybaseClass = c = (new TechnologyCodeSybase[0]).getClass().getComponentType();
			dbNameTable.addClassHandler(name, c);
			// Assigned only after all four entries are added.
			m_dbNameTable =  dbNameTable;
		}
	}

	public TechnologyCode getByName(String dbName) throws PssInternalException {
		try {
			return m_dbNameTable.getClassInstance(dbName, true, false);
		} catch ( InfraException iex) {
			// Only InfraException is rewrapped with this message; other PssInternalException types
			// propagate unchanged.
			throw new InfraException( iex, "failed creating technology code by code");
		}
	}
	
	@SuppressWarnings("unchecked")
	public LinkedList<TechnologyCode> getDatabaseVendors() throws PssInternalException {
		return m_dbNameTable.getAllHandlers();
	}
}
