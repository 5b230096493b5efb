/*
 * Base for rows shown in console tables, where every cell is read by an integer ID through
 * getValue. The typed helpers convert loosely: a value that is not a Boolean or Number reads as
 * false or 0 instead of throwing. The typed setters route through setValue, which does nothing
 * here, so subclasses that store values must override it.
 */
package com.sydalia.javaperf.heatseeker.console;

import java.io.Serializable;

public abstract class DataObject implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * IDs run from 0 to 51 with no 7. Configuration passes these numbers to Column to choose which
	 * value each column shows.
	 */
	public static final int ID_PACKAGE_NAME = 0;
	public static final int ID_CLASS_NAME = 1;
	public static final int ID_METHOD_NAME = 2;
	public static final int ID_SIGNATURE = 3;
	public static final int ID_MODIFIERS = 4;
	public static final int ID_BYTE_CODE_LENGTH_BEFORE_INSTRUMENTATION = 5;
	public static final int ID_BYTE_CODE_LENGTH_AFTER_INSTRUMENTATION = 6;
	public static final int ID_TOTAL_BYTE_CODE_LENGTH_AFTER_INSTRUMENTATION = 8;
	public static final int ID_BYTE_CODE_BLOAT = 9;
	public static final int ID_INVOCATION_COUNT = 10;
	public static final int ID_INVOCATION_COUNT_CHANGE = 11;
	public static final int ID_INVOCATION_COUNT_ACCUMULATED = 12;
	public static final int ID_EXECUTION_TIME = 13;
	public static final int ID_EXECUTION_TIME_CHANGE = 14;
	public static final int ID_EXECUTION_TIME_ACCUMULATED = 15;
	public static final int ID_WORK_TIME = 16;
	public static final int ID_AVERAGE_RESPONSE_TIME = 17;
	public static final int ID_MAXIMUM_AVERAGE_RESPONSE_TIME = 18;
	public static final int ID_INSTRUMENTED = 19;
	public static final int ID_CALL_TYPE = 20;
	public static final int ID_INDIRECT_CALLER = 21;
	public static final int ID_INDIRECT_CALLEE = 22;
	public static final int ID_CALLER_CLASS_NAME = 23;
	public static final int ID_CALLER_METHOD_NAME = 24;
	public static final int ID_CALLER_SIGNATURE = 25;
	public static final int ID_HIDDEN = 26;
	public static final int ID_INSTRUCTION_COUNT = 27;
	public static final int ID_INVOKE_COUNT = 28;
	public static final int ID_BRANCH_COUNT = 29;
	public static final int ID_BACKWARD_BRANCH_COUNT = 30;
	public static final int ID_RELATIVE_EXECUTION_TIME = 31;
	public static final int ID_RELATIVE_WORK_TIME = 32;
	public static final int ID_TOTAL_METHOD_INVOCATION_EXECUTION_TIME = 33;
	public static final int ID_CORRELATION_ENABLED = 34;
	public static final int ID_LOGGING_ENABLED = 35;
	public static final int ID_INSTRUMENTATION = 36;
	public static final int ID_DATA_COLLECTION_TIME = 37;
	public static final int ID_DATA_COLLECTION_TIME_CHANGE = 38;
	public static final int ID_DATA_COLLECTION_TIME_ACCUMULATED = 39;
	public static final int ID_DATA_COLLECTION_COUNT = 40;
	public static final int ID_DATA_COLLECTION_COUNT_CHANGE = 41;
	public static final int ID_DATA_COLLECTION_COUNT_ACCUMULATED = 42;
	public static final int ID_INDEX = 43;
	public static final int ID_HOST_NAME = 44;
	public static final int ID_PORT = 45;
	public static final int ID_PROTOCOL = 46;
	public static final int ID_CLASS_AND_METHOD_NAME = 47;
	public static final int ID_MONITOR_ENTER_INSTRUCTION_COUNT = 48;
	public static final int ID_CORRELATION_CLIENT_TYPE = 49;
	public static final int ID_LOGGING_CLIENT_TYPE = 50;
	public static final int ID_METRICS_CLASS_COUNT = 51;

	protected DataObject() {
	}

	/**
	 * Subclasses decide what each ID returns. An unsupported ID reads as false or 0 through the
	 * typed getters if it returns null.
	 */
	public abstract Object getValue(int id);

	/**
	 * Does nothing by default, so setBoolean, setInt and setLong have no effect on a subclass that
	 * does not override this.
	 */
	public void setValue(int id, Object value) {
	}

	public boolean getBoolean(int id) {
		return getBoolean(getValue(id));
	}

	public static boolean getBoolean(Object object) {
		// Only a value equal to Boolean.TRUE counts. Null, Boolean.FALSE and the String "true" all
		// give false.
		return Boolean.TRUE.equals(object);
	}

	public void setBoolean(int id, boolean value) {
		setValue(id, value ? Boolean.TRUE : Boolean.FALSE);
	}

	public int getInt(int id) {
		return getInt(getValue(id));
	}

	public static int getInt(Object object) {
		// A Long is narrowed by intValue, so 3000000000L reads as -1294967296. Null or any
		// non-Number gives 0.
		return (object instanceof Number) ? ((Number) object).intValue() : 0;
	}

	public void setInt(int id, int value) {
		setValue(id, new Integer(value));
	}

	public long getLong(int id) {
		return getLong(getValue(id));
	}

	public static long getLong(Object object) {
		// A Double is truncated toward zero, so 2.9 reads as 2. Null or any non-Number gives 0L.
		return (object instanceof Number) ? ((Number) object).longValue() : 0L;
	}

	public void setLong(int id, long value) {
		setValue(id, new Long(value));
	}
}
