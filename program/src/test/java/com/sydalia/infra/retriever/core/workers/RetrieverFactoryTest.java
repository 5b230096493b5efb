/*
 * Checks that the retriever factory, given a request holding only a query name, builds a WebQuery
 * worker whose per-instance flag follows that name: the instance queries are per instance, the
 * application queries are not.
 */
package com.sydalia.infra.retriever.core.workers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.retriever.core.RetrieverFactory;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class RetrieverFactoryTest {

	private static WebQuery produce(String query) throws Exception {
		Element request = new Element("request").addContent(new Element(RetrieverFactory.QUERY).setText(query));
		// The cast throws ClassCastException if any of these names yields another kind of worker.
		return (WebQuery) new RetrieverFactory().produce(request);
	}

	@Test
	void theWorkerTakesItsScopeFromTheQueryName() throws Exception {
		assertTrue(produce(RetrieverFactory.WEB_USERS_INSTANCE).isPerInstance());
		assertFalse(produce(RetrieverFactory.WEB_USERS_APPLICATION).isPerInstance());
		assertTrue(produce(RetrieverFactory.WEB_BROWSERS_INSTANCE).isPerInstance());
		assertFalse(produce(RetrieverFactory.WEB_PLATFORMS_APPLICATION).isPerInstance());
	}
}
