package com.sydalia.shared.ddml;

/**
 * The settings of the ddml readers. Names of tables, columns, indexes and views are checked
 * against their regular expressions.
 */
public class ParametersLoader {
	private static final ParametersLoader INSTANCE = new ParametersLoader();

	/**
	 * No method changes this field, so the checks stay on.
	 */
	private boolean m_useRE = true;

	public static ParametersLoader getInstance() {
		return INSTANCE;
	}

	/**
	 * @return whether names are checked against their regular expressions
	 */
	public boolean shouldUseRE() {
		return m_useRE;
	}
}
