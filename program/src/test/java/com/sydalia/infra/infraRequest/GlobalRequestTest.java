/*
 * Feeds GlobalRequest two requests that name services nothing serves, and checks that perform
 * still returns a root element holding one error per request, with the second error's code -1.
 */
package com.sydalia.infra.infraRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.xml.XmlBuilder;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class GlobalRequestTest
{
	@Test
	void aRequestThatNoClassServesIsAnsweredWithAnError() throws Exception
	{
		GlobalRequest request = new GlobalRequest();
		request.prepare(XmlBuilder.loadString("<infra><request service=\"NoSuchInfraRequest\"/><request service=\"NoOtherInfraRequest\"/></infra>").getRoot());

		Element response = request.perform();

		assertEquals("root", response.getName());
		assertEquals(2, response.getChildren("error").size());
		assertEquals("-1", ((Element) response.getChildren("error").get(1)).getChildText("code"));
	}
}
