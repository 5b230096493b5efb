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
		// The service names no class; perform answers with an error element with code -1 instead
		// of throwing.
		request.prepare(XmlBuilder.loadString("<infra><request service=\"NoSuchInfraRequest\"/></infra>").getRoot());

		Element response = request.perform();

		assertEquals("error", response.getName());
		assertEquals("-1", response.getChildText("code"));
	}
}
