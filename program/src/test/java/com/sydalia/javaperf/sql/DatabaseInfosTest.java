/*
 * Drives DatabaseInfos with dynamic-proxy connections whose metadata answers fixed values and
 * records, for each call, whether DatabaseInfos.isExecutingInternalQuery was true at that moment.
 * The tests check that a connection's database is read once inside the internal-query flag and is
 * later returned as the same object. They check that null comes back for a non-connection or when
 * reading is not asked for, and how server and database names are taken from three JDBC URL forms.
 * A configured mapping applies only to its exact URL, and the test resets it to empty in its
 * finally.
 */
package com.sydalia.javaperf.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The database lookup that SQLLogger and the Oracle JDBC aspect make for each monitored connection.
 */
class DatabaseInfosTest {

	/**
	 * Every metadata call appends the flag's value to internal, so the list's length counts reads
	 * and its contents show whether each ran as an internal query. Methods other than the five
	 * named answer null.
	 */
	private static Connection connection(final String url, final String product, final List<Boolean> internal) {
		final DatabaseMetaData metaData = (DatabaseMetaData) Proxy.newProxyInstance(DatabaseInfosTest.class.getClassLoader(),
				new Class[] {DatabaseMetaData.class}, (proxy, method, args) -> {
					internal.add(DatabaseInfos.isExecutingInternalQuery());
					switch (method.getName()) {
					case "getURL": return url;
					case "getDatabaseProductName": return product;
					case "getDatabaseProductVersion": return "19c";
					case "getDriverName": return "driver";
					case "getUserName": return "scott";
					default: return null;
					}
				});
		return (Connection) Proxy.newProxyInstance(DatabaseInfosTest.class.getClassLoader(), new Class[] {Connection.class},
				(proxy, method, args) -> {
					if (method.getName().equals("getMetaData")) return metaData;
					// equals and hashCode answer by identity, since a null from the handler for
					// these primitive results would throw a NullPointerException. Every other
					// Connection method answers null.
					if (method.getName().equals("equals")) return proxy == args[0];
					if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
					return null;
				});
	}

	@Test
	void readsEachConnectionOnceAsAnInternalQuery() {
		List<Boolean> internal = new ArrayList<Boolean>();
		Connection oracle = connection("jdbc:oracle:thin:@dbhost:1521:ORCL", "Oracle", internal);

		// true lets DatabaseInfos read the metadata of a connection it has not seen before.
		SQLDatabase database = DatabaseInfos.getDatabase(oracle, true);

		assertEquals("Oracle", database.getDatabaseProductName());
		assertEquals("jdbc:oracle:thin:@dbhost:1521:ORCL", database.getJdbcUrl());
		assertEquals("scott", database.getUserName());
		assertFalse(internal.isEmpty());
		assertFalse(internal.contains(Boolean.FALSE));
		// The flag is cleared once the lookup returns.
		assertFalse(DatabaseInfos.isExecutingInternalQuery());
		int reads = internal.size();
		// The second lookup returns the same object and makes no metadata call, as the unchanged
		// list size shows.
		assertSame(database, DatabaseInfos.getDatabase(oracle, true));
		assertEquals(reads, internal.size());
	}

	@Test
	void knowsNoDatabaseForOtherObjectsOrWhenNotAskedToRead() {
		assertNull(DatabaseInfos.getDatabase("not a connection", true));
		// With false, a connection not seen before gives null and is not read.
		assertNull(DatabaseInfos.getDatabase(connection("jdbc:db2://h:50000/SAMPLE", "DB2", new ArrayList<Boolean>()), false));
	}

	@Test
	void readsTheServerAndDatabaseNameOfAJdbcUrl() {
		// The Oracle //host:port/service form gives the host without its port. jTDS keeps
		// host:port and stops the name at the first semicolon, and the Microsoft form takes the
		// name from its databaseName property.
		SqlDatabaseType oracle = JdbcSqlDatabaseFacroty.getType("jdbc:oracle:thin:@//dbhost:1521/orders");
		assertEquals("dbhost orders", oracle.getDatabaseServer() + " " + oracle.getDatabaseName());
		SqlDatabaseType jtds = JdbcSqlDatabaseFacroty.getType("jdbc:jtds:sqlserver://dbhost:1433/orders;user=sa");
		assertEquals("dbhost:1433 orders", jtds.getDatabaseServer() + " " + jtds.getDatabaseName());
		assertEquals("orders", JdbcSqlDatabaseFacroty.getType("jdbc:sqlserver://dbhost:1433;databaseName=orders;user=sa").getDatabaseName());
	}

	@Test
	void aJdbcUrlMappingNamesTheDatabaseOfItsUrl() {
		DatabaseInfos.setConfiguration(new DatabaseConfigRuntime[0], new JdbcUrlMappingRuntime[] {
			new JdbcUrlMappingRuntime("jdbc:db2://h:50000/SAMPLE", "DB2", "payroll-host", "PAYROLL")});
		try {
			// The mapping's URL matches this connection's exactly, and the second URL differs only
			// in the database part.
			SQLDatabase database = DatabaseInfos.getDatabase(connection("jdbc:db2://h:50000/SAMPLE", "DB2/LINUX", new ArrayList<Boolean>()), true);
			SQLDatabase other = DatabaseInfos.getDatabase(connection("jdbc:db2://h:50000/OTHER", "DB2/LINUX", new ArrayList<Boolean>()), true);

			assertEquals("DB2 payroll-host PAYROLL", database.getProductName() + " " + database.getDatabaseServer() + " " + database.getDatabaseName());
			// With no matching mapping, the product name, server and database name all come back
			// null for this URL.
			assertEquals("null null null", other.getProductName() + " " + other.getDatabaseServer() + " " + other.getDatabaseName());
		} finally {
			// setConfiguration holds static state, and empty arrays leave an empty configuration
			// for the tests that follow.
			DatabaseInfos.setConfiguration(new DatabaseConfigRuntime[0], new JdbcUrlMappingRuntime[0]);
		}
	}
}
