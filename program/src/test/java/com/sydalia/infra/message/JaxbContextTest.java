/*
 * Assembles a Rowsets tree by hand, marshals it through the shared JaxbContext into bytes and
 * parses them back with JDOM. It then checks the element names and values: error codes at both
 * levels, two rows of different classes in one rowset, the rownum attribute and the rowset info.
 */
package com.sydalia.infra.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.message.entities.JaxbError;
import com.sydalia.infra.message.entities.JaxbGetAlertsSNMPSettings;
import com.sydalia.infra.message.entities.JaxbInstanceRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.message.entities.JaxbRowsetInfo;
import com.sydalia.infra.message.entities.Rowsets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.transform.JDOMSource;
import org.junit.jupiter.api.Test;

class JaxbContextTest {

	@Test
	void writesTheRowsetsOfAnAnswerWithRowsOfEachKindAndTheRowsetInfo() throws Exception {
		JaxbRowset rowset = new JaxbRowset();
		JaxbError error = new JaxbError();
		// Code 5 on the rowset tells it apart from the outer error, a fresh JaxbError that is
		// expected to come out as 0.
		error.setCode((short) 5);
		rowset.setError(error);
		JaxbGetAlertsSNMPSettings settings = new JaxbGetAlertsSNMPSettings();
		settings.setRUNSNMP("Y");
		settings.setSNMPPORT("161");
		settings.setRownum("0");
		settings.setFilled("false");
		rowset.getRow().add(settings);
		JaxbInstanceRow instance = new JaxbInstanceRow();
		instance.setINSTANCENAME("db1");
		rowset.getRow().add(instance);
		Element info = new Element("rowset-info").addContent(new Element("affected-rows").setText("7"));
		// Made by unmarshalling a JDOM element through the same context, so the affected-rows
		// value 7 has to survive both reading and writing.
		rowset.setRowsetInfo((JaxbRowsetInfo) JaxbContext.getInstance().unmarshal(new JDOMSource(info), JaxbRowsetInfo.class));
		Rowsets rowsets = new Rowsets();
		rowsets.getRowset().add(rowset);
		rowsets.setError(new JaxbError());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JaxbContext.getInstance().marshal(rowsets, out);
		Element root = new SAXBuilder().build(new ByteArrayInputStream(out.toByteArray())).getRootElement();

		assertEquals("rowsets", root.getName());
		assertEquals("0", root.getChild("error").getChildText("code"));
		Element answer = root.getChild("rowset");
		assertEquals("5", answer.getChild("error").getChildText("code"));
		List<?> rows = answer.getChildren("row");
		assertEquals(2, rows.size());
		Element first = (Element) rows.get(0);
		// rownum comes out as an attribute of row, while the fields set through setters become
		// child elements such as SNMP_PORT.
		assertEquals("0", first.getAttributeValue("rownum"));
		assertEquals("161", first.getChildText("SNMP_PORT"));
		assertEquals("db1", ((Element) rows.get(1)).getChildText("INSTANCE_NAME"));
		assertEquals("7", answer.getChild("rowset-info").getChildText("affected-rows"));
	}
}
