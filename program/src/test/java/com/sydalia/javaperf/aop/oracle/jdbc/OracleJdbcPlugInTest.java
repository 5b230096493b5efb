/*
 * Exercises the Oracle JDBC aspect three ways: once directly through the AOP entry points with
 * proxies of the Oracle driver's interfaces, and twice in a separate agent-instrumented program
 * that AgentProgram installs under a temporary home, compiles and runs, returning its output. The
 * proxies record or emulate the end-to-end metrics, the array of values a connection carries for
 * the server. The first test counts metadata reads and metric writes. The second checks what the
 * aspect clears when sending is turned off. The third compares a monitored instance with an
 * unmonitored database.
 */
package com.sydalia.javaperf.aop.oracle.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;
import com.sydalia.javaperf.aop.AOP;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleStatement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Oracle JDBC plug-in, loaded from the build's installed home, on statements of the Oracle
 * driver's interfaces (no Oracle server): the aspect looks the connection's database up, and sends
 * no color to a database that is no monitored instance; with sending turned off, it clears the
 * values that it sent before and leaves the application's own. A monitored instance is one whose
 * query, from the JDBC configuration's database, gives its P4DB instance id: it gets the entry
 * point as client id and the JVM as ECID.
 */
class OracleJdbcPlugInTest {

	/**
	 * Home for the installed agent in the two program-running tests; JUnit gives each test a fresh
	 * directory.
	 */
	@TempDir
	Path precise;

	private static final String ASPECT = "com.sydalia.javaperf.aop.oracle.jdbc.OracleJdbcAspect";

	@Test
	void aStatementOnAnUnmonitoredDatabaseKeepsItsEndToEndMetrics() throws Throwable {
		assertTrue(PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.aop.oracle.jdbc") instanceof OracleJdbcPlugIn);
		final List<String> calls = new ArrayList<String>();
		// The application's own values. getEndToEndMetrics hands out a copy, so only
		// setEndToEndMetrics, whose calls are recorded, could change them.
		final String[] metrics = {null, "app-client", "app-ecid", null};
		// Reports an Oracle URL and product name, and records every method called on it so the
		// reads of getURL can be counted.
		final DatabaseMetaData metaData = (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {DatabaseMetaData.class}, (proxy, method, args) -> {
					calls.add(method.getName());
					return method.getName().equals("getURL") ? "jdbc:oracle:thin:@dbhost:1521:ORCL"
						: method.getName().equals("getDatabaseProductName") ? "Oracle" : null;
				});
		final OracleConnection connection = (OracleConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {OracleConnection.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getMetaData": return metaData;
					case "getEndToEndMetrics": return metrics.clone();
					case "setEndToEndMetrics": calls.add("setEndToEndMetrics"); return null;
					// Identity answers for equals and hashCode; the default null could not be
					// unboxed to their primitive results and would throw.
					case "equals": return proxy == args[0];
					case "hashCode": return System.identityHashCode(proxy);
					default: return null;
					}
				});
		// The statement answers only getConnection, its one path to the metadata and metrics.
		OracleStatement statement = (OracleStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {OracleStatement.class}, (proxy, method, args) -> method.getName().equals("getConnection") ? connection : null);

		// The first call passes the SQL text before the statement, the second the statement alone;
		// the statement is the last argument in both, and the single getURL read shows the second
		// call reuses what the first learned about the connection.
		AOP.getAOP().preinvoke(ASPECT, null, 0, new Object[] {"select 1 from dual", statement});
		AOP.getAOP().preinvoke(ASPECT, null, 0, new Object[] {statement});

		// the database is read once, and no metrics are written
		assertEquals(1, calls.stream().filter("getURL"::equals).count(), calls.toString());
		// Writing nothing leaves the application's client id and ECID in place.
		assertTrue(!calls.contains("setEndToEndMetrics"), calls.toString());
	}

