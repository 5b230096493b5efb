/*
 * Copies the Oracle Applications servlet configuration out of the registry into local XML files.
 * query first fetches the oa_servlet element into configDir as oa_servlet.xml. It then reads
 * configDir/servers.xml and fetches one element per listed server into that server's own path
 * directory. Last, it creates a products/j2ee/oa_servlet folder beside a fixed oa_servlet.xml
 * location. Each registry fetch goes through fetchRegistryXmlFile and then writeTacXmlToCache.
 * Problems are written to the trace rather than thrown, so query returns normally even when
 * nothing was fetched.
 */
package com.sydalia.javaperf.tac.config;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class OATACQuery {

	private static final String OA_REGISTRY_PATH = "/registry/products/insight/oa_servlet/";

	private static final String CONFIG_FILE_NAME = "oa_servlet.xml";

	private static Trace trace = Trace.getInstance(OATACQuery.class);

	private static String configDirectory;

	/**
	 * Sends one registry get for regPath and writes the child named by element to dest/filename.
	 * Nothing is written when that child is absent.
	 */
	private static void fetchRegistryXmlFile(final String regPath,
			final String element, final String dest, final String filename) {
		trace.log(TraceLevel.VERBOSE, "Registry Path : " + regPath);
		trace.log(TraceLevel.VERBOSE, "Root Element  : " + element);
		trace.log(TraceLevel.VERBOSE, "Destination   : " + dest);

		try {

			// Create request to registry
			RegistryRequestBuilder requestBldr = new RegistryRequestBuilder(
					1);
			requestBldr.addGet(1, regPath);

			// Send request
			RegistryResponseHandler responseHdlr = requestBldr
					.sendRequestToFocal();

			// Each getChild in this chain returns null when its element is missing, and the next
			// call then throws NullPointerException. That exception is not a PssInternalException,
			// so it escapes this method and ends up in the caller's catch.
			Element rootElement = responseHdlr.getResponse();
			Element getElement = rootElement.getChild("get");
			Element errorElement = getElement.getChild("error");
			String errorCode = errorElement.getChild("code").getText();
			// A non-zero error code is only logged at VERBOSE level. The method still looks for
			// the requested element below, so a partial response can still produce a file.
			if (!errorCode.equals("0")) {
				String errorMsg = errorElement.getChild("description")
						.getText();
				trace
						.log(
								TraceLevel.VERBOSE,
								"Error extracting xml file. error code = "
										+ errorCode
										+ " explanation = "
										+ errorMsg
										+ " This message can be ignored if you are not instrumenting an Oracle Applications Server in Forms Listener Servlet Mode.");
			}
			Element tacElement = getElement.getChild(element);
			if (tacElement != null) {
				tacElement.detach();
				writeTacXmlToCache(tacElement, dest, filename);
			}
		} catch (PssInternalException re) {
			trace.log(TraceLevel.ERROR,
					"Failed to retrieve xml from registry.", re);
		}
	}

	private static void fetchOAxml(final String cacheDirectory) {
		fetchRegistryXmlFile(OA_REGISTRY_PATH, "oa_servlet",
				cacheDirectory, CONFIG_FILE_NAME);
	}

	private static void fetchInstanceXmlFiles(final String regPath,
			final String instance, final String dest, final String filename) {
		fetchRegistryXmlFile(regPath, instance, dest, filename);
	}

	private static void fetchInstances(final String configDirectory) {
		try {
			// If servers.xml does not exist, no instance files are fetched and nothing is logged.
			String FileName = configDirectory + File.separator + "servers.xml";
			File serverXML = new File(FileName);
			if (serverXML.exists()) {
				SAXBuilder builder = new SAXBuilder();
				Document doc = builder.build(FileName);
				Element root = doc.getRootElement();
				List list = root.getChildren("server");
				for (int i = 0; i < list.size(); i++) {
					// A server entry without a name or path child throws here. The catch at the
					// end of this method then stops processing of all the servers that follow.
					Element name = ((Element) list.get(i))
							.getChild("name");
					Element path = ((Element) list.get(i))
							.getChild("path");
					String instance = name.getTextTrim();
					trace
							.log(TraceLevel.VERBOSE, "jvmid "
									+ instance);
					String pathText = path.getTextTrim();
					trace.log(TraceLevel.VERBOSE, "path " + pathText);

					// Example: host hostA and server jvm1 give the registry path
					// /registry/instances/j2ee/hostA/jvm1/. The element jvm1 is then written to
					// the server's path as jvm1.xml.
					String host = new SiteConfigParms()
							.getLocalName();
					trace.log(TraceLevel.VERBOSE, "host " + host);

					final String regPath = "/registry/instances/j2ee/" + host
							+ "/" + instance + "/";

					fetchInstanceXmlFiles(regPath, instance, pathText,
							instance + ".xml");

				}
			}

		} catch (Exception e) {
			trace.log(TraceLevel.ERROR,
					"Exception reading instnace xml files" + e);
		}
	}

	private static void writeTacXmlToCache(final Element tacElement,
			final String cacheDirectory, String config_file_name) {
		// If opening the output file fails, writer stays null. The close in finally then throws,
		// and the empty catch absorbs that exception.
		PrintWriter writer = null;
		try {
			Format xmlformat = Format.getCompactFormat();
			// The line separator is taken from the bootstrap properties instead of the local
			// platform default.
			xmlformat.setLineSeparator(BootstrapProperties.getInstance()
					.getProperty("line.separator"));
			xmlformat.setEncoding("UTF-8"); // Set encoding to handle all
			// languages
			xmlformat.setIndent("  "); // Set indenting to two spaces
			xmlformat.setTextMode(Format.TextMode.NORMALIZE); // normalize text

			// Now we can initialize our output writer with the format.
			XMLOutputter outputter = new XMLOutputter(xmlformat);

			FileOutputStream outStream = new FileOutputStream(new File(
					cacheDirectory, config_file_name));
			// The true flag enables auto-flush, which applies to println, printf and format calls
			// on this writer.
			writer = new PrintWriter(outStream, true);
			outputter.output(tacElement, writer);
		} catch (final Exception e) {
			trace.log(TraceLevel.ERROR, "Failed to write "
					+ cacheDirectory + "/" + config_file_name, e);
		} finally {
			try {
				writer.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Fetches oa_servlet.xml and the instance xml files from the registry
	 * into the given directory.
	 * 
	 * @param configDir
	 *            the local directory where oa_servlet.xml is written
	 */
	public static void query(String configDir) {
		try {
			trace.log(TraceLevel.VERBOSE, "Begin loading oa_servlet.xml...");

			// A runtime exception thrown while fetching oa_servlet.xml skips fetchInstances
			// entirely, because both calls share this try block.
			fetchOAxml(configDir);

			trace.log(TraceLevel.VERBOSE, "Completed loading oa_servlet.xml!");

			trace
					.log(TraceLevel.VERBOSE,
							"Begin loading instance xml's ...");

			fetchInstances(configDir);

			trace.log(TraceLevel.VERBOSE,
					"Completed loading instance xml's!");
			cerateFolder("./products/j2ee/oa_servlet");
		} catch (final Exception e) {
			trace
					.log(
							TraceLevel.VERBOSE,
							"OATACQuery.query() Failed.  This error may be ignored if you are not instrumenting an Oracle Applications Server, running in Forms Listener Servlet Mode.",
							e);
		}
		return;
	}
	
	/**
	 * Both paths are fixed and relative to the process working directory, not to configDir. mkdir
	 * creates only the last directory level, so ./products/j2ee must already exist.
	 */
	private static void cerateFolder(String string) {
		File oa_servletFile = new File("./products/j2ee/config/oa_servlet.xml");
		File f = new File("./products/j2ee/oa_servlet");
		if (oa_servletFile.exists() && (!f.exists())) {
			f.mkdir();
		}
	}

	/**
	 * Prints usage statement for the OATACQuery tool to standard output
	 */
	public static void usage() {
		System.out
				.println("java com.sydalia.javaperf.tac.config.OATACQuery [configDir]");
		System.out.println("    where [configDir] = the local directory where the");
		System.out.println("                        oa_servlet.xml file will be written.");
	}

	/**
	 * Main Method
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		try {
			ConfigManager.initializeStandAloneConfiguration();

			// Exactly one argument is required. Any other count prints the usage text and fetches
			// nothing.
			if (args.length != 1)
				usage();
			else
				query(args[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
