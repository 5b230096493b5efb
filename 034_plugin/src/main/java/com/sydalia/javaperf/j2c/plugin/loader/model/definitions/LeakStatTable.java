/*
 * Defines the PW_JELE_LEAKS_STAT_S activity table once and passes it to DataLoader.defineTable;
 * the static instance field makes later defineTable calls return without building a second
 * definition.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.ActivityTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;

/**
 * The fact table for leaks collected for every minute of activity data.
 */
public class LeakStatTable extends ActivityTableDefinition {

	private static LeakStatTable instance = null;

	protected LeakStatTable(String name, String[] columns,
			String[] defaultValues, Validator[] validators) {
		super(name, columns, defaultValues, validators);
	}

	public static void defineTable() {
		if (instance == null) {
			String[] tableColumns = { "JELE_PWII_INSTANCE_ID", "JELE_TIMESTAMP",
					"JELE_MINUTES_COUNT_SUM", "JELE_HASH_CODE",
					"JELE_GROWTH_RATE_AVG", "JELE_OBJECT_COUNT_MAX" };
			// One null default per column, kept the same length as tableColumns, one entry per
			// column position.
			String[] defaultValues = { null, null, null, null, null, null };

			Validator[] validators = new Validator[tableColumns.length];
			// All six slots hold the same NullValidator reference, and no column here gets a
			// StringLengthValidator.
			Arrays.fill(validators, NullValidator.getInstance());

			instance = new LeakStatTable("PW_JELE_LEAKS_STAT_S", tableColumns,
					defaultValues, validators);
			DataLoader.defineTable(instance);
		}
	}
}
