/*
 * Defines the PW_JELD_LEAKS_DETAILS table once: six columns, a null default for each and one
 * validator per column, passed to DataLoader.defineTable. The static instance field also acts as
 * the done flag, so every defineTable call after the first does nothing.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.DimensionTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.StringLengthValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;

/**
 * Definition of leak details table. 
 */
public class LeakDetailsTable extends DimensionTableDefinition {
	
	private static LeakDetailsTable instance = null;

	protected LeakDetailsTable(String name, String[] columns,
			String[] defaultValues, Validator[] validators) {
		super(name, columns, defaultValues, validators);
	}

	public static void defineTable() {
		// Non-null once an earlier call has built the table and passed it on.
		if (instance == null) {
			String[] tableColumns = {"JELD_HASH", "JELD_OBJECT_TYPE",
					"JELD_OBJECT_TYPE_SHORT_NAME", "JELD_ALLOCATED",
					"JELD_ALLOCATED_SHORT_NAME", "JELD_STACK_TRACE"};
			String[] defaultValues = {null, null, null, null, null, null};

			// Slots follow column positions. Six columns give six slots, all first set to the same
			// NullValidator reference; slots 1 to 5 are then overwritten, so only JELD_HASH in
			// slot 0 keeps it.
			Validator [] validators = new Validator [tableColumns.length];
			Arrays.fill(validators, NullValidator.getInstance());
			validators[1] = new  StringLengthValidator(100, "Leak object type");
			validators[2] = new  StringLengthValidator(100, "Leak object type short name");
			validators[3] = new  StringLengthValidator(255, "Leak allocation site");
			validators[4] = new  StringLengthValidator(255, "Leak allocation site short name");
			validators[5] = new  StringLengthValidator(4000, "Leak stack trace");
			
			instance = new LeakDetailsTable("PW_JELD_LEAKS_DETAILS", tableColumns,
					defaultValues, validators);
			DataLoader.defineTable(instance);
		}
	}
}
