/*
 * Resolves a database type code to a DbType instance through one static class table, which the
 * first constructor call fills with the Oracle and SQL Server classes keyed by the codes of their
 * shared instances; getByName then looks the given code up in that table.
 */
package com.sydalia.pw.setup.components.types.dbtype;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

@SuppressWarnings({"rawtypes", "unchecked"})
public class FactoryDbType {

    public static final DbTypeSqlServer SQL = new DbTypeSqlServer();
    public static final DbTypeOracle ORACLE = new DbTypeOracle();

    private static ClassesTable<DbType> m_types = null;

    public FactoryDbType() {
        // The table is built once and later constructions reuse it.
        if (m_types == null) {
            ClassesTable<DbType> table = new ClassesTable<DbType>();

            table.addClassHandler(ORACLE.getCode(), DbTypeOracle.class);
            table.addClassHandler(SQL.getCode(), DbTypeSqlServer.class);

            m_types = table;
        }
    }

    public DbType getByName(String name) throws PssInternalException {
        return m_types.getClassInstance(name, true, false);
    }
}
