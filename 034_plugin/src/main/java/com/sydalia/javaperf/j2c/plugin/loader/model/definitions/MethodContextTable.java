/*
 * Defines the PW_JEMC_METHOD_CONTEXT dimension table once, with eight columns, null defaults and
 * validators, and passes it to DataLoader.defineTable. The static instance field stops later calls
 * from building or passing it again.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.DimensionTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;

/**
 * Definition of method context dimension.
 */
public class MethodContextTable extends DimensionTableDefinition {
	
	private static MethodContextTable instance = null;

	protected MethodContextTable(String name, String[] columns,
			String[] defaultValues, Validator[] validators) {
		super(name, columns, defaultValues, validators);
	}

	public static void defineTable() {
		if (instance == null) {
			String[] tableColumns = { "JEMC_HASH", "JEMC_NAME_HASH",
					"JEMC_CALLER_CONTEXT", "JEMC_CALLER_HASH",
					"JEMC_ROOT_CONTEXT", "JEMC_ROOT_HASH",
					"JEMC_INVOCATION_PATH", "JEMC_INVOCATION_TYPE" };
			// Eight nulls, matching the eight column names position by position.
			String[] defaultValues = { null, null, null, null, null, null, null, null };

			Validator[] validators = new Validator[tableColumns.length];
			// All eight slots hold the same NullValidator reference, and none of them is replaced
			// afterwards.
			Arrays.fill(validators, NullValidator.getInstance());

			instance = new MethodContextTable("PW_JEMC_METHOD_CONTEXT", tableColumns,
					defaultValues, validators);
			DataLoader.defineTable(instance);
		}
	}
}
