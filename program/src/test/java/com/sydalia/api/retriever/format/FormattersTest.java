/*
 * Runs the retriever's formatters directly on JDOM rowsets built in the test, each with error code
 * 0 and rows numbered from 1 that hold NAME and an INTEGER VAL. query() supplies the QueryInfo
 * that the formatters read: one INTEGER column VAL and an empty formatter list, to which each test
 * adds its settings under a key. The tests cover a numeric sort followed by top N, top N without a
 * count, filtering with renumbering and an error code, and filling the gaps of a numeric column in
 * both directions.
 */
package com.sydalia.api.retriever.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.api.retriever.query.ColumnInfo;
import com.sydalia.api.retriever.query.ConditionInfo;
import com.sydalia.api.retriever.query.OperandInfo;
import com.sydalia.api.retriever.query.OrderByColumnInfo;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.SingleQueryInfo;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FormattersTest {

	@BeforeAll
	static void initLogger() {
		Logger.setJUNITMode();
		Logger.init();
	}

	/** A rowset of one row a value, each a NAME and a numeric VAL column. */
	static Element rowset(String... values) {
		// Each rowset starts with an error element whose code is 0, which the filter test later
		// reads back.
		Element rowset = new Element("rowset").addContent(new Element("error").addContent(new Element("code").setText("0")));
		for (int i = 0; i < values.length; i++) {
			// For value "7" the row holds NAME n7 and VAL 7, so the NAME shows which original row
			// a value came from.
			rowset.addContent(new Element("row").setAttribute("rownum", String.valueOf(i + 1))
					.addContent(new Element("NAME").setText("n" + values[i]).setAttribute("type", String.valueOf(Types.VARCHAR)))
					.addContent(new Element("VAL").setText(values[i]).setAttribute("type", String.valueOf(Types.INTEGER))));
		}
		return rowset;
	}

	/**
	 * Reads one column's text from each row in document order, with null for a row that lacks it.
	 */
	static List<String> column(Element rowset, String name) {
		List<String> values = new ArrayList<String>();
		for (Object row : rowset.getChildren("row")) {
			values.add(((Element) row).getChildText(name));
		}
		return values;
	}

	static QueryInfo query() {
		QueryInfo query = new QueryInfo("psai");
		SingleQueryInfo singleQuery = new SingleQueryInfo();
		ColumnInfo column = new ColumnInfo();
		column.setLogName("VAL");
		column.setDataType(Types.INTEGER);
		singleQuery.addItemToSelect(column);
		query.getSingleQueryGroup().addSingleQuery(singleQuery);
		query.setQueryFormatters(new QueryFormattersInfo());
		return query;
	}

	@Test
	void sortsNumbersByValueThenKeepsTheTopRows() throws Exception {
		QueryInfo query = query();
		OrderByColumnInfo orderBy = new OrderByColumnInfo();
		orderBy.setLogName("VAL");
		orderBy.setAscending(false);
		query.getSingleQueryGroup().addOrderByItem(orderBy);
		TopNFormatInfo topN = new TopNFormatInfo();
		topN.setTopN(2);
		query.getQueryFormatters().addFormatterEntry("topN", topN);
		Element rowset = rowset("9", "10", "2");

		// Descending by number, 9, 10 and 2 become 10, 9, 2, and top 2 keeps 10 and 9; a
		// descending text order would have put 9 first.
		new SortFormatter().execute(query, rowset);
		new TopNFormatter().execute(query, rowset);

		assertEquals(java.util.Arrays.asList("10", "9"), column(rowset, "VAL"));
		// The rows kept are renumbered from 1, although row 10 was built with rownum 2.
		assertEquals("1", ((Element) rowset.getChildren("row").get(0)).getAttributeValue("rownum"));
	}

	@Test
	void aTopNFormatterWithoutACountKeepsEveryRow() throws Exception {
		QueryInfo query = query();
		// A TopNFormatInfo with no count set keeps all three rows in their order.
		query.getQueryFormatters().addFormatterEntry("topN", new TopNFormatInfo());
		Element rowset = rowset("9", "10", "2");

		new TopNFormatter().execute(query, rowset);

		assertEquals(java.util.Arrays.asList("9", "10", "2"), column(rowset, "VAL"));
	}

	static ConditionInfo condition(String field, String operation, String value) {
		ConditionInfo condition = new ConditionInfo();
		OperandInfo left = new OperandInfo();
		left.setLogName(field);
		condition.setLeftOperand(left);
		condition.setOperation(operation);
		OperandInfo right = new OperandInfo();
		right.setPhyName(value);
		condition.setRightOperand(right);
		return condition;
	}

	@Test
	void filterKeepsTheRowsThatMeetEveryConditionAndRenumbersThem() throws Exception {
		QueryInfo query = query();
		// VAL ge 3 drops 1, and NAME nin ('n7') drops 7, leaving 5 and 12 renumbered 1 and 2.
		query.getTopSingleQuery().addCondToWhere(condition("VAL", "ge", "3"));
		query.getTopSingleQuery().addCondToWhere(condition("NAME", "nin", "('n7')"));
		Element rowset = rowset("1", "5", "7", "12");

		new FilterFormatter().execute(query, rowset);

		assertEquals(java.util.Arrays.asList("5", "12"), column(rowset, "VAL"));
		assertEquals("2", ((Element) rowset.getChildren("row").get(1)).getAttributeValue("rownum"));

		// The filter runs again on the already filtered rowset with an added lk condition on NAME.
		query.getTopSingleQuery().addCondToWhere(condition("NAME", "lk", "'x%'"));
		new FilterFormatter().execute(query, rowset);
		assertEquals("110", rowset.getChild("error").getChildText("code"));
	}

	@Test
	void holesFillerAddsTheMissingNumbersWithTheDuplicatedColumns() throws Exception {
		QueryInfo query = query();
		HolesFillerFormatInfo holes = new HolesFillerFormatInfo();
		// The column attribute names VAL as the column to fill, and the duplicates key names NAME
		// as a column to carry into the added rows.
		holes.parseFromXml(new Element("formatter").setAttribute("column", "VAL")
				.addContent(new Element("duplicates").addContent(new Element("column").setAttribute("key", "NAME"))));
		query.getQueryFormatters().addFormatterEntry("holes", holes);
		// The gap between 3 and 6 gets new rows for 4 and 5.
		Element rowset = rowset("2", "3", "6");

		new HolesFillerFormatter().execute(query, rowset);

		assertEquals(java.util.Arrays.asList("2", "3", "4", "5", "6"), column(rowset, "VAL"));
		assertEquals(java.util.Arrays.asList("n2", "n3", "n2", "n2", "n6"), column(rowset, "NAME"));
	}

	@Test
	void holesFillerFillsADescendingRowset() throws Exception {
		QueryInfo query = query();
		HolesFillerFormatInfo holes = new HolesFillerFormatInfo();
		holes.parseFromXml(new Element("formatter").setAttribute("column", "VAL"));
		// setAscOrder(false) is applied after parsing, so the filler steps down from 6 to 3 and
		// adds 5 and 4.
		holes.setAscOrder(false);
		query.getQueryFormatters().addFormatterEntry("holes", holes);
		Element rowset = rowset("6", "3", "2");

		new HolesFillerFormatter().execute(query, rowset);

		assertEquals(java.util.Arrays.asList("6", "5", "4", "3", "2"), column(rowset, "VAL"));
	}
}
