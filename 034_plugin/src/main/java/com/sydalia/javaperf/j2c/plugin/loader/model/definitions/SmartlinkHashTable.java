/*
 * Defines the PW_TPNT_NODE_TEXT dimension table once, with four TPNT_ columns, null defaults and
 * validators, and passes it to DataLoader.defineTable; the static instance field makes later
 * defineTable calls do nothing.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.DimensionTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.StringLengthValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;

/**
 * Definition of Smartlink hash dimension.
 */
public class SmartlinkHashTable extends DimensionTableDefinition {

	private static SmartlinkHashTable instance = null;

	protected SmartlinkHashTable(String name, String[] columns,
			String[] defaultValues, Validator[] validators) {
		super(name, columns, defaultValues, validators);
	}

	public static void defineTable() {
		if (instance == null) {
			String[] tableColumns = {"TPNT_HASH", "TPNT_ORIG_NAME", "TPNT_LABEL", "TPNT_TYPE"};
			String[] defaultValues = {null, null, null, null};

			Validator [] validators = new Validator [tableColumns.length];
			// Slots follow column positions. Slot 1 is TPNT_ORIG_NAME and slot 3 is TPNT_TYPE,
			// which get the StringLengthValidators below, while TPNT_HASH and TPNT_LABEL keep the
			// shared NullValidator reference.
			Arrays.fill(validators, NullValidator.getInstance());
			validators[1] = new  StringLengthValidator(3000, "Smartlink Name");
			validators[3] = new  StringLengthValidator(255, "Smartlink Type");
			
			instance = new SmartlinkHashTable("PW_TPNT_NODE_TEXT", tableColumns,
					defaultValues, validators);
			DataLoader.defineTable(instance);
		}
	}
}
