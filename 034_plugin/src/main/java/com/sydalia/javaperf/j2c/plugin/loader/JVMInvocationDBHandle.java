/*
 * Maps one JVM-level statistics sample onto database rows held by a DataLoader. There is one
 * invocation-statistics row, and outside .NET collector mode there are also five
 * garbage-collection rows, one per memory pool, plus one garbage-algorithm row. The constructor
 * creates the rows, callers then fill columns through the setters, and clearFromDB removes the
 * rows again. Setters for instance id, timestamp and timeslice size write the same value to every
 * row. The memory-pool list setters write one list element per pool row and may first lower the
 * pool count to the list size.
 */
package com.sydalia.javaperf.j2c.plugin.loader;

import com.sydalia.javaperf.j2c.plugin.J2CPlugIn;
import com.sydalia.javaperf.j2c.plugin.loader.model.DBRow;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.GarbageAlgorithmTable;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.GarbageCollectionTable;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.JVMInvocationTable;
import com.sydalia.javaperf.log.LogPlugIn;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JVMInvocationDBHandle extends DBHandle implements InvocationDBHandle
{
	/**
	 * Resolves the Class object once through classForName, caches it in
	 * jvmInvocationDBHandleClass, and fetches the tracer for that class.
	 */
	private static final Trace trace = Trace.getInstance(JVMInvocationDBHandle.jvmInvocationDBHandleClass == null ? (JVMInvocationDBHandle.jvmInvocationDBHandleClass = classForName("com.sydalia.javaperf.j2c.plugin.loader.JVMInvocationDBHandle")) : JVMInvocationDBHandle.jvmInvocationDBHandleClass);
	private static final int HOTSPOT = 5;
	private static final int IBM = 5;
	private static final int JROCKIT = 3;
	/**
	 * Kept per handle: checkForExtraRows lowers it to the pool count that this handle's JVM
	 * reports, and it is never raised again.
	 */
	private int noOfMemoryPools = 5;
	/**
	 * Maps a type-sum name to its column in the invocation-stat row, 8 through 30; filled once in
	 * the static block and read by setTypeTimeSum.
	 */
	private static Map typesColumns;
	protected DBRow invocationStatRow;
	/**
	 * Holds one row per memory pool, indexed 0 to noOfMemoryPools-1; stays null in .NET collector
	 * mode, where the constructor never creates it.
	 */
	protected DBRow[] garbageCollectionRow;
	protected DBRow garbageAlgorithmRow;
	static Class jvmInvocationDBHandleClass;
	
	static {
		// Runs once when the class loads, before any constructor creates rows in these tables.
		// JEIS_CUSTOM_SUM uses column 30, the same column setTypeTimeSum falls back to for unknown
		// names.
		JVMInvocationDBHandle.typesColumns = new HashMap();
		JVMInvocationDBHandle.typesColumns.put("JEIS_HTTP_TIME_SUM", new Integer(8));
		JVMInvocationDBHandle.typesColumns.put("JEIS_STRUTS_TIME_SUM", new Integer(9));
		JVMInvocationDBHandle.typesColumns.put("JEIS_SPRING_TIME_SUM", new Integer(10));
		JVMInvocationDBHandle.typesColumns.put("JEIS_EJB_TIME_SUM", new Integer(11));
		JVMInvocationDBHandle.typesColumns.put("JEIS_LOCK_TIME_SUM", new Integer(12));
		JVMInvocationDBHandle.typesColumns.put("JEIS_HIBERNATE_JPA_TIME_SUM", new Integer(13));
		JVMInvocationDBHandle.typesColumns.put("JEIS_JDBC_TIME_SUM", new Integer(14));
		JVMInvocationDBHandle.typesColumns.put("JEIS_WS_TIME_SUM", new Integer(15));
		JVMInvocationDBHandle.typesColumns.put("JEIS_RMI_TIME_SUM", new Integer(16));
		JVMInvocationDBHandle.typesColumns.put("JEIS_SAP_RFC_TIME_SUM", new Integer(17));
		JVMInvocationDBHandle.typesColumns.put("JEIS_TUXEDO_TIME_SUM", new Integer(18));
		JVMInvocationDBHandle.typesColumns.put("JEIS_HTTP_CLIENT_TIME_SUM", new Integer(19));
		JVMInvocationDBHandle.typesColumns.put("JEIS_TYPE_1_TIME_SUM", new Integer(20));
		JVMInvocationDBHandle.typesColumns.put("JEIS_TYPE_2_TIME_SUM", new Integer(21));
		JVMInvocationDBHandle.typesColumns.put("JEIS_TYPE_3_TIME_SUM", new Integer(22));
		JVMInvocationDBHandle.typesColumns.put("JEIS_TYPE_4_TIME_SUM", new Integer(23));
		JVMInvocationDBHandle.typesColumns.put("JEIS_TYPE_5_TIME_SUM", new Integer(24));
		JVMInvocationDBHandle.typesColumns.put("JEIS_TYPE_6_TIME_SUM", new Integer(25));
		JVMInvocationDBHandle.typesColumns.put("JEIS_TYPE_7_TIME_SUM", new Integer(26));
		JVMInvocationDBHandle.typesColumns.put("JEIS_TYPE_8_TIME_SUM", new Integer(27));
		JVMInvocationDBHandle.typesColumns.put("JEIS_TYPE_9_TIME_SUM", new Integer(28));
		JVMInvocationDBHandle.typesColumns.put("JEIS_TYPE_10_TIME_SUM", new Integer(29));
		JVMInvocationDBHandle.typesColumns.put("JEIS_CUSTOM_SUM", new Integer(30));
		// The garbage tables are defined only outside .NET collector mode, the same condition
		// under which the constructor creates rows for them.
		if (!J2CPlugIn.isDotNetCollectorMode) {
			GarbageCollectionTable.defineTable();
			GarbageAlgorithmTable.defineTable();
		}
		JVMInvocationTable.defineTable();
	}
	
	public JVMInvocationDBHandle(final DataLoader dataLoader) {
		this(dataLoader, null);
	}
	
	public JVMInvocationDBHandle(final DataLoader dataLoader, final String hash) {
		this(dataLoader, hash, null);
	}
	
	/**
	 * A non-null, non-empty jvmName overrides the vendor reported by LogPlugIn; the vendor chosen
	 * here is used only in the debug message.
	 */
	public JVMInvocationDBHandle(final DataLoader dataLoader, final String hash, final Object jvmName) {
		this.loader = dataLoader;
		if (!J2CPlugIn.isDotNetCollectorMode) {
			String vendor = null;
			if (jvmName != null && jvmName.toString().length() > 0) {
				vendor = jvmName.toString();
			}
			else {
				vendor = LogPlugIn.getInstance().getVendor();
			}
			JVMInvocationDBHandle.trace.log(TraceLevel.DEBUG, new StringBuffer().append("------>In JVMINvocationDBHandle noOfMemoryPools = ").append(this.noOfMemoryPools).append(", jvm = ").append(vendor).toString());
			// Sized from noOfMemoryPools, which is still 5 for a new handle, so the array always
			// has five slots even after checkForExtraRows lowers the count.
			this.garbageCollectionRow = new DBRow[this.noOfMemoryPools];
			for (int i = 0; i < this.noOfMemoryPools; ++i) {
				// Each pool row is keyed by the hash plus its index, so hash "ab" gives "ab0" to
				// "ab4"; a null hash is appended as the text "null".
				this.garbageCollectionRow[i] = this.loader.createTableRow("PW_JEGC_GARBAGE_COLLECTION_S", new StringBuffer().append(hash).append(i).toString());
			}
			this.garbageAlgorithmRow = this.loader.createTableRow("PW_JEGA_GARBAGE_ALGORITHM_S", hash);
		}
		// Created in both modes, which is why the invocation-stat setters need no mode check.
		this.invocationStatRow = this.loader.createTableRow("PW_JEIS_INVOC_INST_STAT_S", hash);
	}
	
	public void clearFromDB() {
		this.loader.removeTableRow("PW_JEIS_INVOC_INST_STAT_S", this.invocationStatRow);
		if (!J2CPlugIn.isDotNetCollectorMode) {
			// Loops only up to the current count, so rows already removed by checkForExtraRows are
			// not removed a second time.
			for (int i = 0; i < this.noOfMemoryPools; ++i) {
				this.loader.removeTableRow("PW_JEGC_GARBAGE_COLLECTION_S", this.garbageCollectionRow[i]);
			}
			this.loader.removeTableRow("PW_JEGA_GARBAGE_ALGORITHM_S", this.garbageAlgorithmRow);
		}
	}
	
	public boolean isChild() {
		return false;
	}
	
	/**
	 * Setters with empty bodies accept the value and store nothing in any row of this handle.
	 */
	@Override
	public void setConnectivityType(final int value) {
	}
	
	@Override
	public void setContextHash(final String value) {
	}
	
	public void setInvocationPath(final String value) throws InvalidSubtreeException {
	}
	
	@Override
	public void setDepth(final int value) {
	}
	
	@Override
	public void setMaxServiceTime(final long value) {
		// A Long.MAX_VALUE input is not written, leaving column 5 with whatever it held before.
		if (value != Long.MAX_VALUE) {
			this.invocationStatRow.setValue(5, DataLoader.alignDuration(value).toString());
		}
	}
	
	@Override
	public void setWorkTime(final long value) {
	}
	
	@Override
	public void setWorkTimeMax(final long value) {
	}
	
	@Override
	public void setMinServiceTime(final long value) {
		this.invocationStatRow.setValue(6, DataLoader.alignDuration(value).toString());
	}
	
	@Override
	public void setInvocationCount(final long value) {
		// Columns 3 to 6 hold the invocation count, service time, maximum and minimum service
		// time; durations pass through alignDuration, while counts are plain decimal text.
		this.invocationStatRow.setValue(3, Long.toString(value));
	}
	
	@Override
	public void setType(final String value) {
	}
	
	@Override
	public void setName(final String value) {
	}
	
	public void setNameHash(final String value) {
	}
	
	public void setCallerDestinationHash(final String value) {
	}
	
	@Override
	public void setDestination(final String type, final String destination, final String url, final String owner, final String schema, final String requestName, final String queryTag) {
	}
	
	@Override
	public void setDestinationHash(final String destinationHash) {
	}
	
	public void setCallerNameHash(final String value) {
	}
	
	public void setRootNameHash(final String value) {
	}
	
	@Override
	public void setShortName(final String value) {
	}
	
	@Override
	public void setCallerContextHash(final String value) {
	}
	
	@Override
	public void setRootContextHash(final String value) {
	}
	
	@Override
	public void setTypeTimeSum(final String type, final long value) {
		// Example: "JEIS_JDBC_TIME_SUM" maps to column 14. A name missing from the map, null
		// included, is logged as a warning and its time goes to column 30, the custom-sum column.
		final Integer col = (Integer) getTypesColumns().get(type);
		if (col == null) {
			JVMInvocationDBHandle.trace.log(TraceLevel.WARNING, new StringBuffer().append("Got invalid type column, falling back to custom type: ").append(type).toString());
			this.invocationStatRow.setValue(30, DataLoader.alignDuration(value).toString());
		}
		else {
			this.invocationStatRow.setValue(col, DataLoader.alignDuration(value).toString());
		}
	}
	
	@Override
	public void setHasChildren(final boolean value) {
	}
	
	@Override
	public void setInstanceID(final String value) {
		// Column 0 of every row gets the same instance id, so all rows of this handle share it;
		// pool rows past the current count are skipped.
		this.invocationStatRow.setValue(0, value);
		if (!J2CPlugIn.isDotNetCollectorMode) {
			for (int i = 0; i < this.noOfMemoryPools; ++i) {
				this.garbageCollectionRow[i].setValue(0, value);
			}
			this.garbageAlgorithmRow.setValue(0, value);
		}
	}
	
	@Override
	public void setTimestamp(final String formattedTimestamp) {
		// Column 1 of every row carries the same timestamp, written under the same mode check as
		// the instance id.
		this.invocationStatRow.setValue(1, formattedTimestamp);
		if (!J2CPlugIn.isDotNetCollectorMode) {
			for (int i = 0; i < this.noOfMemoryPools; ++i) {
				this.garbageCollectionRow[i].setValue(1, formattedTimestamp);
			}
			this.garbageAlgorithmRow.setValue(1, formattedTimestamp);
		}
	}
	
	@Override
	public void setServiceTime(final long value) {
		this.invocationStatRow.setValue(4, DataLoader.alignDuration(value).toString());
	}
	
	@Override
	public void setTotalCPUTime(final long value) {
		// Columns 31 to 48 follow the type-sum block: CPU times, SLA counts, heap figures, CPU
		// usage, GC figures, availability and exception count.
		this.invocationStatRow.setValue(31, DataLoader.alignDuration(value).toString());
	}
	
	@Override
	public void setMaxCPUTime(final long value) {
		this.invocationStatRow.setValue(32, DataLoader.alignDuration(value).toString());
	}
	
	@Override
	public void setCPUWorkTime(final long value) {
	}
	
	public void setOkSLACount(final long value) {
		this.invocationStatRow.setValue(33, Long.toString(value));
	}
	
	public void setNearSLACount(final long value) {
		this.invocationStatRow.setValue(34, Long.toString(value));
	}
	
	public void setExceedSLACount(final long value) {
		this.invocationStatRow.setValue(35, Long.toString(value));
	}
	
	public void setMemoryUsedHeap(final long value) {
		this.invocationStatRow.setValue(36, Long.toString(value));
	}
	
	public void setMemoryFreeHeap(final long value) {
		this.invocationStatRow.setValue(37, Long.toString(value));
	}
	
	public void setMemoryMaxHeapSize(final long value) {
		this.invocationStatRow.setValue(38, Long.toString(value));
	}
	
	public void setMemoryMaxHeapUsed(final long value) {
		this.invocationStatRow.setValue(39, Long.toString(value));
	}
	
	public void setMemoryMinHeapUsed(final long value) {
		this.invocationStatRow.setValue(40, Long.toString(value));
	}
	
	public void setCpuUsage(final double value) {
		this.invocationStatRow.setValue(41, Double.toString(value));
	}
	
	public void setGcMajorTime(final long value) {
		this.invocationStatRow.setValue(43, DataLoader.alignDuration(value).toString());
	}
	
	public void setGcExecuteTime(final long value) {
		this.invocationStatRow.setValue(44, DataLoader.alignDuration(value).toString());
	}
	
	public void setGcMajorCount(final long value) {
		this.invocationStatRow.setValue(45, Long.toString(value));
	}
	
	public void setGcByteCount(final long value) {
		this.invocationStatRow.setValue(46, Long.toString(value));
	}
	
	public void setAvailibility(final long value) {
		this.invocationStatRow.setValue(47, Long.toString(value));
	}
	
	public void setJvmName(final String value) {
		// Writes column 3 of each pool row up to the current count and of the algorithm row.
		for (int i = 0; i < this.noOfMemoryPools; ++i) {
			JVMInvocationDBHandle.trace.log(TraceLevel.DEBUG, new StringBuffer().append("------------>In JVMInvocationDBHandle. Setting JVMName = ").append(value).append(" for garbage collection row = ").append(i).toString());
			this.garbageCollectionRow[i].setValue(3, value);
		}
		this.garbageAlgorithmRow.setValue(3, value);
	}
	
	public void setCollectorName(final String value) {
		this.garbageAlgorithmRow.setValue(4, value);
	}
	
	/**
	 * Each list setter first passes the list size to checkForExtraRows, then copies element i into
	 * pool row i. Elements past the current count are ignored, and each element is cast to String.
	 */
	public void setMemoryPoolName(final List value) {
		if (value != null) {
			this.checkForExtraRows(value.size());
		}
		for (int i = 0; i < this.noOfMemoryPools; ++i) {
			this.garbageCollectionRow[i].setValue(4, (String) value.get(i));
		}
	}
	
	public void setCollectorFrequency(final long value) {
		this.garbageAlgorithmRow.setValue(5, Long.toString(value));
	}
	
	// Drops the garbage collection rows beyond the reported pool count and shrinks the shared pool count.
	private void checkForExtraRows(final int size) {
		if (size < this.noOfMemoryPools) {
			// Works from the top down. With a count of 5 and a size of 3, it removes rows 4 and 3
			// and stops when i reaches 3. A size of 0 removes all five rows, after which every
			// pool loop writes nothing.
			for (int i = this.noOfMemoryPools; i > size; --i) {
				this.loader.removeTableRow("PW_JEGC_GARBAGE_COLLECTION_S", this.garbageCollectionRow[i - 1]);
				JVMInvocationDBHandle.trace.log(TraceLevel.DEBUG, new StringBuffer().append("---->In JVMInvocationDBHandle, removing row = ").append(i - 1).append(" for Garbage Collection table.").toString());
			}
			// Only this handle's count is lowered; other handles keep their own rows and counts.
			this.noOfMemoryPools = size;
		}
	}
	
	/**
	 * Same pattern as setMemoryPoolName, writing column 5 of each pool row.
	 */
	public void setMemoryPoolInit(final List value) {
		if (value != null) {
			this.checkForExtraRows(value.size());
		}
		for (int i = 0; i < this.noOfMemoryPools; ++i) {
			this.garbageCollectionRow[i].setValue(5, (String) value.get(i));
		}
	}
	
	/**
	 * Same pattern, writing column 6.
	 */
	public void setMemoryPoolUsed(final List value) {
		if (value != null) {
			this.checkForExtraRows(value.size());
		}
		for (int i = 0; i < this.noOfMemoryPools; ++i) {
			this.garbageCollectionRow[i].setValue(6, (String) value.get(i));
		}
	}
	
	/**
	 * Same pattern, writing column 7.
	 */
	public void setMemoryPoolCommitted(final List value) {
		if (value != null) {
			this.checkForExtraRows(value.size());
		}
		for (int i = 0; i < this.noOfMemoryPools; ++i) {
			this.garbageCollectionRow[i].setValue(7, (String) value.get(i));
		}
	}
	
	/**
	 * Same pattern, writing column 8.
	 */
	public void setMemoryPoolMax(final List value) {
		if (value != null) {
			this.checkForExtraRows(value.size());
		}
		for (int i = 0; i < this.noOfMemoryPools; ++i) {
			this.garbageCollectionRow[i].setValue(8, (String) value.get(i));
		}
	}
	
	/**
	 * Returns the static map itself, not a copy, so a change made through it affects every handle.
	 */
	protected static Map getTypesColumns() {
		return JVMInvocationDBHandle.typesColumns;
	}
	
	public void setTimesliceSize(String value) {
		// Column 2 of every row holds the timeslice size; the pool loop runs only up to the
		// current count.
		invocationStatRow.setValue(2, value);
		if (!J2CPlugIn.isDotNetCollectorMode) {
		for (int i = 0; i < this.noOfMemoryPools; ++i) {
			this.garbageCollectionRow[i].setValue(2, value);
		}
		this.garbageAlgorithmRow.setValue(2, value);
		}
	}
	
	@Override
	public void setExceptionsCount(final long value) {
		this.invocationStatRow.setValue(48, Long.toString(value));
	}
	
	public void setCpuUsageMax(double value) {
		this.invocationStatRow.setValue(42, Double.toString(value));
	}
	
	/**
	 * Wraps a ClassNotFoundException in a NoClassDefFoundError whose cause is the original, so
	 * resolving the trace class fails with an Error instead of a checked exception.
	 */
	static Class classForName(final String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}
}
