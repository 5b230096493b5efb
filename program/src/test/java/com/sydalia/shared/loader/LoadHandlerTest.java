package com.sydalia.shared.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import com.sydalia.shared.util.dbms.InstalledRoot;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class LoadHandlerTest {

	@Test
	void rowsetOfTheBuilderIsAnsweredWithAnErrorWithoutItsTable() throws Exception {
		InstalledRoot.use();
		ByteArrayOutputStream rowsets = new ByteArrayOutputStream();
		LoadBuilder builder = new LoadBuilder(rowsets);
		// Object names are upper-cased: t1 is written as T1.
		builder.addRowset("t1", Arrays.<Object>asList("A", "B"));
		builder.addRowToRowset(Arrays.<Object>asList("abc", "null"));
		builder.flushStream();
		// each value is its length's digit count, its length and itself; null and "" are 0
		assertEquals("<rowsets connection-pool=\"pw\" ><rowset object=\"T1\" ><columns><column>A</column><column>B</column>"
				+ "</columns><row><![CDATA[13abc^0^]]></row></rowset></rowsets>", rowsets.toString("UTF-8").trim());

		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// The rowsets written above go straight in as the handler's input.
		new LoadHandler(new ByteArrayInputStream(rowsets.toByteArray()), answer, 1, "sp", "", null, null, false);
		Document response = new SAXBuilder().build(new ByteArrayInputStream(answer.toByteArray()));
		// the load fails, as a whole or in the rowset of the table that the database does not hold
		String loaded = response.getRootElement().getChild("error").getChildText("code");
		// If the top code is 0, the rowset must carry a non-zero code; otherwise the top code
		// itself is non-zero.
		assertNotEquals("0", "0".equals(loaded) ? response.getRootElement().getChild("rowset").getChild("error").getChildText("code") : loaded);
	}
}