	@Test
	void withSendingTurnedOffTheAgentsClientIdIsClearedAndTheApplicationsKept() throws Exception {
		// Installs the agent with an instrumenter configuration file named oracle-test.xml, whose
		// contents are written next.
		Path j2ee = AgentProgram.install(precise, "oracle-test.xml");
		// The aspects property is properties text inside an XML attribute, with &#10; as line
		// breaks: the aspect named oracle puts the Oracle aspect on Dao.run.
		Files.write(j2ee.resolve("config/instrumenter/oracle-test.xml"), ("<instrumenter-config>"
			+ "<class-instrumenter-config class-name='com.sydalia.javaperf.aop.AOPInstrumenter'><property name='aspects' value='"
			+ "aspects=oracle&#10;aspect.oracle.handler.class=" + ASPECT + "&#10;aspect.oracle.target.class=Dao&#10;"
			+ "aspect.oracle.target.method=run'/></class-instrumenter-config></instrumenter-config>").getBytes(StandardCharsets.UTF_8));
		// Turns off sending context to the database in jvm1's collector configuration.
		Files.write(j2ee.resolve("config/jvm1/collector.xml"),
			"<agent-config><sendContextToDatabase>false</sendContextToDatabase></agent-config>".getBytes(StandardCharsets.UTF_8));
		// Dao runs once per argument: it builds a fresh connection whose client id is that
		// argument, calls the instrumented run with a statement on it, and prints the client id
		// the connection holds afterwards.
		String output = AgentProgram.run(precise, "Dao", "import java.lang.reflect.*; import oracle.jdbc.*;"
			+ "public class Dao { void run(String sql, OracleStatement statement) {}"
			+ "public static void main(String[] args) { for (int i = 0; i < args.length; i++) {"
			+ "final String[] metrics = new String[OracleConnection.END_TO_END_STATE_INDEX_MAX];"
			+ "metrics[OracleConnection.END_TO_END_CLIENTID_INDEX] = args[i];"
			+ "final OracleConnection connection = (OracleConnection) Proxy.newProxyInstance(Dao.class.getClassLoader(),"
			+ "new Class[] {OracleConnection.class}, new InvocationHandler() { public Object invoke(Object proxy, Method method, Object[] arguments) {"
			+ "if (method.getName().equals(\"getEndToEndMetrics\")) return metrics.clone();"
			+ "if (method.getName().equals(\"setEndToEndMetrics\")) System.arraycopy(arguments[0], 0, metrics, 0, metrics.length);"
			+ "return null; } });"
			+ "OracleStatement statement = (OracleStatement) Proxy.newProxyInstance(Dao.class.getClassLoader(),"
			+ "new Class[] {OracleStatement.class}, new InvocationHandler() { public Object invoke(Object proxy, Method method, Object[] arguments) {"
			+ "return method.getName().equals(\"getConnection\") ? connection : null; } });"
			+ "new Dao().run(\"select 1 from dual\", statement);"
			+ "System.out.println(args[i] + \" -> [\" + metrics[OracleConnection.END_TO_END_CLIENTID_INDEX] + \"]\"); } } }",
			"PSS,H,/orders/list", "batch-job");

		// The client id in the agent's PSS form is cleared to an empty string, not null, while
		// batch-job, the application's own value, is kept.
		assertTrue(output.contains("PSS,H,/orders/list -> []\nbatch-job -> [batch-job]\n"), output);
	}

