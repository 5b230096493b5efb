/*
 * Checks that CachedQuery runs the focal-point query again when called with different parameters.
 * The anonymous subclass answers with a document whose root element is named after the first
 * parameter's value and records each processed root, so calls with je and then tux must both be
 * processed, in that order.
 */
package com.sydalia.javaperf.integration.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

class CachedQueryTest {

	@Test
	void aCallWithOtherParametersIsNotAnsweredFromTheCache() throws Exception {
		final List<String> processed = new ArrayList<String>();
		CachedQuery query = new CachedQuery("q.xml", "GetInstanceByTech", "CachedQueryTest") {
			protected Document queryI3FocalPoint(QueryParameter[] params) {
				return new Document(new Element(params[0].getValue()));
			}

			protected void processResults(Document doc) {
				processed.add(doc.getRootElement().getName());
			}
		};
		query.invokeQuery(new QueryParameter[] {new QueryParameter("tech", "je")});
		query.invokeQuery(new QueryParameter[] {new QueryParameter("tech", "tux")});
		assertEquals(Arrays.asList("je", "tux"), processed);
	}
}
