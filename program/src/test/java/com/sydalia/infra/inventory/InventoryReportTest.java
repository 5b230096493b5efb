/*
 * Produces the inventory report in two ways against one listener shared by the class. The command
 * line helper writes a workbook that is read back with POI and compared row by row as cell texts
 * joined with bars. The main's handler returns a file name that must exist in the GUI's
 * distribution folder.
 */
package com.sydalia.infra.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.inventory.requests.InventoryRequest;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The inventory report, filled from the shipped template's sheets (servers, the user's tree,
 * licences): written by the command line's inventory-report, or by the main's
 * in-inventory-request into the GUI's distribution folder. Only a server with a listener shows
 * its details.
 */
class InventoryReportTest {

	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	/**
	 * Returns the command line's exit code. The test reads the output back from the listener's
	 * root, so a relative output path lands there.
	 */
	private static int cli(Path root, String output) throws Exception {
		return listener.cli(root, "-action", "inventory-report", "-output-file", output);
	}

	/**
	 * Finds the first row whose first cell's text equals first and joins every cell up to
	 * getLastCellNum, each followed by a bar, so cells a and b give "a|b|". A missing cell is
	 * appended as null, and the method returns null when no row matches.
	 */
	private static String row(HSSFSheet sheet, String first) {
		for (int i = 0; i <= sheet.getLastRowNum(); i++) {
			HSSFRow row = sheet.getRow(i);
			if (row.getCell(0).toString().equals(first)) {
				StringBuilder cells = new StringBuilder();
				for (int cell = 0; cell < row.getLastCellNum(); cell++) {
					cells.append(row.getCell(cell)).append('|');
				}
				return cells.toString();
			}
		}
		return null;
	}

	@Test
	void writesTheServersTheTreeAndTheLicences() throws Exception {
		Path root = listener.root;
		assertEquals(0, cli(root, "inventory.xls"), listener.output);
		try (InputStream in = Files.newInputStream(root.resolve("inventory.xls"))) {
			HSSFWorkbook report = new HSSFWorkbook(in);
			assertEquals(3, report.getNumberOfSheets());
			HSSFSheet servers = report.getSheet("Servers");
			// localhost carries the running listener's port and details, while app-host, which has
			// no listener, shows NA in each detail column.
			assertEquals("localhost|" + listener.port + "|.|Unix|Linux|x86_64|0|0|0|5.15|false|false|main|", row(servers, "localhost"));
			assertEquals("app-host|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA|main|", row(servers, "app-host"));
			assertTrue(row(report.getSheet("Instances"), "shop-jvm").startsWith("shop-jvm|JE|app-host|Tomcat|Test / Application|main|"));
			// The Licenses sheet is checked only for its header row.
			assertEquals("Name|Limit|Current|", row(report.getSheet("Licenses"), "Name"));
		}

		// Writing into a folder that does not exist under the root must give exit code 1 and put
		// the failure message into the captured output.
		assertEquals(1, cli(root, "nosuch/inventory.xls"));
		assertTrue(listener.output.contains("failed writing inventory report file"), listener.output);
	}

	@Test
	void givesTheGuiTheNameOfTheReportInItsDistributionFolder() throws Exception {
		// The request names a user id and a session id, and the answer's response child holds the
		// written file's name under FILE_NAME.
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", InventoryRequest.REQUEST_TYPE)
				.addContent(new Element("login-user-id").setText("1")).addContent(new Element("session-id").setText("inventory"));
		ClientData answer = new ClientRequestor("in-main-simple-handler-with-user", "/main")
				.sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request))));
		String name = answer.getReturnedXml().getRootElement().getChild("response").getChildText(InventoryRequest.FILE_NAME);
		// Only the name's fixed prefix and extension are checked, and the file must not be empty.
		assertTrue(name.startsWith("Inventory_Report_") && name.endsWith(".xls"), name);
		assertTrue(Files.size(listener.root.resolve("products/gui/website/webapps/i3/distribution").resolve(name)) > 0);
	}
}
