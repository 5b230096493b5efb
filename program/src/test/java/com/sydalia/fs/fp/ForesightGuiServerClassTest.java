/*
 * Sends XML requests for the fs-gui service to a listener started once for the class, posing as
 * different users through the login-user-id element, and checks the answers' error codes and
 * content. One helper wraps a request under a root carrying the user id and sends it by the
 * listener's port. Another builds the GetReportList request that two tests share. User 3 gets
 * report lists, role reports and tier lists. User 2, the guest, sends list, change, schedule,
 * parameter and run requests, and each is answered with an error code rather than carried out. One
 * refused change is followed by a read-back showing that the role's reports stayed as they were.
 */
package com.sydalia.fs.fp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The Foresight GUI service (fs-gui) as the focal point's listener serves it, started in a JVM of
 * its own in a copy of the installed root (its working folder, where the report dictionaries are
 * read), answering from the root's database.
 */
class ForesightGuiServerClassTest {

	/**
	 * One listener and its database serve every test in the class, so anything a test changed
	 * would be visible to the later tests.
	 */
	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	/**
	 * Gives the request id 1 and returns the answer's XML root as is, so callers look up the
	 * error, response or rowset children themselves.
	 */
	private static Element ask(String userId, Element request) throws Exception {
		Element root = new Element("root");
		root.addContent(new Element("login-user-id").setText(userId));
		root.addContent(request.setAttribute("id", "1"));
		ClientData answer = new ClientRequestor("fs-gui", "localhost", listener.port).sendAndReceive(new ClientData(new Document(root)));
		return answer.getReturnedXml().getRootElement();
	}

	private static Element reportList(String userId) throws Exception {
		return ask(userId, new Element("request").setAttribute("name", "GetReportList")
				.setAttribute("env_id", "1").setAttribute("apptier", "-88").setAttribute("lang", "en"));
	}

	@Test
	void listsTheReportsOfTheEnvironmentTranslatedWithTheirCategories() throws Exception {
		Element answer = reportList("3");
		// Error code 0 is the success case: the answer carries an error element even then, next to
		// its response.
		assertEquals("0", answer.getChild("error").getChildText("code"));
		List<?> reports = answer.getChild("response").getChildren("report");
		// The assertions index the reports, so a change in the order the service returns them
		// fails this test even when the set is right.
		assertEquals(3, reports.size());
		Element first = (Element) reports.get(0);
		assertEquals("Availability Overview", first.getAttributeValue("name"));
		assertEquals("ALL", first.getAttributeValue("tech"));
		assertEquals("Availability", first.getChildText("category"));
		assertEquals("JE", ((Element) reports.get(1)).getAttributeValue("tech"));
		assertEquals("Server CPU", ((Element) reports.get(2)).getAttributeValue("name"));
	}

	@Test
	void refusesTheListToAUserWithoutFullControl() throws Exception {
		Element answer = reportList("2"); // the guest, who holds no role
		assertEquals("28059", answer.getChild("error").getChildText("code"));
		// A refusal still carries a response element, empty of reports, so getChildren yields an
		// empty list rather than failing on a missing element.
		assertEquals(0, answer.getChild("response").getChildren("report").size());
	}

	@Test
	void givesTheReportsOfARole() throws Exception {
		Element request = new Element("request").setAttribute("name", "GetRoleReports")
				.setAttribute("env_id", "1").setAttribute("apptier", "-88");
		request.addContent(new Element("params").addContent(new Element("role").setText("1")));
		// Role reports come back under rowset and then all, not under response as the
		// GetReportList answer has them.
		assertEquals(2, ask("3", request).getChild("rowset").getChild("all").getChildren("report").size());
	}

