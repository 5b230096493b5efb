/*
 * Holds one filter condition (a first argument, an operator, a second argument and an optional
 * keyword joining it to the next condition) and renders it as a JDOM "predicate" element. The
 * operator and joining keyword are validated when the predicate is built and when the keyword is
 * changed.
 */
package com.sydalia.pw.common;

import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class Predicate
{
	private FirstArgument m_fArg = null;
	private SecondArgument m_sArg = null;
	private String m_operator = null;
	private String m_nextCondition = null;
	
	public Predicate(FirstArgument p_fArg, String p_operator, SecondArgument p_sArg, String p_nextCondition) throws PssInternalException
	{
		// An operator is accepted only if DBUtilities.transformOperator maps it to a non-null
		// value, and it is checked before any field is set.
		if(null == DBUtilities.transformOperator(p_operator))
			throw new PssInternalException("ERROR operator " + p_operator + " is unknown");
		// Null means no following condition; the check is case-sensitive, so "and" is rejected.
		if((null != p_nextCondition) && (!p_nextCondition.equals("AND")) && (!p_nextCondition.equals("OR")))
			throw new PssInternalException("ERROR next Condition " + p_nextCondition + " is unknown");
		
		m_fArg = p_fArg;
		m_operator = p_operator;
		m_sArg = p_sArg;
		m_nextCondition = p_nextCondition;
		
	}
	public void setNextCondition(String p_nextCondition) throws PssInternalException
	{
		if((null != p_nextCondition) && (!p_nextCondition.equals("AND")) && (!p_nextCondition.equals("OR")))
			throw new PssInternalException("ERROR next Condition " + p_nextCondition + " is unknown");
		m_nextCondition = p_nextCondition;
	}
	
	public Element toElement()
	{
		Element e = new Element("predicate");
		e.addContent(m_fArg.toElement());
		e.addContent(new Element("operator").setText(m_operator));
		e.addContent(m_sArg.toElement());
		// The element is omitted when there is no next condition, typically on the last predicate
		// of a chain.
		if(null != m_nextCondition) e.addContent(new Element("next-condition").setText(m_nextCondition));
		return e;
	}
}
