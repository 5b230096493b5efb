/*
 * Exercises SyntaxParser's rewriting of {pss ...} commands embedded in SQL text for the mssql,
 * oracle, udb and hsql dialects, and the StrToLongIPCommand main that prints its expression in two
 * dialects. The expected strings pin down each dialect's rendering. For date_group, the hsql
 * output is also run on an in-memory HSQLDB, so the database itself checks the computed period
 * starts. Unknown functions and unknown dbms names must be refused.
 */
package com.sydalia.shared.pres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class SyntaxParserTest {

	@Test
	void strToLongIpMainPrintsBothDialects() {
		// System.out is swapped for a buffer so the main's printing can be asserted, and it is
		// restored in finally so that a failing main still leaves later tests printing normally.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			StrToLongIPCommand.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString();
		assertTrue(printed.contains("AS BIGINT) * 16777216"), printed);
		assertTrue(printed.contains("to_number(substr(TO_CHAR(TRUNC(167837762 / 16777216))"), printed);
		assertTrue(printed.trim().endsWith("as a from dual"), printed);
	}

	@Test
	void nestedCommandsAndUnderscoredNamesAreSubstituted() throws Exception {
		SyntaxParser parser = new SyntaxParser();
		// Commands nest, since the inner TO_CHAR is rewritten inside CONCAT, and both the command
		// marker and the dbms name match in either case.
		String sql = "SELECT {PSS CONCAT({PSS TO_CHAR(ID)},'#',NAME)} X {pss from_dual()}";
		// For MSSQL, from_dual renders as nothing, which leaves the trailing space, while Oracle
		// renders it as from dual.
		assertEquals("SELECT (CAST(ID AS VARCHAR) + '#' + NAME) X ", parser.substitutePresCommands(sql, "MSSQL", "9"));
		assertEquals("SELECT (TO_CHAR(ID) || '#' || NAME) X from dual", parser.substitutePresCommands(sql, "oracle", "10"));
		// udb renders nvl as COALESCE, and hsql renders from_dual as a select from a one-row
		// values list.
		assertEquals("x = COALESCE(a,0)", parser.substitutePresCommands("x = {pss nvl(a,0)}", "udb", "9"));
		assertEquals("select 1 from (values(0))", parser.substitutePresCommands("select 1 {pss from_dual()}", "hsql", "2"));
	}

	@Test
	void dialectCommandsOfThePlatformQueries() throws Exception {
		SyntaxParser parser = new SyntaxParser();
		String decode = "{pss decode(S,3,1,4,1,0)}";
		// decode keeps its form on Oracle and becomes a CASE on MSSQL with one WHEN per value
		// pair; the last, unpaired argument becomes the ELSE.
		assertEquals("DECODE(S, 3, 1, 4, 1, 0)", parser.substitutePresCommands(decode, "oracle", "10"));
		assertEquals("CASE S WHEN 3 THEN 1 WHEN 4 THEN 1 ELSE 0 END", parser.substitutePresCommands(decode, "mssql", "9"));
		assertEquals("TO_CHAR(?) / CAST(? AS VARCHAR)", parser.substitutePresCommands("{pss cast(VARCHAR,?)} / ", "oracle", "10")
				+ parser.substitutePresCommands("{pss cast(VARCHAR,?)}", "mssql", "9"));
		// dbms_specific emits its text only for a matching dbms at a high enough version: mssql 10
		// gets it, while mssql 8 and oracle get nothing.
		String specific = "a{pss dbms_specific(mssql, 9, WITH (NOLOCK))}";
		assertEquals("aWITH (NOLOCK)", parser.substitutePresCommands(specific, "mssql", "10"));
		assertEquals("a", parser.substitutePresCommands(specific, "mssql", "8"));
		assertEquals("a", parser.substitutePresCommands(specific, "oracle", "10"));
		// On Oracle a minute offset is added as a fraction of a day, with 90 minutes divided by
		// the 1440 minutes in a day.
		assertEquals("(T + (90) / 1440)", parser.substitutePresCommands("{pss dateadd(MINUTE,90,T)}", "oracle", "10"));
		// On MSSQL an hour difference is counted in seconds and divided by 3600, whereas on Oracle
		// the difference is multiplied by 24 and truncated.
		assertEquals("(DATEDIFF(second, S, E) / 3600)", parser.substitutePresCommands("{pss datediff(hh,S,E)}", "mssql", "9"));
		assertEquals("TRUNC((E - S) * 24)", parser.substitutePresCommands("{pss datediff(hour,S,E)}", "oracle", "10"));
		// Only the start of the GMT expression is pinned: a minute offset applied through DATEADD.
		assertTrue(parser.substitutePresCommands("{pss getdate(\"gmt\")}", "mssql", "9").startsWith("DATEADD(minute, -(("));
	}

	@Test
	void dateGroupStartsTheCoarserPeriod() throws Exception {
		SyntaxParser parser = new SyntaxParser();
		// On Oracle the pair D,H leaves the column untouched, while H,M truncates it with the 'MM'
		// format.
		assertEquals("TS", parser.substitutePresCommands("{pss date_group(TS,D,H)}", "oracle", "10"));
		assertEquals("TRUNC(TS, 'MM')", parser.substitutePresCommands("{pss date_group(TS,H,M)}", "oracle", "10"));
		try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:dategroup", "SA", "")) {
			// All four expressions are evaluated on one fixed timestamp of 13:47:52, and the
			// expected values show S,G going back to 12:00 and S,T going back to 13:45.
			String sql = parser.substitutePresCommands("select {pss date_group(TS,S,G)}, {pss date_group(TS,S,T)}, {pss date_group(TS,H,W)}, "
					+ "{pss date_group(TS,D,M)} from (values(timestamp '2024-05-19 13:47:52')) as x(TS)", "hsql", "2");
			ResultSet row = connection.createStatement().executeQuery(sql);
			row.next();
			assertEquals("2024-05-19 12:00:00.0 2024-05-19 13:45:00.0 2024-05-13 00:00:00.0 2024-05-01 00:00:00.0", row.getTimestamp(1) + " "
					+ row.getTimestamp(2) + " " + row.getTimestamp(3) + " " + row.getTimestamp(4));
		}
		// An unknown period letter fails, and the PresException arrives as the cause of the
		// exception that is thrown.
		Exception e = assertThrows(Exception.class, () -> parser.substitutePresCommands("{pss date_group(TS,S,Q)}", "hsql", "2"));
		assertTrue(e.getCause() instanceof PresException, e.toString());
	}

	@Test
	void unknownFunctionOrDbmsIsRefused() throws Exception {
		SyntaxParser parser = new SyntaxParser();
		// An unknown function throws InvalidPresFunctionException directly, whereas an unknown
		// dbms surfaces as a wrapper whose cause is a PresException.
		assertThrows(InvalidPresFunctionException.class, () -> parser.substitutePresCommands("{pss no_such(a)}", "oracle", "10"));
		Exception e = assertThrows(Exception.class, () -> parser.substitutePresCommands("{pss concat(a,b)}", "sybase", "1"));
		assertTrue(e.getCause() instanceof PresException, e.toString());
	}
}
