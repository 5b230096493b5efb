package com.sydalia.shared.pres;

import com.sydalia.shared.retriever.RetrieverLogger;
import com.sydalia.shared.util.logger.Logger;

import java.util.HashMap;

/**
 * The presentation functions that the pss escape syntax knows: each function name, in any case,
 * is served by the command class of that name in this package, such as nvl by NvlCommand.
 */
public class Configuration {
	public static final Logger logger = RetrieverLogger.getLogger();

	private static final String[] COMMANDS = { "GMTToLocal", "GetDate", "Greatest", "HashSign2Unsign", "Instr", "IsProductInstalled",
			"JoinCondition", "Least", "Length", "Log10", "LongIPToStr", "Modulo", "Month", "Nullif", "Nvl", "Outer", "RawHashToStr",
			"Round", "StrToLongIP", "Substring", "ToChar", "ToCharOfDate", "ToDate", "ToNumber", "Trunc", "Year", "ZeroLpad", "DataType" };
	private static final String SUFFIX = "Command";

	private HashMap<String, String> m_classes = new HashMap<String, String>();

	public Configuration() throws PresException {
		for (String command : COMMANDS) {
			m_classes.put(command.toLowerCase(), command + SUFFIX);
		}
	}

	/**
	 * @return the simple name of the class that serves the function, or null when there is none
	 */
	public String getClassName(String functionName) {
		return m_classes.get(functionName.trim().toLowerCase());
	}
}
