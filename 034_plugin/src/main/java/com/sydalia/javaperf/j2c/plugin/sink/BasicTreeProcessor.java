/*
 * Copies aggregated metrics from performance tree elements into database handles as a tree walk
 * visits them, always reading the current element and its handles from the top of a
 * ProcessingStack. Regular nodes go through postProcessNode, SQL contributors through processSQL
 * and exceptions through processException, each casting the top element to the type it expects.
 * Depth is the stack size minus one, and the element directly below the top is treated as the
 * parent whose handle gets its has-children flag set. Exit-point nodes and SQL contributors also
 * receive a destination made of a type, an address and up to five attributes. The two SQL-constant
 * settings are read once at construction and used by every later processSQL call.
 */
package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.ExceptionDBHandle;
import com.sydalia.javaperf.j2c.plugin.loader.InvalidSubtreeException;
import com.sydalia.javaperf.j2c.plugin.loader.InvocationDBHandle;
import com.sydalia.javaperf.j2c.plugin.loader.SQLInvocationDBHandle;
import com.sydalia.javaperf.lib.aggregator.ExceptionObject;
import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;
import com.sydalia.javaperf.lib.aggregator.SQLContributor;
import com.sydalia.javaperf.lib.config.CollectorConfiguration;
import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.sql.SQLDatabase;
import com.sydalia.javaperf.sql.SQLDatabaseDefaults;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * Default (Basic) tree processor.
 * 
 * This implementation handles the following elements of a performance tree:
 * 
 * performance tree nodes - nodes that represent a regular invocation
 * 
 * exit points - performance tree nodes that invoke a remote destination; their
 * destination is written to the exit point invocation handle
 * 
 * sql contributors - a special type of an exit point
 * 
 * exception objects - exceptions listed on performance tree nodes
 * 
 */
public class BasicTreeProcessor extends AbstractTreeProcessor {
	private static final Trace trace = Trace.getInstance(BasicTreeProcessor.class);

	/* whether to remove constants from sql and sql stored proc. calls */
	private boolean removeSQLConstants = true;

	/* the token to use for removing constants */
	private String sqlConstantToken = "?";

	/**
	 * Reads the SQL-constant settings from the collector configuration. If any step throws, the
	 * error is logged and construction still succeeds. Fields not yet assigned keep their initial
	 * values, true and "?". If only the token read fails, removeSQLConstants already holds the
	 * configured value while the token stays "?".
	 */
	public BasicTreeProcessor() {
		super();
		/* loading sql constants values from config */
		try {
			ConfigPlugIn config = ConfigPlugIn.getInstance();
			CollectorConfiguration collectorConfig = config
					.createCollectorConfiguration();
			removeSQLConstants = collectorConfig.getRemoveSQLConstants();
			sqlConstantToken = collectorConfig.getSqlConstantToken();
		} catch (Exception exp) {
			trace.log(TraceLevel.ERROR, "Unable to load sql constants config, using defaults", exp);
		}
	}

