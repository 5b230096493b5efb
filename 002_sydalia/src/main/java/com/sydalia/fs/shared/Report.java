package com.sydalia.fs.shared;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A report of a context (environment or application tier): its row of PS_FSRP_REPORTS, the
 * technology and levels of PS_FSRT_REPORT_APP_TIERS and, when the row holds them, its run state
 * and schedule from PS_FSRS_REPORT_SCHEDULING. The name is a key of the report dictionary;
 * getTranName gives it in the report's language.
 */
public class Report
{
	private int m_id;
	private int m_ctxId;
	private String m_name;
	private String m_shortName;
	private String m_generatorName;
	private String m_template;
	private boolean m_isOriginal;
	/**
	 * Stays "ALL" for a report read without a scheduling row.
	 */
	private String m_technology = "ALL";
	private String m_inllCode;
	private String m_inprCode;
	private String m_language;
	private Timestamp m_lastExecution;
	private Timestamp m_nextExecution;
	private Schedule m_schedule;
	private SummaryValues m_summaryValues;

	/**
	 * A report row without scheduling columns. A context id of 0 takes the context from the
	 * row's CTX_ID column.
	 */
	public Report(ResultSet rs, int ctxId, String lang) throws SQLException
	{
		m_language = lang;
		m_id = rs.getInt("FSRP_ID");
		m_ctxId = ctxId != 0 ? ctxId : rs.getInt("CTX_ID");
		m_name = rs.getString("FSRP_NAME");
		m_shortName = rs.getString("FSRP_SHORT_NAME");
		m_generatorName = rs.getString("FSRP_GENERATOR_NAME");
		m_template = rs.getString("FSRP_TEMPLATE");
		m_isOriginal = "T".equals(rs.getString("FSRP_IS_ORIGINAL"));
		m_inllCode = rs.getString("FSRT_INLL_INIT_CODE");
		m_inprCode = rs.getString("FSRT_INLL_INPR_CODE");
		// The report's default repeat type and time start the schedule. The scheduling constructor
		// overwrites them with the context's own row.
		m_schedule = new Schedule(rs.getInt("FSRP_REPEAT_TYPE"), rs.getTimestamp("FSRP_DEFAULT_TIME"));
	}

	/** A report row joined with its scheduling row (ReportScheduler.findReport). */
	public Report(ResultSet rs, String lang) throws SQLException
	{
		this(rs, rs.getInt("FSRS_CTX_ID"), lang);
		// FIND_REPORT gives "ALL" both for a report of all technologies and for one whose
		// technology is deleted or missing.
		m_technology = rs.getString("INTE_CODE");
		m_lastExecution = rs.getTimestamp("FSRS_LAST_EXECUTION_TIME");
		m_nextExecution = rs.getTimestamp("FSRS_NEXT_EXECUTION_TIME");
		m_schedule.setRepeatType(rs.getInt("FSRS_TIME_UNITS"));
		// getInt gives 0 for a null column, so a missing day or time is stored as "0".
		m_schedule.setMonthday(String.valueOf(rs.getInt("FSRS_MONTHDAY")));
		m_schedule.setWeekday(String.valueOf(rs.getInt("FSRS_WEEKDAY")));
		m_schedule.setHour(String.valueOf(rs.getInt("FSRS_HOUR")));
		// An hourly run keeps its minute apart from the minute of the other runs.
		if (m_schedule.getRepeatType() == 1)
			m_schedule.setMinutes(String.valueOf(rs.getInt("FSRS_MINUTES")));
		else
			m_schedule.setMin(String.valueOf(rs.getInt("FSRS_MINUTES")));
		m_schedule.setSeconds(String.valueOf(rs.getInt("FSRS_SECONDS")));
		// A null start time leaves the schedule's start as it was.
		if (rs.getTimestamp("FSRS_START_TIME") != null)
			setRepeatStartTime(rs.getTimestamp("FSRS_START_TIME"));
	}

	public int getID()
	{
		return m_id;
	}

	/**
	 * The same id as getID, given as a string.
	 */
	public String getId()
	{
		return String.valueOf(m_id);
	}

	public int getCtx_id()
	{
		return m_ctxId;
	}

	public String getName()
	{
		return m_name;
	}

	public String getShortName()
	{
		return m_shortName;
	}

	/** The name in the report's language. */
	public String getTranName()
	{
		// A new dictionary is built on each call for the report's language. The stored name is the
		// key.
		MultiLevelDictionary dict = new MultiLevelDictionary();
		dict.setDict(m_language, DictionaryManager.getTheDictionary());
		return dict.get(m_name);
	}

	public String getGeneratorName()
	{
		return m_generatorName;
	}

	public String getRepTemplate()
	{
		return m_template;
	}

	public boolean isOriginal()
	{
		return m_isOriginal;
	}

	public String getTechnology()
	{
		return m_technology;
	}

	public String getInllCode()
	{
		return m_inllCode;
	}

	public String getInprCode()
	{
		return m_inprCode;
	}

	public Timestamp getLast_execution()
	{
		return m_lastExecution;
	}

	public Timestamp getNext_execution()
	{
		return m_nextExecution;
	}

	public Schedule getSchedule()
	{
		return m_schedule;
	}

	public void setRepeatStartTime(Timestamp startTime)
	{
		m_schedule.setRepeatStartTime(startTime);
	}

	public SummaryValues getSummaryValues()
	{
		return m_summaryValues;
	}

	public void setSummaryValues(SummaryValues summaryValues)
	{
		m_summaryValues = summaryValues;
	}
}
