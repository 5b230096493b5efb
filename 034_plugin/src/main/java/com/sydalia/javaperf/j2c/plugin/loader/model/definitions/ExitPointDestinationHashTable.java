/*
 * Builds the single ExitPointDestinationHashTable definition for PW_TPDH_DESTINATION_HASH on the
 * first defineTable call and registers it with DataLoader. Eight columns, eight null defaults and
 * eight validators line up by index, and every column except TPDH_HASH gets its own
 * StringLengthValidator.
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
 *         This table definition is of the dimension table PW_TPDH_DESTINATION_HASH.
 */
public class ExitPointDestinationHashTable extends DimensionTableDefinition{

	private static ExitPointDestinationHashTable instance = null;

	protected ExitPointDestinationHashTable(String tableName, String[] columns,
			String[] defaultValues, Validator[] validators) {
		super(tableName, columns, defaultValues, validators);
	}
	
	/**
	 * Define the table and store the instance
	 */
	public static void defineTable() {
		// Once an instance is stored, this method does nothing.
		if (instance == null) {
			// Initialize the definitions;
			
						String[] tableColumns = new String[] { "TPDH_HASH",
								"TPDH_DESTINATION_NAME",
								"TPDH_TYPE",
								"TPDH_ATTRIBUTE1",
								"TPDH_ATTRIBUTE2",
								"TPDH_ATTRIBUTE3",
								"TPDH_ATTRIBUTE4",
								"TPDH_ATTRIBUTE5"
								};	
						// Every default is null; the trailing comma after the last entry adds no
						// element, so the array still has eight slots for the eight columns.
						String[] defaultValues = new String[] {
								null, // "TPDH_HASH",
								null, // "TPDH_DESTINATION_NAME",
								null, // "TPDH_TYPE",
								null, // "TPDH_ATTRIBUTE1",
								null, // "TPDH_ATTRIBUTE2",
								null, // "TPDH_ATTRIBUTE3",
								null, // "TPDH_ATTRIBUTE4",
								null, // "TPDH_ATTRIBUTE5",								
							};
						
						Validator[] validators = new Validator[tableColumns.length];
						Arrays.fill(validators, NullValidator.getInstance());
						
						// Initialize validations
						validators[1] = new StringLengthValidator(250, "Destination name");
						validators[2] = new StringLengthValidator(50, "Destination Type");
						// Indices 3 to 7 are the generic TPDH_ATTRIBUTE1 to TPDH_ATTRIBUTE5
						// columns, each with its own label and each configured with 100; index 1,
						// the destination name, uses 250 and index 2, the type, uses 50.
						validators[3] = new StringLengthValidator(100, "Host or Domain");
						validators[4] = new StringLengthValidator(100, "Instance or DB name");
						validators[5] = new StringLengthValidator(100, "URL attribute");
						validators[6] = new StringLengthValidator(100, "ATTR4");
						validators[7] = new StringLengthValidator(100, "ATTR5");
						
						instance = new ExitPointDestinationHashTable("PW_TPDH_DESTINATION_HASH", tableColumns, defaultValues, validators);
						
						// Register with the data loader
						DataLoader.defineTable(instance);
		}
	}
}