	/**
	 * Expects the top stack element to hold a PerformanceTreeNode and its invocation handle, and a
	 * ClassCastException follows otherwise. The exit-point handle is read every time but is only
	 * written when the node is an exit point. Names come first, then the optional destination,
	 * then the metrics, then the parent flag.
	 */
	public void postProcessNode(ProcessingStack stack) {
		PerformanceTreeNode node = ((PerformanceTreeNode) ((PerformanceTreeStackElement) stack
				.peek()).getPerformanceTreeNode());
		InvocationDBHandle invocationHandle = (InvocationDBHandle) ((PerformanceTreeStackElement) stack
				.peek()).getInvocationDBHanle();

		InvocationDBHandle epHandle = (InvocationDBHandle) ((PerformanceTreeStackElement) stack
				.peek()).getExitPointInvocationDBHanle();

		processNames(invocationHandle, node);

		// Only exit-point nodes get a destination, and it goes to the separate exit-point handle
		// rather than the node's own invocation handle.
		if (node.isExitPoint()) {
			processNodeExitPointDestination(epHandle, node);
		}

		invocationHandle.setType(node.getType());
		invocationHandle.setConnectivityType(node.getConnectivityType());
		invocationHandle.setInvocationCount(node.getInvocationCount());
		invocationHandle.setServiceTime(node.getDuration());
		invocationHandle.setMaxServiceTime(node.getMaxResponse());
		invocationHandle.setMinServiceTime(node.getMinResponse());
		invocationHandle.setWorkTime(node.getWorkTime());
		invocationHandle.setWorkTimeMax(node.getMaxWorkTime());
		invocationHandle.setTotalCPUTime(node.getCPUDuration());
		invocationHandle.setMaxCPUTime(node.getMaxCPUTime());
		invocationHandle.setCPUWorkTime(node.getWorkCPUTime());
		// The SLA counters map by colour: green becomes ok, yellow becomes near and red becomes
		// exceed.
		invocationHandle.setOkSLACount(node.getSla().getGreenSLACount());
		invocationHandle.setNearSLACount(node.getSla().getYellowSLACount());
		invocationHandle.setExceedSLACount(node.getSla().getRedSLACount());
		// The root, alone on the stack with size 1, gets depth 0, and its direct child at size 2
		// gets depth 1.
		invocationHandle.setDepth(stack.size() - 1);
		// Marks the handle of the element below this one as having children. The node's own flag
		// is left untouched here.
		updateParentHasChildren(stack, invocationHandle);

	
		// Each metric is logged on its own line, indented by the pad width so nested nodes show
		// their place in the tree.
		if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
			int pad = stack.size() > 0 ? stack.size() - 1 : 1;
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Type               : ")
					.append(node.getType()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Connectivity       : ")
					.append(node.getConnectivityType()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Invocations        : ")
					.append(node.getInvocationCount()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Service Time       : ")
					.append(node.getDuration()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Max Service Time   : ")
					.append(node.getMaxResponse()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Min Service Time   : ")
					.append(node.getMinResponse()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Work Time          : ")
					.append(node.getWorkTime()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Max Work Time      : ")
					.append(node.getMaxWorkTime()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("CPU Time           : ")
					.append(node.getCPUDuration()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Max CPU Time       : ")
					.append(node.getMaxCPUTime()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("CPU Work Time      : ")
					.append(node.getWorkCPUTime()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Green Invocations  : ")
					.append(node.getSla().getGreenSLACount()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Yellow Invocations : ")
					.append(node.getSla().getYellowSLACount()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Red Invocations    : ")
					.append(node.getSla().getRedSLACount()).toString());
			// This prints the pad width, which equals the depth stored above whenever the stack is
			// not empty.
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Depth              : ").append(pad).toString());
		}

	}

	/**
	 * The full name and the short name are copied unchanged, with no trimming or null handling
	 * here.
	 */
	private void processNames(InvocationDBHandle invocationHandle,
			PerformanceTreeNode node) {
		String invocationName = node.getFullName();

		invocationHandle.setName(invocationName);

		String shortName = node.getShortName();

		invocationHandle.setShortName(shortName);

	}

	/**
	 * Without an explicit destination, the inherited getNodeDestination supplies it and every
	 * attribute stays null. With one, the code tries to read it as a URL. For a URL with host h
	 * and port 8080, the results are attr1 h, attr2 "8080", attr3 the whole original string and
	 * destination "h:8080". When the URL has no port, getPort returns -1, so attr2 stays null and
	 * the destination is just h.
	 */
	private void processNodeExitPointDestination(
			InvocationDBHandle invocationHandle, PerformanceTreeNode node) {
		String destination = null;
		// The node's own type is passed as the destination type. For SQL, by contrast, a database
		// type is derived.
		String type = node.getType();
		String attr1 = null;
		String attr2 = null;
		String attr3 = null;
		String attr4 = null;
		String attr5 = null;

		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
			trace
					.log(TraceLevel.DEBUG, "Processing Node EP with handle: "
							+ invocationHandle + " for node: " + node);
		}

		if (node.getDestination() == null) {
			destination = getNodeDestination(node);
		} else {
			destination = node.getDestination();
			try {
				// The URL constructor throws for a string with no known protocol. Because that
				// happens before any attribute is assigned, all attributes stay null and the raw
				// string is kept as the destination.
				URL url = new URL(destination);

				attr1 = url.getHost();

				if (url.getPort() != -1) {
					attr2 = Integer.toString(url.getPort());
				}

				attr3 = destination;

				destination = attr1;

				if (attr2 != null) {
					destination = destination + ":" + attr2;
				}

			} catch (MalformedURLException ex) {
				// not a URL - the destination is kept as is
			}
		}

		// attr4 and attr5 are always null on this path.
		invocationHandle
				.setDestination(type, destination, attr1, attr2, attr3, attr4,
						attr5);

		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
			trace
					.log(TraceLevel.DEBUG, "Destination set to: " + destination
							+ " for node: " + node);
		}
	}

	/**
	 * The destination text comes from the inherited getSQLContributorDestination. Without a
	 * database object, the type stays SQLDatabaseDefaults.DB_TYPE and every attribute stays null.
	 * With one, validateSupportedDB maps the product name to a type, and a null result (an
	 * unsupported product) falls back to SQLDatabase.DEFAULT_DB_TYPE. attr1 is then the server,
	 * attr2 the instance id or the database name, and attr3 the contributor's connection string.
	 */
	private void processSQLDestination(SQLInvocationDBHandle invocationHandle,
			SQLContributor node) {
		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
			trace.log(TraceLevel.DEBUG, "Processing SQL Destination with handle: "
					+ invocationHandle + " for node: " + node);
		}
		String destination = getSQLContributorDestination(node);
		SQLDatabase sqlDB = node.getDatabase();

		String type = SQLDatabaseDefaults.DB_TYPE.toString();

		String attr1 = null;
		String attr2 = null;
		String attr3 = null;
		String attr4 = null;
		String attr5 = null;

		if (sqlDB != null) {

			type = SQLDatabase.validateSupportedDB(sqlDB.getDatabaseProductName());
			if (type == null) {

				if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
					trace.log(TraceLevel.DEBUG, "DB type replaced by default: "
							+ SQLDatabase.DEFAULT_DB_TYPE + " for unsupported type:"
							+ sqlDB.getDatabaseProductName());
				}
				type = SQLDatabase.DEFAULT_DB_TYPE;
			}
			attr1 = sqlDB.getDatabaseServer();
			attr2 = sqlDB.getP4DbInstanceId();
			// The trim makes a whitespace-only instance id count as blank, so the database name is
			// used in its place.
			if (attr2 == null || attr2.trim().length() == 0) {
				attr2 = sqlDB.getDatabaseName();
			}
			attr3 = node.getConnectionString();

			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace.log(TraceLevel.DEBUG, "Setting SQL destination for type\t: "
						+ type);
				trace.log(TraceLevel.DEBUG, "Destination\t: " + destination);
				trace.log(TraceLevel.DEBUG, "attr1  (DatabaseServer)\t:" + attr1);
				trace.log(TraceLevel.DEBUG, "attr2  (DbInstance)\t: " + attr2);
				trace.log(TraceLevel.DEBUG, "attr3  (ConnectionString)\t: " + attr3);
				trace.log(TraceLevel.DEBUG, "attr4 \t: " + attr4);
				trace.log(TraceLevel.DEBUG, "attr5\t: " + attr5);
			}

		} else {
			// Without a database, only debug details are logged and the handle receives the
			// default type with null attributes.
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace.log(TraceLevel.DEBUG, this, "!!SQLDatabase was not found for node:");
				StringBuffer sb = new StringBuffer(SQLContributor.class.getName());
				sb.append("\nConnectionString:").append(
						node.getConnectionString());
				sb.append("\nStatement:").append(node.getStatement());
				sb.append("\nSQLStatement:").append(node.getSqlStatement());
				sb.append("\nDatabase:").append(node.getDatabase());
				sb.append("\nP4DbInstanceId:")
						.append(node.getP4DbInstanceId());

				trace.log(TraceLevel.DEBUG, "!!Problematic node: " + sb);
			}
		}

		invocationHandle
				.setDestination(type, destination, attr1, attr2, attr3, attr4,
						attr5);

	}

	/**
	 * Expects the top stack element to hold a SQLContributor and a SQLInvocationDBHandle. The
	 * statement text, possibly with constants replaced, becomes both the name and the short name.
	 * The metrics, database fields and parent flag are set first, and the destination is set last.
	 */
	public void processSQL(ProcessingStack stack) {
		SQLContributor node = ((SQLContributor) ((PerformanceTreeStackElement) stack
				.peek()).getPerformanceTreeNode());
		SQLInvocationDBHandle sqlInvocationHandle = (SQLInvocationDBHandle) ((PerformanceTreeStackElement) stack
				.peek()).getInvocationDBHanle();

		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
			trace.log(TraceLevel.DEBUG, "Going to process SQL with handle: "
					+ sqlInvocationHandle + " SQLContributor: " + node);
		}

		/* handling the case where we need to remove constants from the sql */
		String displaySQL = null;

		// When removal is enabled, the statement goes through getMutatedSqlText with the
		// configured token. Otherwise the raw statement is stored.
		if (removeSQLConstants) {
			displaySQL = ConsistentHashValue.getMutatedSqlText(node.getStatement(),
					sqlConstantToken, false);
		} else {
			displaySQL = node.getStatement();
		}

		sqlInvocationHandle.setName(displaySQL);
		sqlInvocationHandle.setShortName(displaySQL);
		sqlInvocationHandle.setInvocationCount(node.getInvocations());
		// Every SQL handle gets connectivity type 2, whereas regular nodes copy theirs from the
		// node.
		sqlInvocationHandle.setConnectivityType(2);
		sqlInvocationHandle.setServiceTime(node.getDuration());
		sqlInvocationHandle.setMaxServiceTime(node.getMaxResponse());
		sqlInvocationHandle.setMinServiceTime(node.getMinResponse());
		// Work time is set to the full duration and max work time to max response, and CPU work
		// time repeats the CPU duration below. No separate self-time is taken from the
		// contributor.
		sqlInvocationHandle.setWorkTime(node.getDuration());
		sqlInvocationHandle.setWorkTimeMax(node.getMaxResponse());
		sqlInvocationHandle.setTotalCPUTime(node.getCPUDuration());
		sqlInvocationHandle.setMaxCPUTime(node.getMaxCPUDuration());
		sqlInvocationHandle.setCPUWorkTime(node.getCPUDuration());
		/*
		 * set to true by updateParentHasChildren when a child of this node is processed
		 */
		sqlInvocationHandle.setHasChildren(false);
		sqlInvocationHandle.setDepth(stack.size() - 1);

		// setting DB information
		String emptyNotNullString = "NA";
		// Name, server and connection string start as "NA" so they are not null when no database
		// is known, while the instance id starts as null.
		String dbType = SQLDatabase.DEFAULT_DB_TYPE;
		String dbName = emptyNotNullString;
		String dbServerName = emptyNotNullString;
		String connectionString = emptyNotNullString;
		String dBInstanceId = null;
		SQLDatabase sqlDatabase = node.getDatabase();
		// The instance id is taken whenever a database exists. Type, name and server are taken
		// only when its JDBC URL is not null, and in that case a null product name falls back to
		// the default type.
		if (sqlDatabase != null) {
			connectionString = sqlDatabase.getJdbcUrl();
			dBInstanceId = sqlDatabase.getP4DbInstanceId();
			if (connectionString != null) {
				dbType = sqlDatabase.getProductName() != null ? sqlDatabase
						.getProductName() : SQLDatabase.DEFAULT_DB_TYPE;
				dbName = sqlDatabase.getDatabaseName();
				dbServerName = sqlDatabase.getDatabaseServer();
			}
		}

		sqlInvocationHandle.setDBType(dbType);
		sqlInvocationHandle.setServerName(dbServerName);
		sqlInvocationHandle.setDBName(dbName);
		/*
		 * if instance id is an empty string- we want to store null.
		 */
		if (dBInstanceId != null && dBInstanceId.equalsIgnoreCase("")) {
			dBInstanceId = null;
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace
						.log(TraceLevel.DEBUG, "Got empty DB instance ID, setting it to be null");
			}
		}
		sqlInvocationHandle.setDBInstanceId(dBInstanceId);

		// Runs after this handle's own setHasChildren(false). It changes only the parent element
		// below the top, so the order does not clear a flag set for the parent.
		updateParentHasChildren(stack, sqlInvocationHandle);

		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
			trace.log(TraceLevel.DEBUG, "Going to process SQL Destination with handle: "
					+ sqlInvocationHandle + " SQLContributor:" + node);
		}
		// The destination type is computed separately through validateSupportedDB, so it can
		// differ from the DB type set above, for example when the product name is unsupported.
		processSQLDestination(sqlInvocationHandle, node);

		if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
			int pad = stack.size() - 1;

			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Basic SQL Info\t: ")
					.toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Connectivity\t: ")
					.append("2").toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Invocations\t: ")
					.append(node.getInvocations()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Service Time\t: ")
					.append(node.getDuration()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Max Service Time\t: ")
					.append(node.getMaxResponse()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Min Service Time\t: ")
					.append(node.getMinResponse()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Work Time\t: ")
					.append(node.getDuration()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Max Work Time\t: ")
					.append(node.getMaxResponse()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("CPU Time\t: ")
					.append(node.getCPUDuration()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Max CPU Time\t: ")
					.append(node.getMaxCPUDuration()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("CPU Work Time\t: ")
					.append(node.getCPUDuration()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("Depth\t: ").append(pad).toString());

			// The database details are logged only when a database with a non-null name is
			// present.
			if (sqlDatabase != null && sqlDatabase.getDatabaseName() != null) {
				trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad)
						.append("DB Type\t: ").append(sqlDatabase.getProductName()).toString());
				trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad)
						.append("DB Server Name\t: ").append(sqlDatabase.getDatabaseServer()).toString());
				trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad)
						.append("DB Name\t: ").append(sqlDatabase.getDatabaseName()).toString());
				trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("DB Insatnce Id\t: ")
						.append(sqlDatabase.getP4DbInstanceId()).toString());
			}

		}

	}

	/**
	 * Needs at least two stack elements and a handle that reports itself as a child. The parent is
	 * the element at index size-2, so with three elements index 1 is marked. A lone root never
	 * marks anything.
	 */
	private void updateParentHasChildren(ProcessingStack stack,
			InvocationDBHandle invocationHandle) {
		if (stack.size() > 1 && invocationHandle.isChild()) {

			InvocationDBHandle parentInvocationHandle = ((InvocationDBHandle) ((PerformanceTreeStackElement) stack
					.get(stack.size() - 2)).getInvocationDBHanle());
			parentInvocationHandle.setHasChildren(true);
		}
	}

	/**
	 * Expects the top stack element to hold an ExceptionObject and an ExceptionDBHandle. The
	 * exception count becomes the invocation count, and the location, cause and thrown class are
	 * copied with their short names.
	 */
	public void processException(ProcessingStack stack)
			throws InvalidSubtreeException {
		ExceptionObject exceptionObject = ((ExceptionObject) ((PerformanceTreeStackElement) stack
				.peek()).getPerformanceTreeNode());
		ExceptionDBHandle invocationHandle = (ExceptionDBHandle) ((PerformanceTreeStackElement) stack
				.peek()).getInvocationDBHanle();

		// The times are copied to an array and sorted in natural order, so the elements must be
		// mutually comparable. The list must be non-empty, because the last index is read below.
		Object[] exceptionTimes = exceptionObject.getExceptionTimes().toArray();
		Arrays.sort(exceptionTimes);

		invocationHandle.setCause(exceptionObject.getExceptionCause());
		invocationHandle.setCauseShortName(exceptionObject.getExceptionCauseShortName());
		invocationHandle.setInvocationCount(exceptionObject.getExceptionsNumber());
		// After sorting ascending, the last element is the latest time. For times 30, 10 and 20,
		// the sorted array ends with 30, which is stored.
		invocationHandle
				.setLastDetected((Long) exceptionTimes[exceptionTimes.length - 1]);
		invocationHandle.setLocation(exceptionObject.getMethod());
		invocationHandle.setLocationShortName(exceptionObject.getMethodShortName());
		invocationHandle.setMessage(exceptionObject.getExceptionMsg());
		invocationHandle.setThrownClass(exceptionObject.getExceptionClass());
		invocationHandle.setThrownClassShortName(exceptionObject.getExceptionClassShortName());

		if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Basic Exception Info : ")
					.toString());

			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Class                : ")
					.append(exceptionObject.getExceptionClass()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Cause                : ")
					.append(exceptionObject.getExceptionCause()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Location             : ")
					.append(exceptionObject.getMethod()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Message              : ")
					.append(exceptionObject.getExceptionMsg()).toString());
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Count                : ")
					.append(exceptionObject.getExceptionsNumber()).toString());
			// This logs the list's last entry in its own order, while setLastDetected received the
			// largest value after sorting.
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Last Detected        : ")
					.append(((Long) exceptionObject.getExceptionTimes().get(exceptionObject.getExceptionTimes().size() - 1))
							.toString()).toString());
		}
	}

}
