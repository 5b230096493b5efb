package com.sydalia.shared.pres;

/**
 * Constructor for a function that adds a number of date parts (year, month, day, hour, minute or
 * second, by name or SQL Server abbreviation) to a date: dateadd(part, number, date).
 * 
 */
public class DateAddCommand
{
	private String datePart;
	private String number;
	private String date;

	public DateAddCommand(String inputDatePart, String inputNumber, String inputDate)
	{
		this.datePart = inputDatePart;
		this.number = inputNumber;
		this.date = inputDate;
	}

	/**
	 * @return the part's full name (year, month, day, hour, minute, second) or null
	 */
	static String getPartName(String part)
	{
		// The first entry of each row is the name returned. "m" is month and "n" is minute, as in
		// SQL Server.
		String[][] names = { { "year", "yy", "yyyy" }, { "month", "mm", "m" }, { "day", "dd", "d" }, { "hour", "hh" },
				{ "minute", "mi", "n" }, { "second", "ss", "s" } };
		for (String[] name : names)
			for (String alias : name)
				if (alias.equalsIgnoreCase(part.trim()))
					return name[0];
		return null;
	}

	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version) throws PresException
	{
		String part = getPartName(datePart);
		if (part == null)
			throw new PresException("Unsupported date part " + datePart);
		// SQL Server, ASA and HSQL take DATEADD. DB2 below adds a labeled duration such as "+ (3)
		// DAYS".
		if (DBMS.equalsIgnoreCase("mssql") || DBMS.equalsIgnoreCase("asa") || DBMS.equalsIgnoreCase("hsql"))
			return "DATEADD(" + part + ", " + number + ", " + date + ")";
		else if (DBMS.equalsIgnoreCase("oracle"))
		{
			// Oracle adds years and months through ADD_MONTHS, a year being 12 months. The number
			// is parenthesized so that an expression is multiplied whole.
			if (part.equals("year") || part.equals("month"))
				return "ADD_MONTHS(" + date + ", (" + number + ")" + (part.equals("year") ? " * 12" : "") + ")";
			String perDay = part.equals("day") ? "1" : part.equals("hour") ? "24" : part.equals("minute") ? "1440" : "86400";
			// Smaller parts are added as a fraction of a day: 90 minutes is 90 / 1440.
			return "(" + date + " + (" + number + ") / " + perDay + ")";
		}
		else if (DBMS.equalsIgnoreCase("udb"))
			return "(" + date + " + (" + number + ") " + part.toUpperCase() + "S)";
		else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {DBMS}));
	}
}