	@Test
	void refusesToChangeTheReportsOfARoleToAUserWithoutFullControl() throws Exception {
		Element reports = new Element("all").addContent(new Element("report").setAttribute("id", "1"));
		Element request = new Element("request").setAttribute("name", "SetRoleReports").setAttribute("env_id", "1").setAttribute("lang", "en");
		// The role is nested as _1, holding a _CA element that holds the all element with one
		// report.
		request.addContent(new Element("roles").addContent(new Element("_1").addContent(new Element("_CA").addContent(reports))));
		assertEquals("28059", ask("2", request).getChild("error").getChildText("code")); // the guest
		Element roleReports = new Element("request").setAttribute("name", "GetRoleReports")
				.setAttribute("env_id", "1").setAttribute("apptier", "-88");
		roleReports.addContent(new Element("params").addContent(new Element("role").setText("1")));
		// Reading back as user 3 shows role 1 still has the two reports that
		// givesTheReportsOfARole expects, so the guest's refused request changed nothing.
		assertEquals(2, ask("3", roleReports).getChild("rowset").getChild("all").getChildren("report").size());
	}

	@Test
	void refusesToScheduleReportsOfATierToAUserWithoutFullControl() throws Exception {
		Element report = new Element("param").addContent(new Element("env_id").setText("1")).addContent(new Element("apptier").setText("1"))
				.addContent(new Element("report_id").setText("3")).addContent(new Element("lang").setText("en"));
		Element params = new Element("params").addContent(report).addContent(new Element("repeat_type").setText("never"))
				.addContent(new Element("start_date").setText(""));
		Element request = new Element("request").setAttribute("name", "SetMultiSchedule").addContent(params);
		assertEquals("28059", ask("2", request).getChild("error").getChildText("code")); // the guest
	}

	@Test
	void refusesToChangeTheParametersOfReportsOfATierToAUserWithoutFullControl() throws Exception {
		Element report = new Element("param").addContent(new Element("env_id").setText("1")).addContent(new Element("apptier").setText("1"))
				.addContent(new Element("report_id").setText("3")).addContent(new Element("mode").setText("save"))
				.addContent(new Element("category").setText("")).addContent(new Element("lang").setText("en"));
		Element request = new Element("request").setAttribute("name", "SetMultiReportParams").addContent(new Element("params").addContent(report))
				.addContent(new Element("items")).addContent(new Element("distribution").setAttribute("send", "false"));
		assertEquals("28059", ask("2", request).getChild("error").getChildText("code")); // the guest
	}

	@Test
	void refusesToRunAReportDespiteItsCartesianSubReportsOrForAPortletToAUserWithoutTheRightToExecute() throws Exception {
		// All three requests carry the same attributes; the name is passed as the assertion
		// message, so a failure shows which request was not refused.
		for (String name : new String[] {"ExecuteWithCartesian", "ExecutePortlet", "GetTreeFromPortlet"}) {
			Element request = new Element("request").setAttribute("name", name).setAttribute("env_id", "1")
					.setAttribute("apptier", "-88").setAttribute("rep_id", "-1").setAttribute("language", "en");
			assertEquals("28059", ask("2", request).getChild("error").getChildText("code"), name); // the guest
		}
	}

	@Test
	void listsTheApplicationTiersOfTheEnvironmentAfterItsCrossTierEntry() throws Exception {
		// This request asks for environment 2, unlike the other tests' environment 1.
		List<?> apptiers = ask("3", new Element("request").setAttribute("name", "GetMultiApptierList").setAttribute("env_id", "2"))
				.getChild("response").getChildren("apptier");
		assertEquals(3, apptiers.size());
		// The first tier listed has the id -88, the same apptier value the other requests here
		// send.
		assertEquals("-88", ((Element) apptiers.get(0)).getAttributeValue("id"));
		assertEquals("Application", ((Element) apptiers.get(1)).getAttributeValue("name"));
	}

	@Test
	void answersAnUnknownRequestWithTheInternalError() throws Exception {
		// An unknown request name is still answered with an error element rather than with no
		// answer.
		Element answer = ask("3", new Element("request").setAttribute("name", "NoSuchRequest"));
		assertEquals("28021", answer.getChild("error").getChildText("code"));
	}
}
