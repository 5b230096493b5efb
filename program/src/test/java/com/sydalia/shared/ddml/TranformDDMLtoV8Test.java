/*
 * Converts a small version 7 DDML file to version 8 through the main and reads the result with
 * JDOM. A daily statistics table is renamed to its _S form and gains a summary level column. It
 * loses the filterable attribute and its summary-day child, and its index name, view name and view
 * query are rewritten. The INTERNAL table keeps its name.
 */
package com.sydalia.shared.ddml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranformDDMLtoV8Test {

	@Test
	void levelTablesAndViewsBecomeSummaryOnes(@TempDir Path dir) throws Exception {
		File in = dir.resolve("v7.xml").toFile();
		File out = dir.resolve("v8.xml").toFile();
		// The _D table has source _H, and the view query names the _D table alongside X_DX.
		Files.write(in.toPath(), ("<tables-definition product=\"PW\">"
				+ "<table-definition name=\"PW_PWST_TEST_STATS_D\" type=\"STATISTICS\" filterable=\"true\" source=\"PW_PWST_TEST_STATS_H\">"
				+ "<column-definition name=\"PWST_TIMESTAMP\" data-type=\"TIMESTAMP\" null=\"false\"/>"
				+ "<index-definition name=\"PW_PWST_IX1_D\" last-level=\"M\"/><summary-day/></table-definition>"
				+ "<table-definition name=\"PS_PWTS_TEST_SERVERS\" type=\"INTERNAL\"/>"
				+ "<view-definition name=\"PW_PWSV_VIEW_D\" type=\"STATISTICS\" as-query=\"SELECT * FROM PW_PWST_TEST_STATS_D, X_DX\"/>"
				+ "</tables-definition>").getBytes(StandardCharsets.UTF_8));

		TranformDDMLtoV8.main(new String[] { in.getPath(), out.getPath() });

		Element root = new SAXBuilder().build(out).getRootElement();
		Element table = (Element) root.getChildren("table-definition").get(0);
		assertEquals("PW_PWST_TEST_STATS_S", table.getAttributeValue("name"));
		assertEquals("PW_PWST_TEST_STATS_S", table.getAttributeValue("source"));
		// The level the table had, D, is kept as first-summary-level.
		assertEquals("D", table.getAttributeValue("first-summary-level"));
		assertNull(table.getAttributeValue("filterable"));
		assertNull(table.getChild("summary-day"));
		// The level column is inserted second, right after PWST_TIMESTAMP, with default 40 for a
		// table that was at level D.
		Element level = (Element) table.getChildren("column-definition").get(1);
		assertEquals("PWST_SUMMARY_LEVEL", level.getAttributeValue("name"));
		assertEquals("40", level.getAttributeValue("default"));
		assertEquals("PW_PWST_IX1_S", table.getChild("index-definition").getAttributeValue("name"));
		assertEquals("PS_PWTS_TEST_SERVERS", ((Element) root.getChildren("table-definition").get(1)).getAttributeValue("name"));
		Element view = root.getChild("view-definition");
		assertEquals("PW_PWSV_VIEW_S", view.getAttributeValue("name"));
		// X_DX is left as it was, while the table name in the query changes.
		assertEquals("SELECT * FROM PW_PWST_TEST_STATS_S, X_DX", view.getAttributeValue("as-query"));
	}
}