	@Test
	void aMonitoredInstanceGetsTheEntryPointAsClientId() throws Exception {
		// The same logger element is used at top level and inside the custom configuration.
		String logger = "<logger-config logger-class='com.sydalia.javaperf.log.Logger'/>";
		// Instruments JDBC calls and, through the custom planner, the method Dao.run; the aspect
		// wraps Dao.query; and the JDBC configuration names the query whose row gives an Oracle
		// database's instance id.
		AgentProgram.installWithConfiguration(precise, "<class-instrumenter-config class-name='com.sydalia.javaperf.sql.CallsToJDBCInstrumenter'/>"
			+ "<planner-config class-name='com.sydalia.javaperf.instrument.planner.CustomPlanner'/>" + logger
			+ "<custom-config>" + logger + "<java-classes><java-class class-name='Dao'><methods><method name='run'/></methods>"
			+ "</java-class></java-classes></custom-config>"
			+ "<class-instrumenter-config class-name='com.sydalia.javaperf.aop.AOPInstrumenter'><property name='aspects' value='"
			+ "aspects=oracle&#10;aspect.oracle.handler.class=" + ASPECT + "&#10;aspect.oracle.target.class=Dao&#10;"
			+ "aspect.oracle.target.method=query'/></class-instrumenter-config>"
			+ "<jdbc-config><database-config product-name='ORACLE' product-code='OR' query='select instance_id from pss_instance'>"
			+ "<database-product-name>Oracle</database-product-name></database-config></jdbc-config>");
		// statement builds a connection whose URL ends in the instance id. Its instance query
		// returns one row holding that id, because next answers true and then false. For a null id
		// the query fails with an SQLException, as on a database without the schema. run calls
		// query, so the aspect sees the statement inside Dao.run. main first stands in for the
		// collector by connecting and enabling the logger. It then runs one statement on instance
		// 42, and one on a database with no instance id whose client id starts as batch-job.
		String output = AgentProgram.run(precise, "Dao", "import java.lang.reflect.*; import java.sql.*; import oracle.jdbc.*;"
			+ "public class Dao { void query(String sql, OracleStatement statement) {}"
			+ "void run(OracleStatement statement) { query(\"select 1 from dual\", statement); }"
			// a connection to an Oracle database, whose P4DB schema gives the instance id (null: no such schema)
			+ "static OracleStatement statement(final String instanceId, final String[] metrics) {"
			+ "final ResultSet rows = (ResultSet) proxy(ResultSet.class, new InvocationHandler() { boolean read;"
			+ "public Object invoke(Object proxy, Method method, Object[] arguments) {"
			+ "if (method.getName().equals(\"next\")) { read = !read; return Boolean.valueOf(read); } return instanceId; } });"
			+ "final Statement query = (Statement) proxy(Statement.class, new InvocationHandler() {"
			+ "public Object invoke(Object proxy, Method method, Object[] arguments) throws SQLException {"
			+ "if (!method.getName().equals(\"executeQuery\")) return null;"
			+ "if (instanceId == null) throw new SQLException(\"table or view does not exist\"); return rows; } });"
			+ "final DatabaseMetaData metaData = (DatabaseMetaData) proxy(DatabaseMetaData.class, new InvocationHandler() {"
			+ "public Object invoke(Object proxy, Method method, Object[] arguments) {"
			+ "return method.getName().equals(\"getURL\") ? \"jdbc:oracle:thin:@db:1521:\" + instanceId"
			+ ": method.getName().equals(\"getDatabaseProductName\") ? \"Oracle\" : null; } });"
			+ "final OracleConnection connection = (OracleConnection) proxy(OracleConnection.class, new InvocationHandler() {"
			+ "public Object invoke(Object proxy, Method method, Object[] arguments) {"
			+ "if (method.getName().equals(\"getMetaData\")) return metaData;"
			+ "if (method.getName().equals(\"createStatement\")) return query;"
			+ "if (method.getName().equals(\"getEndToEndMetrics\")) return metrics.clone();"
			+ "if (method.getName().equals(\"setEndToEndMetrics\")) System.arraycopy(arguments[0], 0, metrics, 0, metrics.length);"
			+ "if (method.getName().equals(\"hashCode\")) return new Integer(System.identityHashCode(proxy));"
			+ "if (method.getName().equals(\"equals\")) return Boolean.valueOf(proxy == arguments[0]); return null; } });"
			+ "return (OracleStatement) proxy(OracleStatement.class, new InvocationHandler() {"
			+ "public Object invoke(Object proxy, Method method, Object[] arguments) {"
			+ "return method.getName().equals(\"getConnection\") ? connection : null; } }); }"
			+ "static Object proxy(Class type, InvocationHandler handler) {"
			+ "return Proxy.newProxyInstance(Dao.class.getClassLoader(), new Class[] {type}, handler); }"
			+ "public static void main(String[] args) throws Exception {"
			// the collector's part: it connects, and turns the agent's logging on
			+ "com.sydalia.javaperf.log.CommandServer.loadNativeLibrary();"
			+ "((com.sydalia.javaperf.lib.event.EventSink) com.sydalia.javaperf.log.plugin.LogPlugIn.getInstance().getLogJNI0())"
			+ ".sourceConnected(new com.sydalia.javaperf.lib.event.HelloEvent());"
			+ "com.sydalia.javaperf.log.CommandServer.setLoggerEnabled(true);"
			+ "int client = OracleConnection.END_TO_END_CLIENTID_INDEX, ecid = OracleConnection.END_TO_END_ECID_INDEX;"
			+ "String[] monitored = new String[OracleConnection.END_TO_END_STATE_INDEX_MAX];"
			+ "String[] other = new String[OracleConnection.END_TO_END_STATE_INDEX_MAX]; other[client] = \"batch-job\";"
			+ "new Dao().run(statement(\"42\", monitored)); new Dao().run(statement(null, other));"
			+ "System.out.println(\"[\" + monitored[client] + \"] [\" + monitored[ecid] + \"] [\" + other[client] + \"]\"); } }");

		// Instance 42 gets the entry point Dao.run as client id and jvm1 as ECID; the database
		// without an instance id keeps batch-job.
		assertTrue(output.contains("[PSS,O,Dao.run] [jvm1,,,] [batch-job]\n"), output);
	}
}
