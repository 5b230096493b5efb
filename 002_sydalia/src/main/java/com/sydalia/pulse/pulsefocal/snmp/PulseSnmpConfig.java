package com.sydalia.pulse.pulsefocal.snmp;

/**
 * The SNMP settings of the focal point, set from its parameters at start (snmp/trap/... and
 * snmp/get-set/...). Numbers that do not parse keep their defaults.
 */
public class PulseSnmpConfig
{
	/** Trap on every alert. */
	public static final int SEND_BY_ALERT_ALWAYS = 1;

	/** Trap only when the alert status changes ("changes"). */
	public static final int SEND_BY_ALERT_CHANGES = 2;

	/**
	 * One static set of settings serves the whole focal point; a setting that is never set keeps
	 * these defaults.
	 */
	private static int m_trapSize = 900;
	/**
	 * Null until it is set.
	 */
	private static String m_trapMessage;
	private static String m_trapTestMessage;
	private static String m_trapItemNamesDelimiter = ":";
	private static char m_trapDynamicParamBlankReplacer = '_';
	private static char m_trapWhiteSpaceReplacer = '_';
	private static int m_trapMessageOidFormat = 8;
	private static int m_trapSendByAlert = SEND_BY_ALERT_CHANGES;
	private static String m_getSetItemNamesDelimiter = " ";
	private static char m_getSetDynamicParamBlankReplacer = ' ';

	public static int getTrapSize() { return m_trapSize; }
	public static void setTrapSize(String trapSize) { m_trapSize = parse(trapSize, m_trapSize); }

	public static String getTrapMessage() { return m_trapMessage; }
	public static void setTrapMessage(String trapMessage) { m_trapMessage = trapMessage; }

	public static String getTrapTestMessage() { return m_trapTestMessage; }
	public static void setTrapTestMessage(String trapTestMessage) { m_trapTestMessage = trapTestMessage; }

	public static String getTrapItemNamesDelimiter() { return m_trapItemNamesDelimiter; }
	/**
	 * Delimiters are taken as given; an empty or null value has no default.
	 */
	public static void setTrapItemNamesDelimiter(String delimiter) { m_trapItemNamesDelimiter = delimiter; }

	public static char getTrapDynamicParamBlankReplacer() { return m_trapDynamicParamBlankReplacer; }
	public static void setTrapDynamicParamBlankReplacer(String replacer) { m_trapDynamicParamBlankReplacer = first(replacer, m_trapDynamicParamBlankReplacer); }

	public static char getTrapWhiteSpaceReplacer() { return m_trapWhiteSpaceReplacer; }
	public static void setTrapWhiteSpaceReplacer(String replacer) { m_trapWhiteSpaceReplacer = first(replacer, m_trapWhiteSpaceReplacer); }

	public static int getTrapMessageOidFormat() { return m_trapMessageOidFormat; }
	public static void setTrapMessageOidFormat(String format) { m_trapMessageOidFormat = parse(format, m_trapMessageOidFormat); }

	public static int getTrapSendByAlert() { return m_trapSendByAlert; }

	/** "changes" traps only when the alert status changes; any other value traps on every alert. */
	public static void setTrapSendByAlert(String sendByAlert)
	{
		// A null setting counts as any other value. Before any call, the default is changes, not
		// always.
		m_trapSendByAlert = "changes".equalsIgnoreCase(sendByAlert) ? SEND_BY_ALERT_CHANGES : SEND_BY_ALERT_ALWAYS;
	}

	public static String getGetSetItemNamesDelimiter() { return m_getSetItemNamesDelimiter; }
	public static void setGetSetItemNamesDelimiter(String delimiter) { m_getSetItemNamesDelimiter = delimiter; }

	public static char getGetSetDynamicParamBlankReplacer() { return m_getSetDynamicParamBlankReplacer; }
	public static void setGetSetDynamicParamBlankReplacer(String replacer) { m_getSetDynamicParamBlankReplacer = first(replacer, m_getSetDynamicParamBlankReplacer); }

	/** A replacer is one character: the first of its setting, or the default when it is empty. */
	private static char first(String value, char defaultValue)
	{
		// A null setting also keeps the default; "ab" gives 'a'.
		return (value == null || value.length() == 0) ? defaultValue : value.charAt(0);
	}

	/**
	 * Blanks are trimmed, so " 42 " gives 42. Null, empty or "4.5" keeps the default, because each
	 * fails with a runtime exception.
	 */
	private static int parse(String value, int defaultValue)
	{
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
