/*
 * Defines the PW_JELS_LOCKS_STAT_S activity table once, with seven columns, null defaults and
 * validators, and passes it to DataLoader.defineTable. The static instance field is set before
 * that call, so every defineTable call after the first returns without doing anything.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.ActivityTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;

/**
 * The fact table for locks collected for every minute of activity data.
 */
public class LockStatTable extends ActivityTableDefinition {

	private static LockStatTable instance = null;

	protected LockStatTable(String name, String[] columns,
			String[] defaultValues, Validator[] validators) {
		super(name, columns, defaultValues, validators);
	}

	public static void defineTable() {
		if (instance == null) {
			String[] tableColumns = {"JELS_PWII_INSTANCE_ID", "JELS_TIMESTAMP",
					"JELS_MINUTES_COUNT_SUM", "JELS_HASH_CODE", "JELS_CALLER_CONTEXT",
					"JELS_LOCK_TIME_SUM", "JELS_LOCK_ACQUISITIONS_SUM"};
			// Seven nulls, one for each column position in tableColumns.
			String[] defaultValues = {null, null, null, null, null, null, null};

			Validator [] validators = new Validator [tableColumns.length];
			// All seven slots share one NullValidator reference; no column here gets a length
			// check of its own.
			Arrays.fill(validators, NullValidator.getInstance());
			
			instance = new LockStatTable("PW_JELS_LOCKS_STAT_S", tableColumns,
					defaultValues, validators);
			DataLoader.defineTable(instance);
		}
	}
}
