/*
 * Builds the single ExceptionDetailsTable definition for PW_JEED_EXCEPTION_DETAILS on the first
 * defineTable call and registers it with DataLoader. The eleven columns, eleven defaults and
 * eleven validators correspond by index, and every default is null. The columns holding exception
 * text get their own StringLengthValidator, while the hash and caller columns keep the shared one.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.DimensionTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.StringLengthValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;

/**
 * 
 *         This table definition is of the dimension table PW_JEED_EXCEPTION_DETAILS.
 */
public class ExceptionDetailsTable extends DimensionTableDefinition{

	private static ExceptionDetailsTable instance = null;

	protected ExceptionDetailsTable(String tableName, String[] columns,
			String[] defaultValues, Validator[] validators) {
		super(tableName, columns, defaultValues, validators);
	}
	
	/**
	 * Define the table and store the instance
	 */
	public static void defineTable() {
		// After the instance is stored, further calls skip construction and registration.
		if (instance == null) {
			// Initialize the definitions;
			
						String[] tableColumns = new String[] { "JEED_HASH",
								"JEED_THROWN_CLASS",
								"JEED_THROWN_CLASS_SHORT_NAME",
								"JEED_LOCATION",
								"JEED_LOCATION_SHORT_NAME",
								"JEED_CALLER_HASH_CODE",
								"JEED_CALLER_CONTEXT",
								"JEED_CAUSE",
								"JEED_CAUSE_SHORT_NAME",
								"JEED_MESSAGE",
								"JEED_STACK_TRACE"
								};	
						String[] defaultValues = new String[] {
								null, // "_HASH"
								null, // "_THROWN_CLASS"
								null, // "_THROWN_CLASS_SHORT_NAME"
								null, // "_LOCATION"
								null, // "_LOCATION_SHORT_NAME"
								null, // "_CALLER_HASH_CODE"
								null, // "_CALLER_CONTEXT"
								null, // "_CAUSE"
								null, // "_CAUSE_SHORT_NAME"								
								null, // "_MESSAGE"
								null // "_STACK_TRACE"								
							};
						
						Validator[] validators = new Validator[tableColumns.length];
						// Filling first guarantees no null slot; indices 0, 5 and 6 (JEED_HASH,
						// JEED_CALLER_HASH_CODE, JEED_CALLER_CONTEXT) are never overwritten and
						// keep the shared NullValidator instance.
						Arrays.fill(validators, NullValidator.getInstance());
						
						// Initialize validations
						validators[1] = new StringLengthValidator(255, "Exception class");
						validators[2] = new StringLengthValidator(255, "Exception class short name");
						validators[3] = new StringLengthValidator(255, "Exception location");
						validators[4] = new StringLengthValidator(255, "Exception location short name");
						// From the cause column onward the validators take larger arguments: 1000
						// for cause, cause short name and message, and 4000 for the stack trace at
						// index 10, against 255 for the class and location columns at indices 1 to
						// 4.
						validators[7] = new StringLengthValidator(1000, "Exception cause");
						validators[8] = new StringLengthValidator(1000, "Exception cause short name");
						validators[9] = new StringLengthValidator(1000, "Exception message");
						validators[10] = new StringLengthValidator(4000, "Exception stack trace");
						
						instance = new ExceptionDetailsTable("PW_JEED_EXCEPTION_DETAILS", tableColumns, defaultValues, validators);
						
						// Register with the data loader
						DataLoader.defineTable(instance);
		}
	}
}
