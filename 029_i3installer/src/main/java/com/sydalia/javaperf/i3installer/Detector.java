/*
 * Detects application-server instances on a host by asking a detection agent and prints what it
 * found as XML on standard output. main picks a server name from the SERVER parameter on standard
 * input, or from the local host name. It then calls getDetectApplicationServers once per detection
 * name. Each call sends the name to the agent, gets an XML Document back and hands it to
 * parseDetectionResult. That method turns each qualifying instance element into an
 * ApplicationServer in a static list. getDetectedAsXML then sorts that list and writes one
 * instance block per entry.
 */
package com.sydalia.javaperf.i3installer;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Detector extends AbstractJ2EEComponent {

	/**
	 * Static, so entries from both detection calls in main, and from every Detector object, pile
	 * up in one list; every access synchronizes on the list itself.
	 */
	private static ArrayList detectedApplicationServers = new ArrayList();
	/**
	 * The two detection names are passed to getDetectApplicationServers as the requestor target,
	 * one call each.
	 */
	public static String WEBSPHERE_DETECTION = "ad-detect-websphere";
	public static String WEBLOGIC_DETECTION = "ad-detect-weblogic";
	/**
	 * Canonical spellings that parseDetectionResult gives to a productName matching either one
	 * regardless of case.
	 */
	public static String WEBLOGIC = "WebLogic";
	public static String WEBSPHERE = "WebSphere";

	private static void AddApplicationServer(ApplicationServer as) {
		synchronized (detectedApplicationServers) {
			detectedApplicationServers.add(as);
		}
	}

	public Detector() throws InstallerException {
	}

	/**
	 * Builds the report as a string; the header and root element are written even when the list is
	 * empty, giving an empty detectedInstances element.
	 */
	public static String getDetectedAsXML() {
		StringBuffer result = new StringBuffer();
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		result.append("<detectedInstances>\n");
		try {
			synchronized (detectedApplicationServers) {
				// Sorts the shared list in place under the lock, so the order seen here persists;
				// the 1-based position passed to getDescription (first entry gets 1) follows this
				// sorted order.
				Collections.sort(detectedApplicationServers);
				for (int i = 0; i < detectedApplicationServers.size(); i++) {
					ApplicationServer as = (ApplicationServer) detectedApplicationServers
							.get(i);
					result.append("\t<instance>\n");
					result.append("\t\t<description>"
							+ as.getDescription(i + 1) + "</description>\n");
					result.append("\t\t<server>" + as.getServer()
							+ "</server>\n");
					result.append("\t\t<type>" + as.getType() + "</type>\n");
					result.append("\t\t<version>" + as.getVersion()
							+ "</version>\n");
					result.append("\t\t<name>" + as.getInstanceName()
							+ "</name>\n");
					result.append("\t\t<config>" + as.getConfigFolder()
							+ "</config>\n");
					result.append("\t\t<javahome>" + as.getJavaHome()
							+ "</javahome>\n");
					result.append("\t\t<managed>" + as.getIsManaged()
							+ "</managed>\n");
					result.append("\t</instance>\n");
				}
			}
		} catch (Exception e) {
		}
		// Outside the try, so the root element is still closed after a swallowed exception, with
		// only the instance blocks appended before it.
		result.append("</detectedInstances>\n");
		return result.toString();
	}

	/**
	 * Returns nothing; results reach the static list through parseDetectionResult, which is called
	 * even when the exchange fails.
	 */
	public void getDetectApplicationServers(String serverName,
			String applicationServer) {
		Document result = null;
		InputStream in = null;
		ClientData data = null;
		ClientRequestor requestor = null;

		// Prepare input
		String input = "server-name " + serverName;
		// Any exception while encoding, sending or receiving is swallowed and leaves result null.
		try {
			in = new ByteArrayInputStream(input.getBytes("UTF-8"));

			// Talk to agent
			data = new ClientData(in);
			requestor = new ClientRequestor(applicationServer);
			// The reply replaces the request object, so data from here on holds the agent's
			// answer.
			data = requestor.sendAndReceive(data);

			// Uses an already parsed Document when the reply carries one, otherwise parses the raw
			// reply stream with SAXBuilder; a parse failure also leaves result null.
			if ((result = data.getReturnedXml()) == null) {
				try {
					result = new SAXBuilder().build(data
							.getReturnedInputStream());
				} catch (Throwable t) {
				}
			}
		} catch (Exception e) {
		}
		parseDetectionResult(result);
	}

	/**
	 * Walks the root's children in document order, so servers listed before a failing error
	 * element are already stored when it returns.
	 */
	public void parseDetectionResult(Document doc) {
		// nothing was detected or the agent could not be reached
		if (doc == null) {
			return;
		}
		// Deal with errors
		Element rootElement = doc.getRootElement();
		Iterator childItr = rootElement.getChildren().iterator();
		while (childItr.hasNext()) {
			Element child = (Element) childItr.next();
			// An error child whose code is 0 is skipped; any other code prints a message and stops
			// all further processing of this document.
			if (child.getName().equalsIgnoreCase("error")) {
				Element codeElement = child.getChild("code");
				String codeValue = codeElement.getValue().trim();
				if (!codeValue.equalsIgnoreCase("0")) {
					System.err
							.println("we got the error code: " + codeValue
									+ "\nfrom the detector");
					return;
				}
			} else if (child.getName().equalsIgnoreCase("servers")) {
				// Collect all servers
				Iterator serverItr = child.getChildren("server").iterator();
				while (serverItr.hasNext()) {
					Element serverElement = (Element) serverItr.next();
					String serverName = serverElement
							.getAttributeValue("name");
					// Each server element is expected to have an instances child and each instance
					// the child elements read below.
					Iterator instanceItr = serverElement.getChild("instances")
							.getChildren().iterator();

					// Collect all instances
					while (instanceItr.hasNext()) {
						Element instanceElement = (Element) instanceItr.next();
						String technology = instanceElement
								.getAttributeValue("technology");
						// Only instances whose technology attribute equals WW, ignoring case, are
						// stored; the rest are skipped without notice.
						if (technology.equalsIgnoreCase("WW")) {
							String type = instanceElement.getChild(
									"productName").getValue();
							// A case-insensitive match is rewritten to the constant so the equals
							// checks below hold; any other product name is kept unchanged.
							if (type.equalsIgnoreCase(WEBSPHERE))
								type = WEBSPHERE;
							else if (type.equalsIgnoreCase(WEBLOGIC))
								type = WEBLOGIC;

							String version = instanceElement.getChild(
									"adDetectedVersion").getValue();
							// normalize versions
							if (type.equals(WEBLOGIC)
									&& version.startsWith("10.3.0")) {
								version = "10.3";
							} else if (type.equals(WEBLOGIC)
									&& version.startsWith("10.3")) {
								version = "10.3.X";
							} else if (type.equals(WEBLOGIC)
									&& version.startsWith("12")) {
								version = "12C";
							} else {
								String[] versionArr = version.split("[.]");
								if (versionArr.length > 1) {
									version = versionArr[0] + "."
											+ versionArr[1];
								}
							}

							// Example with / as separator: /opt/java/bin/ loses its trailing
							// separator, giving /opt/java/bin, then its last four characters,
							// giving /opt/java.
							String javaHome = instanceElement.getChild(
									"javaHome").getValue();
							// remove ending slash
							if (javaHome
									.endsWith("" + File.separatorChar)) {
								javaHome = javaHome.substring(0,
										javaHome.length() - 1);
							}
							// remove bin ...
							if (javaHome.toLowerCase().endsWith("bin")) {
								// Cutting four characters removes bin and the character just
								// before it.
								javaHome = javaHome.substring(0,
										javaHome.length() - 4);
							}

							String configFolder = instanceElement.getChild(
									"configFile").getValue();
							String instanceName = instanceElement.getChild(
									"instanceName").getValue();
							// Every stored instance is marked not managed; nothing in the reply
							// changes this.
							String managed = "false";
							// getChildText gives null when there is no ports child, so ports may
							// be null.
							String ports = instanceElement
									.getChildText("ports");

							AddApplicationServer(new ApplicationServer(
									serverName, type, version, javaHome,
									configFolder, instanceName, managed, ports));
						}
					}
				}
			}
		}
	}

	/**
	 * Reads all parameters from standard input and returns the SERVER value, or null when it is
	 * absent or reading throws InstallerException.
	 */
	protected String readServerName() {

		HashMap hmParams = new HashMap();
		try {
			// Assigns the inherited parameterReader field before readAllParams uses it.
			parameterReader = new BufferedReader(new InputStreamReader(
					System.in));
			hmParams = super.readAllParams(parameterReader, true);
		} catch (InstallerException ex) {
			// ignore
		}
		return ((String) hmParams.get("SERVER"));
	}

	/**
	 * Every exception is swallowed; if detection throws, the XML of whatever was stored so far is
	 * still printed.
	 */
	public static void main(String[] args) {
		try {
			Detector d = new Detector();
			try {
				String computerName = d.readServerName();
				// Falls back to the local host name when no SERVER parameter was given.
				computerName = (computerName != null ? computerName
						: InetAddress.getLocalHost().getHostName());
				// The name is lowercased before being sent, so the agent always receives lower
				// case.
				d.getDetectApplicationServers(computerName.toLowerCase(),
						WEBSPHERE_DETECTION);
				d.getDetectApplicationServers(computerName.toLowerCase(),
						WEBLOGIC_DETECTION);
			} catch (Exception ignored) {
			}
			System.out.print(getDetectedAsXML());
		} catch (Exception ignored) {
		}
	}
}
