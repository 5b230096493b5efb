/*
 * Builds the single InvocationStatTable definition for PW_JEIS_INVOCATIONS_STAT_S, the widest
 * table here with 52 columns, on the first defineTable call and registers it with DataLoader.
 * Columns, defaults and validators correspond by index, so validators[11] is JEIS_INVOCATION_TYPE
 * and validators[49] is JEIS_ENTRY_EXIT_POINT. Adding or removing a column before either one
 * shifts those indices, and all three arrays must be edited together. Unlike the other
 * definitions, the constructor is private, so only defineTable can create an instance.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.ActivityTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.EnumValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.StringLengthValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 *         This table definition is of the activity table
 *         PW_JEIS_INVOCATIONS_STAT_S.
 * 
 */
public class InvocationStatTable extends ActivityTableDefinition {

	private static InvocationStatTable instance = null;

	private InvocationStatTable(String tableName, String[] columns, String[] defaultValues, Validator[] validators) {
		super(tableName, columns, defaultValues, validators);
	}

	/**
	 * Define the table and store the instance
	 */
	public static void defineTable() {
		// A stored instance makes later calls return immediately.
		if (instance == null) {
			// Initialize the definitions;
			String[] tableColumns = new String[] { "JEIS_PWII_INSTANCE_ID",
					"JEIS_TIMESTAMP",
					"JEIS_MINUTES_COUNT_SUM",
					"JEIS_CONTEXT",
					"JEIS_NAME_HASH",
					"JEIS_CALLER_CONTEXT",
					"JEIS_CALLER_NAME_HASH",
					"JEIS_ROOT_CONTEXT",
					"JEIS_ROOT_NAME_HASH",
					"JEIS_INVOCATION_PATH",
					"JEIS_URI_ACTION_CODE",
					"JEIS_INVOCATION_TYPE",
					"JEIS_INVOCATIONS_COUNT_SUM",
					"JEIS_SERVICE_TIME_SUM",
					"JEIS_SERVICE_TIME_MAX", 
					"JEIS_SERVICE_TIME_MIN", 
					"JEIS_WORK_TIME_SUM",
					"JEIS_WORK_TIME_MAX",
					"JEIS_HTTP_TIME_SUM",
					"JEIS_STRUTS_TIME_SUM",
					"JEIS_SPRING_TIME_SUM",
					"JEIS_EJB_TIME_SUM",
					"JEIS_LOCK_TIME_SUM",
					"JEIS_HIBERNATE_JPA_TIME_SUM",
					"JEIS_JDBC_TIME_SUM",
					"JEIS_WS_TIME_SUM",
					"JEIS_RMI_TIME_SUM",
					"JEIS_SAP_RFC_TIME_SUM",
					"JEIS_TUXEDO_TIME_SUM",
					"JEIS_HTTP_CLIENT_TIME_SUM",
					"JEIS_TYPE_1_TIME_SUM",
					"JEIS_TYPE_2_TIME_SUM",
					"JEIS_TYPE_3_TIME_SUM",
					"JEIS_TYPE_4_TIME_SUM",
					"JEIS_TYPE_5_TIME_SUM",
					"JEIS_TYPE_6_TIME_SUM",
					"JEIS_TYPE_7_TIME_SUM",
					"JEIS_TYPE_8_TIME_SUM",
					"JEIS_TYPE_9_TIME_SUM",
					"JEIS_TYPE_10_TIME_SUM",					
					"JEIS_CUSTOM_SUM",
					"JEIS_CPU_TIME_SUM",
					"JEIS_CPU_TIME_MAX",
					"JEIS_CPU_WORK_TIME_SUM",
					"JEIS_GREEN_SUM",
					"JEIS_YELLOW_SUM",
					"JEIS_RED_SUM",
					"JEIS_HAS_CHILD_MAX",
					"JEIS_DEPTH_MAX",
					"JEIS_ENTRY_EXIT_POINT",
					"JEIS_EXCEPTIONS_COUNT_SUM",
					"JEIS_DESTINATION_HV"
					};
			// The first ten columns (indices 0 to 9) and JEIS_INVOCATION_TYPE at index 11 have
			// null defaults. JEIS_URI_ACTION_CODE at index 10 defaults to "10" and
			// JEIS_HAS_CHILD_MAX at index 47 to "F". Every other column, including all the time
			// sums, defaults to "0", which gives 52 entries.
			String[] defaultValues = new String[] {
					null, // "_PWII_INSTANCE_ID",
					null, // "_TIMESTAMP", 
					null, // "_MINUTES_COUNT_SUM" 
					null, // "_CONTEXT",
					null, // "_NAME_HASH",
					null, // "_CALLER_CONTEXT",
					null, // "_CALLER_NAME_HASH",
					null, // "_ROOT_CONTEXT",
					null, // "_ROOT_NAME_HASH",
					null, // "_INVOCATION_PATH",
					"10", // "_URI_ACTION_CODE",
					null, // "_INVOCATION_TYPE",
					"0", // "_INVOCATIONS_COUNT_SUM,
					"0", // "_SERVICE_TIME_SUM",
					"0", // "_SERVICE_TIME_MAX", 
					"0", // "_SERVICE_TIME_MIN", 
					"0", // "_WORK_TIME_SUM",
					"0", // "_WORK_TIME_MAX",
					"0", // "_HTTP_TIME_SUM",
					"0", // "_STRUTS_TIME_SUM",
					"0", // "_SPRING_TIME_SUM",
					"0", // "_EJB_TIME_SUM",
					"0", // "_LOCK_TIME_SUM",
					"0", // "_HIBERNATE_JPA_TIME_SUM",
					"0", // "_JDBC_TIME_SUM",
					"0", // "_WS_TIME_SUM",
					"0", // "_RMI_TIME_SUM",
					"0", // "_SAP_RFC_TIME_SUM",
					"0", // "_TUXEDO_TIME_SUM",
					"0", // "_HTTP_CLIENT_TIME_SUM",
					"0", // "_TYPE_1_TIME_SUM",
					"0", // "_TYPE_2_TIME_SUM",
					"0", // "_TYPE_3_TIME_SUM",
					"0", // "_TYPE_4_TIME_SUM",
					"0", // "_TYPE_5_TIME_SUM",
					"0", // "_TYPE_6_TIME_SUM",
					"0", // "_TYPE_7_TIME_SUM", 
					"0", // "_TYPE_8_TIME_SUM", 
					"0", // "_TYPE_9_TIME_SUM", 
					"0", // "_TYPE_10_TIME_SUM", 
					"0", // "_CUSTOM_SUM",
					"0", // "_CPU_TIME_SUM",
					"0", // "_CPU_TIME_MAX",
					"0", // "_CPU_WORK_TIME_SUM",
					"0", // "_GREEN_SUM",
					"0", // "_YELLOW_SUM",
					"0", // "_RED_SUM",
					"F", // "_HAS_CHILD_MAX",
					"0", // "_DEPTH_MAX",  
					"0", // "_ENTRY_EXIT_POINT",
					"0", // "_EXCEPTIONS_COUNT_SUM",
					"0" // "_DESTINATION_HV"
			};

			Validator[] validators = new Validator[tableColumns.length];
			// One shared NullValidator goes into all 52 slots; only indices 11 and 49 are replaced
			// below.
			Arrays.fill(validators, NullValidator.getInstance());

			// Initialize validations
			validators[11] = new StringLengthValidator(255, "Invocation Type"); // JEIS_INVOCATION_TYPE
			// The raw Set is filled with String elements built by Integer.toString, so it holds
			// the texts "1", "2" and "0" rather than Integer objects, and any membership check
			// against it works on string values.
			Set entryExitPointValues = new HashSet();
			entryExitPointValues.add(Integer.toString(1));
			entryExitPointValues.add(Integer.toString(2));
			entryExitPointValues.add(Integer.toString(0));
			// The EnumValidator also receives "0", which is the same text set as this column's
			// default at index 49 of defaultValues.
			validators[49] = new EnumValidator(entryExitPointValues, Integer.toString(0), // "_ENTRY_EXIT_POINT"
					"exit entry connectivity type"); // JEIS_ENTRY_EXIT_POINT

			// The 52 columns, 52 defaults and 52 validators must be equal in length here, because
			// TableDefinition's constructor rejects arrays of different lengths.
			instance = new InvocationStatTable("PW_JEIS_INVOCATIONS_STAT_S", tableColumns, defaultValues,
					validators);

			// Register with the data loader
			DataLoader.defineTable(instance);

		}
	}
}
