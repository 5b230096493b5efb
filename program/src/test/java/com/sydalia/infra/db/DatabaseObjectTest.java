package com.sydalia.infra.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowset;

import org.junit.jupiter.api.Test;

/**
 * A table object's field values, by which a list of proxies is filtered and sorted.
 */
class DatabaseObjectTest {

	@Test
	void aFieldValueFollowsTheObjectAfterItWasWrittenAsXml() throws Exception {
		DbProxy proxy = new DbProxy(3, true);
		proxy.setAlias("east");
		proxy.setFullName("east-host");
		proxy.setUrl("http://east-host:2000");
		proxy.toXml(new XmlSyntaxRowset());
		proxy.setAlias("west");
		assertEquals("west", proxy.getFieldValue(DbProxy.ALIAS));
	}
}
