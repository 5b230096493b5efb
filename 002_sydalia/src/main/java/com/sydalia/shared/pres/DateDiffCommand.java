package com.sydalia.shared.pres;

/**
 * Constructor for a function that gives the number of whole date parts (day, hour, minute or
 * second) from a start date to an end date: datediff(part, start, end).
 * 
 */
public class DateDiffCommand
{
	private String datePart;
	private String startDate;
	private String endDate;

	public DateDiffCommand(String inputDatePart, String inputStartDate, String inputEndDate)
	{
		this.datePart = inputDatePart;
		this.startDate = inputStartDate;
		this.endDate = inputEndDate;
	}

	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version) throws PresException
	{
		// The index of the part picks the matching column of each table below.
		String part = DateAddCommand.getPartName(datePart);
		int index = java.util.Arrays.asList("day", "hour", "minute", "second").indexOf(part);
		if (index < 0)
			throw new PresException("Unsupported date part " + datePart);
		// The seconds are counted and then divided: 90000 seconds divided by 86400 give 1 day.
		if (DBMS.equalsIgnoreCase("mssql") || DBMS.equalsIgnoreCase("asa") || DBMS.equalsIgnoreCase("hsql"))
			return "(DATEDIFF(second, " + startDate + ", " + endDate + ") / " + new String[] { "86400", "3600", "60", "1" }[index] + ")";
		else if (DBMS.equalsIgnoreCase("oracle"))
			return "TRUNC((" + endDate + " - " + startDate + ") * " + new String[] { "1", "24", "1440", "86400" }[index] + ")";
		else if (DBMS.equalsIgnoreCase("udb"))
			return "TIMESTAMPDIFF(" + new int[] { 16, 8, 4, 2 }[index] + ", CHAR(" + endDate + " - " + startDate + "))";
		else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {DBMS}));
	}
}
