package com.sydalia.javaperf.sql.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SQL plug-in through the installed home: a program started with the java agent runs statements
 * on an embedded database; the plug-in manager loads the SQL plug-in with the instrumenter, and the
 * installed config/instrumenter/CallsToJDBC.xml has the program's JDBC calls logged.
 */
class SQLPlugInTest {

	@TempDir
	Path precise;

	@Test
	void theAgentLogsTheStatementsThatAProgramRuns() throws Exception {
		// The home is installed with CallsToJDBC.xml as the instrumenter configuration.
		AgentProgram.install(precise, "CallsToJDBC.xml");
		// The recorder is created before the connection and closed before its events print, so
		// they follow the program's output; since they start right after "refused" and run back to
		// back, getConnection, setInt, next and getInt log nothing.
		String output = AgentProgram.run(precise, "Shop", "import java.sql.*;"
			+ "public class Shop { public static void main(String[] args) throws Exception {"
			+ "com.sydalia.javaperf.log.LogRecorder log = new com.sydalia.javaperf.log.LogRecorder(4);"
			+ "Connection connection = DriverManager.getConnection(\"jdbc:hsqldb:mem:shop\", \"SA\", \"\");"
			+ "connection.createStatement().execute(\"CREATE TABLE ORDERS (ID INT)\");"
			+ "PreparedStatement insert = connection.prepareStatement(\"INSERT INTO ORDERS VALUES (?)\");"
			+ "insert.setInt(1, 7); insert.executeUpdate();"
			+ "ResultSet rows = connection.createStatement().executeQuery(\"SELECT ID FROM ORDERS\");"
			+ "rows.next(); System.out.println(\"order \" + rows.getInt(1));"
			+ "try { connection.createStatement().executeQuery(\"SELECT ID FROM NO_SUCH_TABLE\"); } catch (SQLException refused) { System.out.println(\"refused\"); }"
			+ "log.close(); for (Object event : log.events) System.out.println(event); } }");

		// the refused query is logged too, its end on the error path
		assertTrue(output.contains("order 7\nrefused\n"
			+ "begin JDBC java.sql.Statement.execute null\nend JDBC java.sql.Statement.execute null\n"
			+ "begin JDBC java.sql.Connection.prepareStatement null\nend JDBC java.sql.Connection.prepareStatement null\n"
			+ "begin JDBC java.sql.PreparedStatement.executeUpdate null\nend JDBC java.sql.PreparedStatement.executeUpdate null\n"
			+ "begin JDBC java.sql.Statement.executeQuery null\nend JDBC java.sql.Statement.executeQuery null\n"
			+ "begin JDBC java.sql.Statement.executeQuery null\nend JDBC java.sql.Statement.executeQuery null\n"), output);
	}
}
