/*
 * Describes the JVM invocation activity table as three parallel arrays indexed by column position
 * (names, defaults, validators). defineTable builds the single instance on its first call and
 * registers it with DataLoader; calls after that find the instance already set and do nothing.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DBConstants;
import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.ActivityTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;

/**
 * 
 *         This table definition is of the activity table
 *         PW_JEIS_INVOC_INST_STAT_S, one row a JVM, columns in the order of
 *         the JVM_*_COL indexes of DBConstants.
 */
public class JVMInvocationTable extends ActivityTableDefinition {

	/**
	 * Null until the first defineTable call; nothing shown here resets it.
	 */
	private static JVMInvocationTable instance = null;

	/**
	 * Protected, so outside subclasses an instance comes only from defineTable; the three arrays
	 * must have the same length and column order.
	 */
	protected JVMInvocationTable(String tableName, String[] columns, String[] defaultValues, Validator[] validators) {
		super(tableName, columns, defaultValues, validators);
	}

	/**
	 * Define the table and store the instance
	 */
	public static void defineTable() {
		// Later calls skip both building and registering, so DataLoader is not handed a second
		// definition from here.
		if (instance == null) {
			String[] tableColumns = new String[] {
					DBConstants.JVM_JEIS_PWII_INSTANCE_ID,
					DBConstants.JVM_JEIS_TIMESTAMP,
					DBConstants.JVM_JEIS_MINUTES_COUNT_SUM,
					DBConstants.JVM_JEIS_INVOCATIONS_COUNT_SUM,
					DBConstants.JVM_JEIS_SERVICE_TIME_SUM,
					DBConstants.JVM_JEIS_SERVICE_TIME_MAX,
					DBConstants.JVM_JEIS_SERVICE_TIME_MIN,
					DBConstants.JVM_JEIS_WORK_TIME_SUM,
					DBConstants.JVM_JEIS_HTTP_TIME_SUM,
					DBConstants.JVM_JEIS_STRUTS_TIME_SUM,
					DBConstants.JVM_JEIS_SPRING_TIME_SUM,
					DBConstants.JVM_JEIS_EJB_TIME_SUM,
					DBConstants.JVM_JEIS_LOCK_TIME_SUM,
					DBConstants.JVM_JEIS_HIBERNATE_JPA_TIME_SUM,
					DBConstants.JVM_JEIS_JDBC_TIME_SUM,
					DBConstants.JVM_JEIS_WS_TIME_SUM,
					DBConstants.JVM_JEIS_RMI_TIME_SUM,
					DBConstants.JVM_JEIS_SAP_RFC_TIME_SUM,
					DBConstants.JVM_JEIS_TUXEDO_TIME_SUM,
					DBConstants.JVM_HTTP_CLIENT_TIME_SUM,
					DBConstants.JVM_JEIS_TYPE_1_TIME_SUM,
					DBConstants.JVM_JEIS_TYPE_2_TIME_SUM,
					DBConstants.JVM_JEIS_TYPE_3_TIME_SUM,
					DBConstants.JVM_JEIS_TYPE_4_TIME_SUM,
					DBConstants.JVM_JEIS_TYPE_5_TIME_SUM,
					DBConstants.JVM_JEIS_TYPE_6_TIME_SUM,
					DBConstants.JVM_JEIS_TYPE_7_TIME_SUM,
					DBConstants.JVM_JEIS_TYPE_8_TIME_SUM,
					DBConstants.JVM_JEIS_TYPE_9_TIME_SUM,
					DBConstants.JVM_JEIS_TYPE_10_TIME_SUM,
					DBConstants.JVM_JEIS_CUSTOM_SUM,
					DBConstants.JVM_JEIS_CPU_TIME_SUM,
					DBConstants.JVM_JEIS_CPU_TIME_MAX,
					DBConstants.JVM_JEIS_GREEN_SUM,
					DBConstants.JVM_JEIS_YELLOW_SUM,
					DBConstants.JVM_JEIS_RED_SUM,
					DBConstants.JVM_JEIS_MEM_USED_HEAP_AVG,
					DBConstants.JVM_JEIS_MEM_FREE_HEAP_AVG,
					DBConstants.JVM_JEIS_MEM_HEAP_SIZE_MAX,
					DBConstants.JVM_JEIS_MEM_HEAP_USED_MAX,
					DBConstants.JVM_JEIS_MEM_HEAP_USED_MIN,
					DBConstants.JVM_JEIS_CPU_USAGE_AVG,
					DBConstants.JVM_JEIS_CPU_USAGE_MAX,
					DBConstants.JVM_JEIS_GC_MAJOR_TIME_SUM,
					DBConstants.JVM_JEIS_GC_EXECUTE_TIME_SUM,
					DBConstants.JVM_JEIS_GC_MAJOR_COUNT_SUM,
					DBConstants.JVM_JEIS_GC_BYTE_COUNT_SUM,
					DBConstants.JVM_JEIS_AVAILABILITY_SUM,
					DBConstants.JVM_JEIS_EXCEPTIONS_COUNT_SUM
					};
			// The instance id, timestamp and minutes count have no default; every measure
			// defaults to "0".
			String[] defaultValues = new String[tableColumns.length];
			// With 49 columns, indexes 3 to 48 get "0" while indexes 0, 1 and 2 stay null; putting
			// a new column before index 3 would shift which column loses its default.
			Arrays.fill(defaultValues, 3, defaultValues.length, "0");

			Validator[] validators = new Validator[tableColumns.length];
			// One shared NullValidator instance fills every slot, so the validator array always
			// matches the column count.
			Arrays.fill(validators, NullValidator.getInstance());

			// The table name comes from DBConstants; the instance is stored before registration,
			// so the null check above sees it from then on.
			instance = new JVMInvocationTable(DBConstants.TABLE_INSTANCE_INVOCATION_STAT, tableColumns,
					defaultValues, validators);

			// Register with the data loader
			DataLoader.defineTable(instance);
		}
	}
}
