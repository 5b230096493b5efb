package com.sydalia.api.retriever.query;

/**
 * A condition of a WHERE clause: left operand, operation and right operand.
 */
public class ConditionInfo
{
	private OperandInfo m_leftOperand;

	private OperandInfo m_rightOperand;

	/**
	 * Operations are held in their SQL form, so this default matches the parser's translation of
	 * "eq".
	 */
	private String m_operation = "=";

	private boolean m_ignoreByFormatters = false;

	public OperandInfo getLeftOperand()
	{
		return m_leftOperand;
	}

	public void setLeftOperand(OperandInfo leftOperand)
	{
		m_leftOperand = leftOperand;
	}

	public OperandInfo getRightOperand()
	{
		return m_rightOperand;
	}

	public void setRightOperand(OperandInfo rightOperand)
	{
		m_rightOperand = rightOperand;
	}

	public String getOperation()
	{
		return m_operation;
	}

	public void setOperation(String operation)
	{
		m_operation = operation;
	}

	/**
	 * @return false for the operations that test the left operand alone (is null, is not null)
	 */
	public boolean requiresRightOperand()
	{
		// The comparison ignores case; every other operation, unknown ones included, counts as
		// needing a right operand.
		return !(m_operation.equalsIgnoreCase("is null") || m_operation.equalsIgnoreCase("is not null"));
	}

	/**
	 * @return true when the filter formatter must not apply this condition to the result set
	 */
	public boolean getIgnoreByFormatters()
	{
		return m_ignoreByFormatters;
	}

	public void setIgnoreByFormatters(boolean ignoreByFormatters)
	{
		m_ignoreByFormatters = ignoreByFormatters;
	}

	public String toString()
	{
		// For example "NAME is null", with nothing after the operation.
		return m_leftOperand + " " + m_operation + (requiresRightOperand() ? " " + m_rightOperand : "");
	}
}
