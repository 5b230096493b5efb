/*
 * Builds the ordered column lists for the console's tables. Each getter fills a list in display
 * order and returns it as a Column array, so the order of add calls is the left-to-right column
 * order. The int passed to each Column matches a DataObject ID constant; for example, 13 is
 * ID_EXECUTION_TIME. A true specialColumns flag inserts accumulated and change variants, and
 * isAdministrator decides whether byte code length columns appear. The single shared instance is
 * created when the class loads.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
	/**
	 * Cached Class for java.lang.Boolean, set on first use by the ternaries in the column builders
	 * and reused on every later call.
	 */
	static Class booleanClass;
	private static Configuration instance;

	static {
		// Created eagerly in the static initializer, so getInstance never returns null. The
		// private constructor stops any second instance.
		instance = new Configuration();
	}

	public static Configuration getInstance() {
		return instance;
	}

	private Configuration() {
	}

	/**
	 * With specialColumns false this yields 11 columns: four Boolean flags, four name columns,
	 * Invocation Count, Execution Time and Work Time. True adds 14 more, for 25 in all. Each
	 * accumulated/change pair sits just before its base column.
	 */
	public Column[] getMethodTableColumns(boolean specialColumns) {
		List columns = new ArrayList();
		// The three-argument form passes a value class. Here all four flag columns, including the
		// two "Client Type" ones (IDs 49 and 50), are typed Boolean.
		columns.add(new Column("Correlation Enabled",
				(booleanClass == null) ? (booleanClass = loadClass("java.lang.Boolean"))
						: booleanClass, 34));
		columns.add(new Column("Correlation Client Type",
				(booleanClass == null) ? (booleanClass = loadClass("java.lang.Boolean"))
						: booleanClass, 49));
		columns
				.add(new Column("Logging Enabled",
						(booleanClass == null) ? (booleanClass = loadClass("java.lang.Boolean"))
								: booleanClass, 35));
		columns
				.add(new Column("Logging Client Type",
						(booleanClass == null) ? (booleanClass = loadClass("java.lang.Boolean"))
								: booleanClass, 50));
		columns.add(new Column("Class Name", 1));
		columns.add(new Column("Modifiers", 4));
		columns.add(new Column("Method Name", 2));
		columns.add(new Column("Signature", 3));
		if (specialColumns) {
			columns.add(new Column("Invocation Count (Accumulated)", 12));
			columns.add(new Column("Invocation Count (Change)", 11));
		}
		columns.add(new Column("Invocation Count", 10));
		if (specialColumns) {
			columns.add(new Column("Execution Time (Accumulated)", 15));
			columns.add(new Column("Execution Time (Change)", 14));
		}
		columns.add(new Column("Execution Time", 13));
		// Unlike invocation count and execution time, both data collection groups, including their
		// plain columns 40 and 37, appear only when specialColumns is true.
		if (specialColumns) {
			columns.add(new Column("Data Collection Count (Accumulated)", 42));
			columns.add(new Column("Data Collection Count (Change)", 41));
			columns.add(new Column("Data Collection Count", 40));
		}
		if (specialColumns) {
			columns.add(new Column("Data Collection Time (Accumulated)", 39));
			columns.add(new Column("Data Collection Time (Change)", 38));
			columns.add(new Column("Data Collection Time", 37));
		}
		columns.add(new Column("Work Time", 16));
		// ID 33 (ID_TOTAL_METHOD_INVOCATION_EXECUTION_TIME) is shown under the label "Callee Work
		// Time".
		if (specialColumns) {
			columns.add(new Column("Callee Work Time", 33));
			columns.add(new Column("Relative Execution Time", 31));
			columns.add(new Column("Relative Work Time", 32));
			columns.add(new Column("Average Response Time", 17));
		}
		return (Column[]) columns.toArray(new Column[0]);
	}

	/**
	 * Yields 9 columns without specialColumns and 15 with it. There are no correlation columns
	 * here, only the two logging flags.
	 */
	public Column[] getMethodCalleeTableColumns(boolean specialColumns) {
		List columns = new ArrayList();
		columns
				.add(new Column("Logging Enabled",
						(booleanClass == null) ? (booleanClass = loadClass("java.lang.Boolean"))
								: booleanClass, 35));
		columns
				.add(new Column("Logging Client Type",
						(booleanClass == null) ? (booleanClass = loadClass("java.lang.Boolean"))
								: booleanClass, 50));
		columns.add(new Column("Class Name", 1));
		columns.add(new Column("Call Type", 20));
		columns.add(new Column("Method Name", 2));
		// "Callee #" shows ID_INDEX (43).
		columns.add(new Column("Callee #", 43));
		columns.add(new Column("Signature", 3));
		if (specialColumns) {
			columns.add(new Column("Invocation Count (Accumulated)", 12));
			columns.add(new Column("Invocation Count (Change)", 11));
		}
		columns.add(new Column("Invocation Count", 10));
		if (specialColumns) {
			columns.add(new Column("Execution Time (Accumulated)", 15));
			columns.add(new Column("Execution Time (Change)", 14));
		}
		columns.add(new Column("Execution Time", 13));
		if (specialColumns) {
			columns.add(new Column("Relative Execution Time", 31));
			columns.add(new Column("Average Response Time", 17));
		}
		return (Column[]) columns.toArray(new Column[0]);
	}

	/**
	 * The name columns use the caller IDs 23–25 rather than 1–3, so they show the calling method.
	 * The counts share IDs 10 and 13 with the other tables. This yields 6 columns, or 11 with
	 * specialColumns.
	 */
	public Column[] getMethodCallerTableColumns(boolean specialColumns) {
		List columns = new ArrayList();
		columns.add(new Column("Class Name", 23));
		columns.add(new Column("Call Type", 20));
		columns.add(new Column("Method Name", 24));
		columns.add(new Column("Signature", 25));
		if (specialColumns) {
			columns.add(new Column("Invocation Count (Accumulated)", 12));
			columns.add(new Column("Invocation Count (Change)", 11));
		}
		columns.add(new Column("Invocation Count", 10));
		if (specialColumns) {
			columns.add(new Column("Execution Time (Accumulated)", 15));
			columns.add(new Column("Execution Time (Change)", 14));
		}
		columns.add(new Column("Execution Time", 13));
		if (specialColumns) {
			columns.add(new Column("Average Response Time", 17));
		}
		return (Column[]) columns.toArray(new Column[0]);
	}

	public Column[] getMethodComplexityTableColumns() {
		List columns = new ArrayList();
		columns.add(new Column("Class Name", 1));
		columns.add(new Column("Method Name", 2));
		columns.add(new Column("Signature", 3));
		columns.add(new Column("Instruction Count", 27));
		columns.add(new Column("Invoke Count", 28));
		columns.add(new Column("Branch Count", 29));
		columns.add(new Column("Backward Branch Count", 30));
		// ID 48 is ID_MONITOR_ENTER_INSTRUCTION_COUNT, shown as "Synchronized Blocks".
		columns.add(new Column("Synchronized Blocks", 48));
		return (Column[]) columns.toArray(new Column[0]);
	}

	public Column[] getMethodOverridesTableColumns() {
		List columns = new ArrayList();
		columns.add(new Column("Class Name", 1));
		columns.add(new Column("Modifiers", 4));
		columns.add(new Column("Method Name", 2));
		columns.add(new Column("Signature", 3));
		columns.add(new Column("Invocation Count", 10));
		columns.add(new Column("Execution Time", 13));
		columns.add(new Column("Work Time", 16));
		columns.add(new Column("Average Response Time", 17));
		return (Column[]) columns.toArray(new Column[0]);
	}

	public Column[] getMethodInstrumentationTableColumns() {
		List columns = new ArrayList();
		columns.add(new Column("Class Name", 1));
		columns.add(new Column("Modifiers", 4));
		columns.add(new Column("Method Name", 2));
		columns.add(new Column("Signature", 3));
		columns.add(new Column("Instrumentation", 36));
		return (Column[]) columns.toArray(new Column[0]);
	}

	public Column[] getClassDetailTableColumns() {
		List columns = new ArrayList();
		columns.add(new Column("Class Name", 1));
		columns.add(new Column("Modifiers", 4));
		columns.add(new Column("Metrics Classes", 51));
		// The four byte code columns are added only for an administrator. They use IDs 5, 6, 8 and
		// 9.
		if (isAdministrator()) {
			columns.add(new Column("Byte Code Length", 5));
			columns
					.add(new Column("Byte Code Length (Instrumented)",
							6));
			columns.add(new Column("Byte Code Length (Total)", 8));
			columns.add(new Column("Byte Code Bloat", 9));
		}
		return (Column[]) columns.toArray(new Column[0]);
	}

	public Column[] getPackageDetailTableColumns() {
		List columns = new ArrayList();
		columns.add(new Column("Package Name", 0));
		columns.add(new Column("Total Invocation Count", 10));
		columns.add(new Column("Total Execution Time", 13));
		columns.add(new Column("Total Work Time", 16));
		columns.add(new Column("Maximum Average Response Time", 18));
		if (isAdministrator()) {
			columns.add(new Column("Byte Code Length", 5));
			columns
					.add(new Column("Byte Code Length (Instrumented)",
							6));
			columns.add(new Column("Byte Code Length (Total)", 8));
			columns.add(new Column("Byte Code Bloat", 9));
		}
		return (Column[]) columns.toArray(new Column[0]);
	}

	/**
	 * Reads the property on every call, so tables built later follow a changed value. An unset
	 * property counts as administrator. Otherwise the match is exact and case-sensitive:
	 * "Administrator" returns false.
	 */
	public boolean isAdministrator() {
		String user = BootstrapProperties.getInstance().getProperty(
				"indepth.j2ee.console.user");
		return (user == null || "administrator".equals(user));
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, keeping the
	 * original exception as its cause.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException exception) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
		}
	}
}
