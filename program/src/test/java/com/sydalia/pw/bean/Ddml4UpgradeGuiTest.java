package com.sydalia.pw.bean;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The DDML upgrade page's bean, its properties set as the page sets them (and as its main does):
 * the DDL that takes the old version's tables to the new one's.
 */
class Ddml4UpgradeGuiTest
{
	/**
	 * The old version holds one table with a single non-null integer column.
	 */
	private static final String OLD = "<tables-definition product=\"PW\"><table-definition name=\"PS_PWTS_TEST_SERVERS\" type=\"INTERNAL\">"
			+ "<column-definition name=\"PWTS_ID\" data-type=\"INTEGER\" null=\"false\"/></table-definition></tables-definition>";

	private static String upgrade(String newText)
	{
		Ddml4UpgradeGui bean = new Ddml4UpgradeGui();
		bean.setDbms("mssql");
		bean.setAction("UPGRADE");
		bean.setVersion("9");
		bean.setXmlTextOfOldVersion(OLD);
		bean.setXmlTextOfNewVersion(newText);
		// The properties are set in the order the page sets them, with submit last.
		bean.setSubmit("true");
		return bean.getMessages();
	}

	@Test
	void writesTheDdlOfTheAddedColumn()
	{
		// The new version adds a nullable VARCHAR(64) column to the same table.
		String messages = upgrade(OLD.replace("</table-definition>",
				"<column-definition name=\"PWTS_NAME\" data-type=\"VARCHAR\" data-length=\"64\" null=\"true\"/></table-definition>"));
		assertTrue(messages.contains("alter table PS_PWTS_TEST_SERVERS add PWTS_NAME VARCHAR(64) NULL"), messages);
	}

	@Test
	void saysWhenTheNewVersionIsNoXml()
	{
		// The truncated text is not XML, so the messages start with the XML error. The second call
		// only builds the failure message.
		assertTrue(upgrade("<tables-definition").startsWith("DDML is not a valid XML."), upgrade("<tables-definition"));
	}
}
