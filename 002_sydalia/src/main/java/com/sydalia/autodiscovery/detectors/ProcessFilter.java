/*
 * Holds three filter strings for processes: a command-line filter, a command-line exclude filter
 * and a process-name filter. equals compares them field by field and treats two nulls as matching,
 * while hashCode joins the same three values so that equal filters hash alike. toString writes
 * only the filters that are neither null nor empty, as "KEY value" lines in the order command
 * line, exclude, process name. The public constants are those keys.
 */
package com.sydalia.autodiscovery.detectors;

/**
 *
 * Encapsulates a process filter.
 */
public class ProcessFilter {

	/**The command line process filter.*/
	private String m_commandLineFilter  = "";

	/**The command line exclude process filter.*/
	private String m_commandLineExcludeFilter = "";

	/**The process name process filter.*/
	private String m_processNameFilter = "";

	/**
	 * Each key below prefixes one line of toString output.
	 */
	public static final String PROCESS_NAME_FILTER = "PROCESS_NAME_FILTER";

	public static final String COMMAND_LINE_FILTER = "COMMAND_LINE_FILTER";
	
	/**
	 * The value ends in _FILTER although the constant's name does not, and toString writes the
	 * value.
	 */
	public static final String COMMAND_LINE_EXCLUDE = "COMMAND_LINE_EXCLUDE_FILTER";


	/**
	 * The arguments are ordered command line, process name, exclude, which is not the order
	 * toString uses. Null arguments replace the "" defaults.
	 */
	public ProcessFilter(String commandLineFilter, 
			String processNameFilter,
			String commandLineExclude) {
		m_commandLineFilter = commandLineFilter;
		m_processNameFilter = processNameFilter;
		m_commandLineExcludeFilter = commandLineExclude;
	}

	/**
	 * Sets the command line filter.
	 */
	public void setCommandLineFilter(String commandLineFilter) {
		m_commandLineFilter = commandLineFilter;
	}
 
	/**
	 * Sets the command line exclude filter.
	 */
	public void setCommandLineExclude(String commandLineExclude) {
		m_commandLineExcludeFilter = commandLineExclude;
	}

	/**
	 * Sets the process name filter.
	 */
	public void setProcessNameFilter(String processNameFilter) {
		m_processNameFilter = processNameFilter;
	}

	public String getProcessNameFilter() {
		return m_processNameFilter;
	}

	public String getCommandLineFilter() {
		return m_commandLineFilter;
	}

	public String getCommandLineExclude() {
		return m_commandLineExcludeFilter;
	}

	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof ProcessFilter) {
			ProcessFilter otherFilter = (ProcessFilter) obj;
			String otherCommandLineFilter = otherFilter.getCommandLineFilter();
			String otherProcessNameFilter = otherFilter.getProcessNameFilter();
			String otherCommandLineExclude = otherFilter.getCommandLineExclude();

			// All three filters must match; two null values count as equal.
			result = sameFilter(m_commandLineFilter, otherCommandLineFilter) &&
			sameFilter(m_processNameFilter, otherProcessNameFilter) &&
			sameFilter(m_commandLineExcludeFilter, otherCommandLineExclude);
		} 
		return result;
	}

	/**
	 * Null-safe comparison, but "" and null count as different here, although toString omits both
	 * alike.
	 */
	private static boolean sameFilter(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * Equal fields give the same joined string and so the same hash. A null field is appended as
	 * "null", so it hashes differently from "".
	 */
	public int hashCode() {
		return  (new StringBuffer().append(getCommandLineFilter()).append(" ").
				append(getProcessNameFilter()).append(" ").
				append(getCommandLineExclude())
		).toString().hashCode();
	}

	/**
	 *    Converts the process filter to a string.
	 * @return The string represetation of the ProcessFilter object.
	 */
	public String toString() {
		StringBuffer resultStr =  new StringBuffer("");
		if ((m_commandLineFilter != null) && 
				!m_commandLineFilter.equals("")) {
			resultStr.append(new StringBuffer().
					append(COMMAND_LINE_FILTER).	   
					append(" ").
					append(m_commandLineFilter).toString());	   

		}

		if ((m_commandLineExcludeFilter != null) && 
				!m_commandLineExcludeFilter.equals("")) {
			// A newline is added only between entries, so the result has no leading or trailing
			// newline, and it is "" when no filter is set. For example, new ProcessFilter("java",
			// "", "test") gives "COMMAND_LINE_FILTER java\nCOMMAND_LINE_EXCLUDE_FILTER test".
			if (resultStr.length() > 0) {
				resultStr.append("\n");
			}

			resultStr.append(new StringBuffer().
					append(COMMAND_LINE_EXCLUDE).	   
					append(" ").
					append(m_commandLineExcludeFilter).toString());	   
		}

		if ((m_processNameFilter != null) && 
				!m_processNameFilter.equals("")) {
			if (resultStr.length() > 0) {
				resultStr.append("\n");
			}

			resultStr.append(new StringBuffer().
					append(PROCESS_NAME_FILTER).append(" ").
					append(m_processNameFilter).toString());
		}
	
	 	return resultStr.toString();
	}
}
