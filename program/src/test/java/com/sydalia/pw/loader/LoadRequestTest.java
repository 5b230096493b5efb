/*
 * Builds a SIMPLE LoadRequest with a single equality predicate, merges process parameters into its
 * queries, and checks the generated XML; it also checks that the factory refuses an unknown load
 * type with a LoaderException.
 */
package com.sydalia.pw.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.pw.common.FirstArgument;
import com.sydalia.pw.common.Predicate;
import com.sydalia.pw.common.SecondArgument;
import com.sydalia.shared.loader.LoaderException;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;

class LoadRequestTest {

	@Test
	void aSimpleLoadAsksTheLoadInfoSourceOnceWithTheProcessParameters() throws Exception {
		// Instance 7 here matches the INSTANCE_ID value used in the predicate and the parameters
		// below.
		LoadRequest request = LoadRequest.loadRequestFactory("SIMPLE", null, 7, "OR", "host1", "orcl", null);
		FirstArgument column = new FirstArgument();
		column.setColumn("INSTANCE_ID");
		SecondArgument value = new SecondArgument();
		value.setValue("7");
		List<Predicate> where = Collections.singletonList(new Predicate(column, "EQ", value, null));
		// The object name passed here does not reach the output, which names "LOAD INFO" as its
		// source.
		request.addRequest(null, "IGNORED", where, null);

		Element params = new Element("row");
		params.addContent(new Element("INSTANCE_ID").setText("7"));
		params.addContent(new Element("RETENTION").setText("30"));
		// Of the two parameters, only RETENTION ends up as an attribute of the queries element
		// ("30"); INSTANCE_ID is not added, and it appears as a column of the query instead.
		LoadRequest.addParameteresAttributes(params, request.getQueries(), true);

		Element queries = request.getQueries();
		String xml = new XMLOutputter().outputString(queries);
		// The serialized XML is passed as the message of each assertion that can fail on
		// structure.
		assertEquals(1, queries.getChildren("sql-query").size(), xml);
		Element query = queries.getChild("sql-query");
		assertEquals("500", query.getAttributeValue("id"));
		assertEquals("*", query.getChild("select").getChild("column").getAttributeValue("name"));
		assertEquals("LOAD INFO", query.getChild("source").getChild("object").getAttributeValue("name"));
		assertTrue(xml.contains("<column name=\"INSTANCE_ID\" />"), xml);
		assertEquals("30", queries.getAttributeValue("RETENTION"));
		assertEquals(null, queries.getAttributeValue("INSTANCE_ID"));
	}

	@Test
	void anUnknownLoadTypeIsRefused() {
		assertThrows(LoaderException.class,
				() -> LoadRequest.loadRequestFactory("PARTIAL", null, 7, "OR", "host1", "orcl", null));
	}
}
