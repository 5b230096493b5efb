/*
 * What a JDBC URL parser exposes: product name, server, database name.
 */
package com.sydalia.javaperf.sql;

public interface SqlDatabaseType {
	public String getDatabaseProductName();
	public String getDatabaseServer();
	public String getDatabaseName();
}
