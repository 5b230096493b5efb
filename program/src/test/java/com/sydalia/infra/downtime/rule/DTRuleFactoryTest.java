/*
 * Tests that DTRuleFactory builds the rule class that a rule's type names, and refuses a type it
 * does not know. It reads both the request form and a row of the rules table. The tests also check
 * the dates that monthly and weekly recurring rules give.
 */
package com.sydalia.infra.downtime.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.downtime.DTTime;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class DTRuleFactoryTest
{
	/**
	 * A null type leaves out the rule-type element; each rule is for instance 7, from 10:00 to
	 * 12:00 on the first of January 2026.
	 */
	private static Element rule(String type)
	{
		Element rule = new Element("rule");
		if (type != null)
			rule.addContent(new Element("rule-type").setText(type));
		rule.addContent(new Element("instance-id").setText("7"));
		rule.addContent(new Element("start-time").setText("2026-01-01 10:00:00"));
		rule.addContent(new Element("end-time").setText("2026-01-01 12:00:00"));
		return rule;
	}

	@Test
	void aRuleWithoutTypeIsOnePeriodAndUnknownTypesAreRefused() throws Exception
	{
		// With false, the factory reads the request's hyphenated element names; with true, it
		// reads the upper-case column names of a table row.
		DTRule rule = new DTRuleFactory(false).getRule(rule(null));
		assertTrue(rule instanceof DTRuleNormal);
		assertEquals(7, rule.getInstanceId());
		assertThrows(PssInternalException.class, () -> new DTRuleFactory(false).getRule(rule("X")));
	}

	@Test
	void readsRowsOfTheRulesTable() throws Exception
	{
		Element row = new Element("ROW");
		// In a table row, a type of "null" also gives a single period rule.
		row.addContent(new Element("RULE_TYPE").setText("null"));
		row.addContent(new Element("INSTANCE_ID").setText("3"));
		row.addContent(new Element("START_TIME").setText("2026-01-01 10:00:00"));
		row.addContent(new Element("END_TIME").setText("2026-01-01 12:00:00"));
		assertTrue(new DTRuleFactory(true).getRule(row) instanceof DTRuleNormal);
	}

	/**
	 * Adds the 10:00 to 12:00 daily hours and then the type's own settings, given as name and
	 * value pairs.
	 */
	private static Element recurring(String type, String... children)
	{
		Element rule = rule(type);
		rule.addContent(new Element("reoccuring-start-hour").setText("10:00"));
		rule.addContent(new Element("reoccuring-end-hour").setText("12:00"));
		for (int i = 0; i < children.length; i += 2)
			rule.addContent(new Element(children[i]).setText(children[i + 1]));
		return rule;
	}

	@Test
	void aMonthlyRuleOnADayThatTheMonthLacksFallsOnItsLastDay() throws Exception
	{
		DTRuleReoccurringMonthly rule = (DTRuleReoccurringMonthly) new DTRuleFactory(false).getRule(
				recurring("M", "monthly-skip-months", "1", "monthly-month-day", "31"));
		// Day 31 every month: April has 30 days, so the first time from 10 April is 30 April, and
		// the next time after 31 May is 30 June.
		assertEquals(new DTTime("2026-04-30 00:00:00").getTime(), rule.getFirstTime(new DTTime("2026-04-10 00:00:00")).getTime());
		assertEquals(new DTTime("2026-06-30 00:00:00").getTime(), rule.getNextTime(new DTTime("2026-05-31 00:00:00")).getTime());
	}

	@Test
	void aWeeklyRuleOnSaturdaysEveryOtherWeekSkipsTheWeekBetween() throws Exception
	{
		// The mask has seven places, and only the last one is set.
		DTRuleReoccurringWeekly rule = (DTRuleReoccurringWeekly) new DTRuleFactory(false).getRule(
				recurring("W", "weekly-skip-weeks", "2", "weekly-days-mask", "......X"));
		// 2026-01-03 is a Saturday; the next one of the rule is two weeks on
		assertEquals(new DTTime("2026-01-17 00:00:00").getTime(), rule.getNextTime(new DTTime("2026-01-03 00:00:00")).getTime());
	}
}
