package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.ddml.DdmlLogger;

import org.jdom.Element;

/**
 * A factory to create table classes according to their types.
 */
public class TablesFactory {

	/**
	 * Creates a new Table object, according to the type of the input table.
	 * 
	 * @param inputTable Definition of the table, from the file.
	 * @return A new Table object, according to the type of the input table.
	 */
	public static Table createTable(Element inputTable) {
		String type = inputTable.getAttributeValue("type");
		// Missing or unknown types are logged and return null, so callers must handle null.
		if (type == null) {
            DdmlLogger.println("Error: Missing type attribute in <table-definition> tag.");
			return null;
		} else if (type.equalsIgnoreCase("STATISTICS")) {
			// A STATISTICS or ENVIRONMENT table whose name ends in "_S" becomes the STS variant; a
			// missing name attribute throws NullPointerException here.
			if (inputTable.getAttributeValue("name").endsWith(StsTable.TABLE_NAME_SUFFIX))
			{
				return new StsTable(inputTable);
			}
			else
			{
				return new StatisticsTable(inputTable);
			}
		} else if (type.equalsIgnoreCase("ENVIRONMENT")) {
			if (inputTable.getAttributeValue("name").endsWith(StsTable.TABLE_NAME_SUFFIX))
			{
				return new StsEnvironmentTable(inputTable);
			}
			else
			{
				return new EnvironmentTable(inputTable);
			}
		} else if (type.equalsIgnoreCase("AVAILABILITY")) {
			return new AvailabilityTable(inputTable);
		} else if (type.equalsIgnoreCase("EVENTS") ||
				type.equalsIgnoreCase("PWOTHER")) {
			return new EventsTable(inputTable);
		} else if (type.equalsIgnoreCase("INTERNAL") ||
                type.equalsIgnoreCase("TUNER") ||
                type.equalsIgnoreCase("HISTORY")) {
			return new InternalTable(inputTable);
		} else if (type.equalsIgnoreCase("NORMALIZED")) {
			return new NormalizedTable(inputTable);
		} else if (type.equalsIgnoreCase("FREE")) {
			return new FreeTable(inputTable);
		} else if (type.equalsIgnoreCase("DIMENSION")) {
			return new DimensionTable(inputTable);
		} else {
            DdmlLogger.println("Error: Encountered invalid table type: " + type + ". Expected: STATISTICS, ENVIRONMENT, AVAILABILITY, EVENTS, DIMENSION, PWOTHER or INTERNAL.");
			return null;
		}

	}
}
