/*
 * Tests running predefined and hand-built SQL queries against the pool named hsql, checking the
 * rows that come back, that parameter values are bound as values even when they hold a quote, and
 * that skipping rows works with no fetch limit. Two tests check the errors instead: an unknown
 * query id must name both the id and its file, and asking for an undefined pool must throw
 * ConnectionPoolException.
 */
package com.sydalia.shared.util.dbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.pw.common.FirstArgument;
import com.sydalia.pw.common.Predicate;
import com.sydalia.pw.common.SecondArgument;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Predefined queries run on the focal point's own pool, and the errors that the path reports.
 */
class I3DbQueryTest {

	@BeforeAll
	static void installedRoot() throws Exception {
		// Runs once, before the first test of the class, so every test below runs after it.
		InstalledRoot.use();
	}

	@Test
	void runsAPredefinedQueryWithItsParametersOnTheHsqlPool() throws Exception {
		Parameters parameters = new Parameters();
		parameters.setParameter("USER_ID", "2");
		// With USER_ID 2 the test expects exactly one row: the first skipToNextRow moves onto
		// guest and the second returns false.
		I3DbQuery query = new I3DbQuery("GetById", "in_db_user.xml", parameters);
		assertTrue(query.skipToNextRow());
		assertEquals("guest", query.getCurrentRowColumnValue("USER_NAME"));
		assertFalse(query.skipToNextRow());
		// Checks that the pool named hsql reports the pool type hsql.
		assertEquals("hsql", ConnectionManager.getInstance().getPoolType("hsql"));
	}

	@Test
	void bindsAQuotedParameterAsAValue() throws Exception {
		Parameters parameters = new Parameters();
		parameters.setParameter("USER_NAME", "guest");
		I3DbQuery query = new I3DbQuery("GetIdByName", "in_db_user.xml", parameters);
		assertTrue(query.skipToNextRow());
		assertEquals("2", query.getCurrentRowColumnValue("USER_ID"));
		// a name holding a quote is a value like another, not the end of the SQL's literal
		parameters.setParameter("USER_NAME", "O'Brien");
		// A new I3DbQuery is built from the same Parameters object after its USER_NAME is
		// replaced, and the test expects no row and no exception.
		assertFalse(new I3DbQuery("GetIdByName", "in_db_user.xml", parameters).skipToNextRow());
	}

	@Test
	void bindsTheValuesOfASqlQuery() throws Exception {
		FirstArgument name = new FirstArgument();
		name.setColumn("USER_NAME");
		SecondArgument value = new SecondArgument();
		value.setValue("O'Brien");
		FirstArgument id = new FirstArgument();
		id.setColumn("USER_ID");
		SecondArgument range = new SecondArgument();
		range.setBetween("2", "3");
		// Reads as: select USER_NAME from IN_USERS where USER_NAME NE O'Brien AND USER_ID BETWEEN
		// 2 and 3, ordered by USER_ID. The last predicate passes null as its joining word because
		// nothing follows it.
		Element query = new Element("sql-query").setAttribute("id", "users")
				.addContent(new Element("select").addContent(new Element("column").setAttribute("name", "USER_NAME")))
				.addContent(new Element("source").addContent(new Element("object").setAttribute("name", "IN_USERS")))
				.addContent(new Element("where").addContent(new Predicate(name, "NE", value, "AND").toElement())
						.addContent(new Predicate(id, "BETWEEN", range, null).toElement()))
				.addContent(new Element("orderby").addContent(new Element("column-order").setAttribute("name", "USER_ID")));
		// runRequestInFocal returns a document whose root holds a rowset with one row element per
		// result row.
		QueriesBuilder builder = new QueriesBuilder("hsql", true);
		builder.addSQLToXMLElement(query);
		List<?> rows = builder.runRequestInFocal().getRootElement().getChild("rowset").getChildren("row");
		// Ids 2 and 3 both pass the quoted NE test, so two rows are expected, guest then manager,
		// in USER_ID order.
		assertEquals(2, rows.size());
		assertEquals("guest", ((Element) rows.get(0)).getChildText("USER_NAME"));
		assertEquals("manager", ((Element) rows.get(1)).getChildText("USER_NAME"));
	}

	@Test
	void skipsRowsOfAQueryWithNoFetchLimit() throws Exception {
		QueriesBuilder builder = new QueriesBuilder("hsql", true);
		// With these metadata arguments, the first row returned is expected to be guest.
		builder.addPreDefinedRequest("users", "GetAllUsers", "in_db_users.xml", new MetaDataBuilder(-1, 1, -1), null, null);
		assertEquals("guest", builder.runRequestInFocal().getRootElement().getChild("rowset").getChild("row").getChildText("USER_NAME"));
	}

	@Test
	void namesTheQueryAndTheFileOfAQueryThatIsNotThere() {
		// The two-argument constructor, with no parameters, is enough to reach the failed lookup,
		// and the message must hold the id and file in exactly the form checked below.
		RetrieverException e = assertThrows(RetrieverException.class, () -> new I3DbQuery("NoSuchQuery", "in_db_user.xml"));
		assertTrue(e.getMessage().contains("(NoSuchQuery) file(in_db_user.xml)"), e.getMessage());
	}

	@Test
	void refusesAPoolThatTheRegistryDoesNotDefine() {
		// Asking for a name the registry does not define throws rather than returning a
		// connection.
		assertThrows(ConnectionPoolException.class, () -> ConnectionManager.getInstance().getConnection("no-such-pool"));
	}
}
