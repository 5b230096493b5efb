package com.sydalia.shared.retriever;

import java.io.Serializable;

/**
 * A bind variable of a query: its position (from 1), its value as text and its type name, such
 * as "string", "integer" or "long".
 */
public class BindVariable implements Serializable {
	private int m_varID;
	private String m_varValue;
	private String m_varType;

	/**
	 * Nothing is checked: position, value and type are stored as given, nulls included.
	 */
	public BindVariable(int varID, String varValue, String varType) {
		m_varID = varID;
		m_varValue = varValue;
		m_varType = varType;
	}

	public int getVarID() {
		return m_varID;
	}

	public String getVarValue() {
		return m_varValue;
	}

	public String getVarType() {
		return m_varType;
	}
}
