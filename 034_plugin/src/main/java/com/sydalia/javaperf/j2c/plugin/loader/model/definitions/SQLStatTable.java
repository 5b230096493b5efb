/*
 * Defines the PW_JESS_SQL_STAT_S activity table once, with fourteen columns, their defaults and
 * validators, and passes it to DataLoader.defineTable. The static instance field is set before
 * that call, so later defineTable calls return at once.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.ActivityTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.StringLengthValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;
import com.sydalia.javaperf.sql.SQLDatabase;

import java.util.Arrays;

/**
 * Definition of SQL statistics table.
 */
public class SQLStatTable extends ActivityTableDefinition {

	private static SQLStatTable instance = null;

	protected SQLStatTable(String name, String[] columns,
			String[] defaultValues, Validator[] validators) {
		super(name, columns, defaultValues, validators);
	}

	public static void defineTable() {
		if (instance == null) {
			String[] tableColumns = { "JESS_PWII_INSTANCE_ID", "JESS_TIMESTAMP",
					"JESS_MINUTES_COUNT_SUM", 
					"JESS_CONTEXT", "JESS_SQL_HASH",
					"JESS_DB_TYPE", "JESS_SERVER_NAME", "JESS_DB_NAME",
					"JESS_SERVICE_TIME_SUM", "JESS_SERVICE_TIME_MAX",
					"JESS_INVOCATIONS_COUNT_SUM", "JESS_DEPTH_MAX", 
					"JESS_EXIT_POINT_INSTANCE_ID", "JESS_DESTINATION_HV"};
			// Position 5 lines up with JESS_DB_TYPE, the only column whose default is
			// SQLDatabase.DEFAULT_DB_TYPE rather than null. The fourteen entries stay aligned with
			// tableColumns.
			String[] defaultValues = { null, null, null, null, null, SQLDatabase.DEFAULT_DB_TYPE, 
					null, null, null, null, null, null, null, null };

			Validator[] validators = new Validator[tableColumns.length];
			Arrays.fill(validators, NullValidator.getInstance());

			// Indexes 5, 6 and 7 are JESS_DB_TYPE, JESS_SERVER_NAME and JESS_DB_NAME. The order in
			// which they are set changes nothing, since each writes its own slot, and the other
			// eleven slots keep the NullValidator.
			validators[6] = new StringLengthValidator(100, "Server name");
			validators[7] = new StringLengthValidator(100, "DB name");
			validators[5] = new StringLengthValidator(50, "DB type");
			
			instance = new SQLStatTable("PW_JESS_SQL_STAT_S", tableColumns,
					defaultValues, validators);
			DataLoader.defineTable(instance);
		}
	}
}
