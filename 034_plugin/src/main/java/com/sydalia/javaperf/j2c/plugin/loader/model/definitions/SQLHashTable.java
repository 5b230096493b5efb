/*
 * Defines the PW_JESH_SQL_HASH dimension table once, with a hash column and a full-text column,
 * and passes it to DataLoader.defineTable; the static instance field makes any later defineTable
 * call do nothing.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.DimensionTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.StringLengthValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;

/**
 * Definition of SQL hash dimension.
 */
public class SQLHashTable extends DimensionTableDefinition {

	private static SQLHashTable instance = null;

	protected SQLHashTable(String name, String[] columns,
			String[] defaultValues, Validator[] validators) {
		super(name, columns, defaultValues, validators);
	}

	public static void defineTable() {
		if (instance == null) {
			String[] tableColumns = {"JESH_HASH", "JESH_FULL_TEXT"};
			String[] defaultValues = {null, null};

			Validator [] validators = new Validator [tableColumns.length];
			// Both slots start with the one NullValidator reference. Slot 1, JESH_FULL_TEXT, is
			// then replaced, so only JESH_HASH keeps it.
			Arrays.fill(validators, NullValidator.getInstance());
			validators[1] = new  StringLengthValidator(4000, "SQL full text");
			
			instance = new SQLHashTable("PW_JESH_SQL_HASH", tableColumns,
					defaultValues, validators);
			DataLoader.defineTable(instance);
		}
	}
}
