/*
 * Each test packs one or more request elements into a single GUI document and hands it to
 * DTRequestsHandler through HandlerRequests.call. The tests read the answer's response children by
 * position, one per request in the order sent, so a rule change, a rules list and a calendar can
 * be checked in one round trip. The tests that add a rule delete it again in a finally block, so
 * instance 3 holds no rule left over from them when the next test runs. They also clear the
 * main-thread flag that the handler's table sync sets. An unknown request type changes the shape
 * of the answer: it holds only an error.
 */
package com.sydalia.infra.downtime.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.dbms.downtime.DownTimeCache;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.requests.HandlerRequests;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The in-downtime service on the focal point: the planned downtime rules of the installed root's
 * database, all, by instance or by technology, and the instances a user may set them for.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class DTRequestsHandlerTest {

	/**
	 * The login-user-id element decides which instances the requests may see; user 3 sees six
	 * instances and user 2 sees none.
	 */
	private static Element ask(String userId, Element... requests) throws Exception {
		Element root = new Element("root").setAttribute("name", "GUI");
		root.addContent(new Element("login-user-id").setText(userId));
		for (Element request : requests) {
			root.addContent(request);
		}
		return HandlerRequests.call(new DTRequestsHandler(), DTRequestsHandler.SERVICE_ID, new Document(root)).getRootElement();
	}

	/**
	 * The request's type attribute picks the handler's operation; its children come as name and
	 * value pairs, as in element.
	 */
	private static Element request(String type, String... children) {
		return element("request", children).setAttribute("type", type);
	}

	/**
	 * The calendar of instance 3 from the start of 2026 to 2099, wide enough to hold every period
	 * that the rules added below make.
	 */
	private static Element calendar() {
		return request("get-calendar", "start-time", "2026-01-01 00:00:00", "end-time", "2099-01-01 00:00:00", "instance-id", "3");
	}

	/**
	 * Children come in name and value pairs, so ("instance-id", "3") gives an instance-id child
	 * with text 3; an odd count throws on the last name's missing value.
	 */
	private static Element element(String name, String... children) {
		Element element = new Element(name);
		for (int i = 0; i < children.length; i += 2) {
			element.addContent(new Element(children[i]).setText(children[i + 1]));
		}
		return element;
	}

	/**
	 * Expects the response to have a rules child; without one this throws a NullPointerException.
	 */
	private static List<?> rules(Element response) {
		return response.getChild("rules").getChildren("rule");
	}

	@Test
	void listsTheRulesAllByInstanceAndByTechnology() throws Exception {
		// Four requests in one call: every rule, the rules of instance 2, the rules of technology
		// OR, and the instances the user may set rules for.
		List<?> responses = ask("3", request("get-rules-list"), request("get-rules-list", "instance-id", "2"),
				request("get-rules-list", "technology-code", "OR"), request("get-all-instances")).getChildren("response");
		// The expected values come from the rules already in the installed root's database: two in
		// all, a weekly rule on Saturdays for instance 2, and rule 1 for technology OR.
		assertEquals(2, rules((Element) responses.get(0)).size());
		Element weekly = (Element) rules((Element) responses.get(1)).get(0);
		assertEquals("W", weekly.getChildText("rule-type"));
		assertEquals("true", weekly.getChild("week-days").getChildText("saturday"));
		assertEquals("false", weekly.getChild("week-days").getChildText("monday"));
		Element once = (Element) rules((Element) responses.get(2)).get(0);
		assertEquals("1", once.getChildText("rule-id"));
		assertEquals(6, ((Element) responses.get(3)).getChild("instances").getChildren("instance").size());
	}

	/** A weekly rule's calendar holds its week days at its hours; an update replaces the rule by a new one. */
	@Test
	void addsUpdatesAndDeletesARuleWithItsCalendar() throws Exception {
		try {
			addUpdateAndDelete();
		} finally {
			MainThread.setMainThread(false); // the tables' sync marks the thread it runs on as the main's
		}
	}

	private static void addUpdateAndDelete() throws Exception {
		// A weekly rule for instance 3 on Sundays and Wednesdays from 01:00 to 02:30, every week,
		// starting on the first of January 2026.
		Element weekly = request("add-new-rule");
		weekly.addContent(element("rule", "rule-type", "W", "instance-id", "3", "start-time", "2026-01-01 00:00:00",
				"reoccuring-start-hour", "01:00", "reoccuring-end-hour", "02:30", "weekly-skip-weeks", "1")
				.addContent(element("week-days", "sunday", "true", "monday", "false", "tuesday", "false", "wednesday", "true",
						"thursday", "false", "friday", "false", "saturday", "false")));
		// The rule is added before the list and the calendar are read in the same call, so
		// response 1 holds the new rule and response 2 holds its periods.
		List<?> responses = ask("3", weekly, request("get-rules-list", "instance-id", "3"), calendar()).getChildren("response");
		// Instance 3 has no other rule here, so the first listed rule is the one just added.
		String ruleId = ((Element) rules((Element) responses.get(1)).get(0)).getChildText("rule-id");
		List<?> periods = ((Element) responses.get(2)).getChild("calendar").getChildren("period");
		assertTrue(periods.size() > 1);
		for (Object period : periods) {
			String start = ((Element) period).getChildText("start-time");
			assertTrue(start.endsWith(" 01:00:00"), start);
			// The first 11 characters are the date and its space, so a period starting at
			// "2026-01-04 01:00:00" must end at "2026-01-04 02:30:00".
			assertEquals(start.substring(0, 11) + "02:30:00", ((Element) period).getChildText("end-time"));
		}

		// The update gives no rule-type, so the rule becomes a single period from 10:00 to 11:00.
		Element update = request("update-rule");
		update.addContent(element("rule", "rule-id", ruleId, "instance-id", "3", "start-time", "2026-12-24 10:00:00",
				"end-time", "2026-12-24 11:00:00"));
		responses = ask("3", update, request("get-rules-list", "instance-id", "3"), calendar()).getChildren("response");
		// The id is read again because the update replaces the rule with one under a new id, and
		// the delete must name the new one.
		ruleId = ((Element) rules((Element) responses.get(1)).get(0)).getChildText("rule-id");
		periods = ((Element) responses.get(2)).getChild("calendar").getChildren("period");
		assertEquals(1, periods.size());
		assertEquals("2026-12-24 10:00:00", ((Element) periods.get(0)).getChildText("start-time"));

		Element delete = request("delete-rule");
		delete.addContent(element("rule", "rule-id", ruleId, "instance-id", "3"));
		responses = ask("3", delete, request("get-rules-list", "instance-id", "3"), calendar()).getChildren("response");
		assertEquals(0, rules((Element) responses.get(1)).size());
		// After the delete, the calendar of instance 3 has no children at all, not even an empty
		// period.
		assertEquals(0, ((Element) responses.get(2)).getChild("calendar").getChildren().size());
	}

	/** A weekly rule's end time (written as {pss TO_DATE}) ends its calendar: its periods fall on the days up to the end's day. */
	@Test
	void aWeeklyRuleWithAnEndTimeHasItsCalendarUpToTheEnd() throws Exception {
		// The dates are taken in UTC; the rule runs on every day of the week from today until the
		// start of the day three days on.
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		Element weekly = request("add-new-rule");
		weekly.addContent(element("rule", "rule-type", "W", "instance-id", "3", "start-time", today + " 00:00:00",
				"end-time", today.plusDays(3) + " 00:00:00", "reoccuring-start-hour", "01:00", "reoccuring-end-hour", "02:30",
				"weekly-skip-weeks", "1").addContent(element("week-days", "sunday", "true", "monday", "true", "tuesday", "true",
						"wednesday", "true", "thursday", "true", "friday", "true", "saturday", "true")));
		List<?> responses = ask("3", weekly, request("get-rules-list", "instance-id", "3"), calendar()).getChildren("response");
		try {
			List<?> periods = ((Element) responses.get(2)).getChild("calendar").getChildren("period");
			// Periods fall on today and on each of the next three days, four in all; the last one
			// starts at 01:00 even though the end time is midnight of that day.
			assertEquals(4, periods.size());
			assertEquals(today.plusDays(3) + " 01:00:00", ((Element) periods.get(3)).getChildText("start-time"));
		} finally {
			// The rule id comes from the same list response, so the rule is deleted even when an
			// assertion above fails.
			ask("3", request("delete-rule").addContent(element("rule", "rule-id",
					((Element) rules((Element) responses.get(1)).get(0)).getChildText("rule-id"), "instance-id", "3")));
			MainThread.setMainThread(false);
		}
	}

	/** The warehouse's downtime cache reads the calendar periods that a new rule's request wrote, slice by slice. */
	@Test
	void theDownTimeCacheAnswersFromANewRulesCalendar() throws Exception {
		Element once = request("add-new-rule");
		// A rule with no rule-type: one period from 10:00 to 11:00 on 24 December 2026 for
		// instance 3.
		once.addContent(element("rule", "instance-id", "3", "start-time", "2026-12-24 10:00:00", "end-time", "2026-12-24 11:00:00"));
		// The id stays null until the add has been read back, so the finally block deletes only a
		// rule that exists.
		String ruleId = null;
		try {
			ruleId = ((Element) rules((Element) ask("3", once, request("get-rules-list", "instance-id", "3")).getChildren("response").get(1)).get(0))
					.getChildText("rule-id");
			DownTimeCache cache = DownTimeCache.getInstance();
			// The cache is reloaded so that it sees the rule just written; before that it would
			// answer from what it held earlier.
			cache.refreshCache();
			// 10:30 lies inside the period, 11:05 lies after its end, and instance 2 has no rule
			// at that time.
			assertTrue(cache.isSliceInDownTime(3, Timestamp.valueOf("2026-12-24 10:30:00")));
			assertFalse(cache.isSliceInDownTime(3, Timestamp.valueOf("2026-12-24 11:05:00")));
			assertFalse(cache.isSliceInDownTime(2, Timestamp.valueOf("2026-12-24 10:30:00")));
		} finally {
			if (ruleId != null)
				ask("3", request("delete-rule").addContent(element("rule", "rule-id", ruleId, "instance-id", "3")));
			MainThread.setMainThread(false);
		}
	}

	/** A period that starts before the cache's window and ends after it puts the window's slices in downtime. */
	@Test
	void theDownTimeCacheHoldsAPeriodSpanningItsWindow() throws Exception {
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		Element once = request("add-new-rule");
		// The period runs from five days before today to five days after, so it starts before the
		// cache's window and ends after it.
		once.addContent(element("rule", "instance-id", "3", "start-time", today.minusDays(5) + " 00:00:00", "end-time", today.plusDays(5) + " 00:00:00"));
		String ruleId = null;
		try {
			ruleId = ((Element) rules((Element) ask("3", once, request("get-rules-list", "instance-id", "3")).getChildren("response").get(1)).get(0))
					.getChildText("rule-id");
			DownTimeCache.getInstance().refreshCache();
			// Half past ten today lies inside the period, so its slice must count as in downtime.
			assertTrue(DownTimeCache.getInstance().isSliceInDownTime(3, Timestamp.valueOf(today + " 10:30:00")));
		} finally {
			if (ruleId != null)
				ask("3", request("delete-rule").addContent(element("rule", "rule-id", ruleId, "instance-id", "3")));
			MainThread.setMainThread(false);
		}
	}

	@Test
	void showsNoInstancesToAUserWithoutMonitorPermission() throws Exception {
		// User 2 lacks the monitor permission, so the instances element comes back empty instead
		// of the request being refused.
		assertEquals(0, ask("2", request("get-all-instances")).getChild("response").getChild("instances").getChildren().size());
	}

	@Test
	void answersAnUnknownRequestWithOnlyAnError() throws Exception {
		// The valid rules request comes first, yet the unknown type after it leaves the whole
		// answer with no response at all, only an error naming the type.
		Element answer = ask("3", request("get-rules-list"), request("bogus"));
		assertEquals(0, answer.getChildren("response").size());
		assertEquals("unknown request type(bogus)", answer.getChild("error").getChildText("description"));
	}
}
