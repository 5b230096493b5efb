package com.sydalia.fs.repgen;

/**
 * The value of a parameter of a report, as text.
 */
public interface RepGenReportParameter
{
	String getValue() throws RepGenException;

	/**
	 * Takes the value as text, the same form that getValue returns.
	 */
	void setValue(String value) throws RepGenException;
}
