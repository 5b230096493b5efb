/*
 * Log levels are shared instances with a display name and a rank from 0 to 50. includes compares
 * ranks, and produce maps numeric text to the constants.
 */
package com.sydalia.shared.util.thin;

public class ThinLogLevel {
	// logging levels
	public static final ThinLogLevel ALL = new ThinLogLevel("All", 0);
	public static final ThinLogLevel FINE = new ThinLogLevel("Fine", 10);
	public static final ThinLogLevel CONFIG = new ThinLogLevel("Config", 20);
	public static final ThinLogLevel INFO = new ThinLogLevel("Info", 30);
	public static final ThinLogLevel WARNING = new ThinLogLevel("Warning", 40);
	public static final ThinLogLevel SEVERE = new ThinLogLevel("Severe", 50);

	private String m_level;
	private int m_value;

	public ThinLogLevel(String level, int value) {
		m_level = level;
		m_value = value;
	}

	public String toString() {
		return m_level;
	}

	public int getValue() {
		return m_value;
	}

	/**
	 * This level acts as a threshold: a logged level passes when its rank is at least this one.
	 * For example, INFO (30) includes WARNING (40) but not FINE (10).
	 */
	public boolean includes(ThinLogLevel logged) {
		if (logged.m_value >= m_value)
			return true;
		return false;
	}

	public static ThinLogLevel produce(String levelString) {
		// Non-numeric text makes parseInt throw NumberFormatException.
		final int LEVEL = Integer.parseInt(levelString);
		switch (LEVEL) {
			case 0 :
				return ThinLogLevel.ALL;
			case 10 :
				return ThinLogLevel.FINE;
			case 20 :
				return ThinLogLevel.CONFIG;
			case 30 :
				return ThinLogLevel.INFO;
			case 40 :
				return ThinLogLevel.WARNING;
			case 50 :
				return ThinLogLevel.SEVERE;
		}
		// A number that matches no rank, such as "25", falls back to CONFIG.
		return ThinLogLevel.CONFIG;
	}

}
