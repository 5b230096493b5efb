/*
 * Adds statistics metadata to a TIMESTAMP column. validate builds a StatisticsColumn from the same
 * XML element, runs the base validation and then the statistics validation, and marks the column
 * invalid if the statistics part fails. getType and getLastLevelLiteral delegate to that object,
 * so they need validate to have run first. For mssql with partitioned views enabled, a column
 * named TIMESTAMP (without shortcut) gets a CHECK range built from startTime and endTime.
 */
package com.sydalia.shared.ddml.columns;

public class TimestampStatisticsColumn extends TimestampColumn implements StatisticableColumn
{
	StatisticsColumn statisticsColumn;

	java.sql.Timestamp startTime = null;
	java.sql.Timestamp endTime 	 = null;
	
	public TimestampStatisticsColumn(org.jdom.Element inputColumn, com.sydalia.shared.ddml.tables.Table inputMotherTable)
	{
		super(inputColumn, inputMotherTable);
		startTime	= com.sydalia.shared.ddml.tables.StatisticsTable.startTimeS;
		endTime		= com.sydalia.shared.ddml.tables.StatisticsTable.endTimeS;
	}

	public void validate(org.jdom.Element column)
	{
		statisticsColumn = new StatisticsColumn(column);

		// Validate the base class
		super.validate(column);

		// Validate the statistics data
		statisticsColumn.validate(column);
		if (!statisticsColumn.isValid())
			valid = false;
	}

	
	public String getType()
	{
		return statisticsColumn.getType();
	}

		
	public String getLastLevelLiteral()
	{
		return statisticsColumn.getLastLevelLiteral();
	}
	
	protected String getDBMSSpecificCheckConstraint(String dbms, String version)
	{

		if (dbms.equals("mssql")
				&& com.sydalia.shared.ddml.DdmlFileReader.partitionViewEnabled)
		{
			// substring(0,19) keeps only the date and time part of Timestamp.toString, dropping
			// the fraction, to match convert style 120; the range includes the start and excludes
			// the end.
			if (getNameWithoutShortcut().equalsIgnoreCase("TIMESTAMP"))
				return " CHECK ("+getName()+" >= convert(datetime,'"+startTime.toString().substring(0,19)+"',120) AND "+getName()+" < convert(datetime,'"+endTime.toString().substring(0,19)+"',120))";
			else
				return "";
		}
		else
			return "";
	}


	public String getDDL(String dbms, String version, String installationType)
	{
	// First check if this column is a new column or DBMS version changed.
		if (!isUpgradeRequired(dbms, installationType, version))
			return "";

		return getName() + " " + getDBMSSpecificDataType(dbms, version) +
						   getDBMSSpecificDefault(dbms, version) + 
						   getNullability(dbms, version);					
	}

	
	/**
	 * These setters replace the StatisticsTable bounds copied in the constructor and only affect
	 * constraints built afterwards.
	 */
	public void setMssqlConstraintStartTime(java.sql.Timestamp t)
	{
		startTime = t;
	}
	
	public void setMssqlConstraintEndTime(java.sql.Timestamp t)
	{
		endTime = t;
	}
}
