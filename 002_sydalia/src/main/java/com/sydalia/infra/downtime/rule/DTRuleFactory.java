package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * Creates the rule of the type that a rule element names in its rule-type: none for a single
 * period, D daily, W weekly, M monthly (by month day when monthly-month-day is set, else by week day).
 */
public class DTRuleFactory {

	private boolean m_fromDb;

	/**
	 * @param fromDb the elements are rows of the rules table, with its column names
	 */
	public DTRuleFactory(boolean fromDb) {
		m_fromDb = fromDb;
	}

	public DTRule getRule(Element in) throws PssInternalException {
		if (m_fromDb)
			in = DTUtils.convertDBData(in);
		String type = in.getChildTextTrim("rule-type");
		// An empty or DB-null type is a single-period rule. It is checked first so the comparisons
		// below see a type.
		if (DTUtils.isDBNull(type))
			return new DTRuleNormal(in);
		if (type.equals("D"))
			return new DTRuleReoccurringDaily(in);
		if (type.equals("W"))
			return new DTRuleReoccurringWeekly(in);
		if (type.equals("M")) {
			if (DTUtils.isDBNull(in.getChildTextTrim("monthly-month-day")))
				return new DTRuleReoccurringMonthlybyWeekDay(in);
			return new DTRuleReoccurringMonthlyByMonthDay(in);
		}
		// Any other letter, lowercase ones included, is refused.
		throw new InfraException(null, "unknown rule type " + type);
	}
}
