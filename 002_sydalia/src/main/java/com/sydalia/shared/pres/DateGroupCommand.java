package com.sydalia.shared.pres;

/**
 * Constructor for a function that groups a timestamp of one summary level into the periods of a
 * coarser one, giving the start of the period: date_group(date, fromLevel, toLevel). The levels
 * are the summary literals (S 30 seconds, U, V, X, T5 or Z 5 minutes, T 15 minutes, H, G 4 hours,
 * D, W from Monday, M); a date is kept as it is when the level it goes to is not coarser.
 */
public class DateGroupCommand
{
	/**
	 * LEVELS and SECONDS pair by position. M has no fixed length, so Long.MAX_VALUE makes it
	 * coarser than every other level and marks the month case.
	 */
	private static final String[] LEVELS = { "S", "U", "V", "X", "T5", "Z", "T", "H", "G", "D", "W", "M" };
	private static final long[] SECONDS = { 30, 60, 90, 120, 300, 300, 900, 3600, 14400, 86400, 604800, Long.MAX_VALUE };

	/** A Monday at midnight, from which the periods are counted. */
	private static final String ORIGIN = "2000-01-03";

	private String date;
	private String fromLevel;
	private String toLevel;

	public DateGroupCommand(String inputDate, String inputFromLevel, String inputToLevel)
	{
		this.date = inputDate;
		this.fromLevel = inputFromLevel;
		this.toLevel = inputToLevel;
	}

	private static long getSeconds(String level) throws PresException
	{
		for (int i = 0; i < LEVELS.length; i++)
			if (LEVELS[i].equalsIgnoreCase(level.trim()))
				return SECONDS[i];
		throw new PresException("Unsupported summary level " + level);
	}

	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version) throws PresException
	{
		long from = getSeconds(fromLevel);
		long to = getSeconds(toLevel);
		// Grouping to an equal or finer level returns the date untouched.
		if (to <= from)
			return date;
		boolean month = to == Long.MAX_VALUE;
		// Oracle works in days, so the offset is scaled to seconds, floored to whole periods and
		// scaled back. DB2 below counts seconds as DAYS times 86400 plus MIDNIGHT_SECONDS, which
		// works because the origin lies at midnight.
		if (DBMS.equalsIgnoreCase("oracle"))
			return month ? "TRUNC(" + date + ", 'MM')"
					: "(DATE '" + ORIGIN + "' + FLOOR((" + date + " - DATE '" + ORIGIN + "') * 86400 / " + to + ") * " + to + " / 86400)";
		else if (DBMS.equalsIgnoreCase("mssql") || DBMS.equalsIgnoreCase("asa") || DBMS.equalsIgnoreCase("hsql"))
		{
			// Whole periods count from the origin. A date 1,250 seconds after it, grouped to T
			// (900), gives 1250 / 900 * 900 = 900, the origin plus 15 minutes. W periods start on
			// Mondays because the origin is one.
			String origin = DBMS.equalsIgnoreCase("hsql") ? "TIMESTAMP '" + ORIGIN + " 00:00:00'" : "'" + ORIGIN + "'";
			// Months count from the first of the origin's month, made by replacing "-03" with
			// "-01" in the origin.
			return month ? "DATEADD(month, DATEDIFF(month, " + origin + ", " + date + "), " + origin.replace("-03", "-01") + ")"
					: "DATEADD(second, DATEDIFF(second, " + origin + ", " + date + ") / " + to + " * " + to + ", " + origin + ")";
		}
		else if (DBMS.equalsIgnoreCase("udb"))
			return month ? "TRUNC_TIMESTAMP(" + date + ", 'MM')"
					: "(TIMESTAMP('" + ORIGIN + "-00.00.00') + (((DAYS(" + date + ") - DAYS('" + ORIGIN + "')) * 86400 + MIDNIGHT_SECONDS(" + date + ")) / "
							+ to + " * " + to + ") SECONDS)";
		else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {DBMS}));
	}
}
