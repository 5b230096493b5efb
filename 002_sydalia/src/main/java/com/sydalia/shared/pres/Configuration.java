package com.sydalia.shared.pres;

import com.sydalia.shared.retriever.RetrieverLogger;
import com.sydalia.shared.util.logger.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The presentation functions that the pss escape syntax knows: each function name, in any case,
 * is served by the command class of that name in this package, such as nvl by NvlCommand and
 * to_char (underscores aside) by ToCharCommand. A
 * pres properties file (setPresProperties) may add functions or serve them by other classes:
 * each line is "function=ClassName".
 */
public class Configuration {
	public static final Logger logger = RetrieverLogger.getLogger();

	private static final String[] COMMANDS = { "Cast", "Concat", "DateAdd", "DateGroup", "DateDiff", "DbmsSpecific", "Decode", "FromDual", "GMTToLocal", "GetDate", "Greatest", "HashSign2Unsign", "Instr", "IsProductInstalled",
			"JoinCondition", "Least", "Length", "Log10", "LongIPToStr", "Modulo", "Month", "Nullif", "Nvl", "Outer", "RawHashToStr",
			"Round", "StrToLongIP", "Substring", "ToChar", "ToCharOfDate", "ToDate", "ToNumber", "Trunc", "Year", "ZeroLpad", "DataType" };
	private static final String SUFFIX = "Command";

	/** The pres properties file read by the configurations made from now on, or null. */
	private static String s_presProperties = null;

	private HashMap<String, String> m_classes = new HashMap<String, String>();

	public Configuration() throws PresException {
		// Built-in names are lower-cased here. None of them holds an underscore, so they match the
		// keys that getClassName builds.
		for (String command : COMMANDS) {
			m_classes.put(command.toLowerCase(), command + SUFFIX);
		}
		// The file is read once per instance, so setPresProperties affects only configurations
		// made afterwards.
		String file = s_presProperties;
		if (file != null) {
			Properties properties = new Properties();
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				properties.load(in);
			} catch (IOException e) {
				// A missing file is also an IOException and fails the constructor.
				throw new PresException("Cannot read the pres properties file " + file + ": " + e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// nothing to do
					}
				}
			}
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				// Keys are normalised the same way as the argument of getClassName, so "TO_CHAR"
				// in the file replaces the built-in ToChar entry.
				m_classes.put(entry.getKey().toString().trim().toLowerCase().replace("_", ""), entry.getValue().toString().trim());
			}
		}
	}

	/**
	 * Sets the pres properties file used by the configurations made afterwards.
	 */
	public static void setPresProperties(String presFileLocation) {
		s_presProperties = presFileLocation;
	}

	/**
	 * @return the simple name of the class that serves the function, or null when there is none
	 */
	public String getClassName(String functionName) {
		// "To_Char", "tochar" and " TOCHAR " all give the same key.
		return m_classes.get(functionName.trim().toLowerCase().replace("_", ""));
	}
}
