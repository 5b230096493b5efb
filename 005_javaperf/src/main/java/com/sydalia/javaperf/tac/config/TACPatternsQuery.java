/*
 * Regenerates TACPatterns.xml in the config directory from web data-pattern registries. exec sends
 * a predefined query through a ClientRequestor, and processResults turns each returned row into
 * registry paths grouped by environment. readPatterns then pulls the method elements and their
 * patterns out of each registry tree, and buildDocument moves them under one env element per
 * environment before the file is written. A failed query leaves an existing file alone, but a
 * query that succeeds with no rows still rewrites the file with an empty Patterns root.
 */
package com.sydalia.javaperf.tac.config;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.integration.query.InfrastructureQueryException;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class TACPatternsQuery {

	/**
	 * Predefined request GetWebInfo run against the hsql connection pool; processResults reads its
	 * INSTANCE_NAME, SERVER_NAME and ENV_ID row children.
	 */
	private static String WEB_QUERY_REQUEST = "<queries connection-pool=\"hsql\"><predefined-request file-name=\"in_je_predefined_queries.xml\" id=\"1\" name=\"GetWebInfo\" section=\"hsql\"></predefined-request></queries>";
	private static String INDB = "pw-data-retrieve";
	private static final String TAC_PATTERNS_XML_FILE_NAME = "TACPatterns.xml";
	
	private static final Trace trace = Trace.getInstance(TACPatternsQuery.class);

	public static void main(String[] args) {
		new TACPatternsQuery().exec();
	}

	public void exec() {
		// Null means the query or its parsing failed. An empty map means the query succeeded with
		// no rows, and that case goes straight on to overwrite the file.
		Map patternMap = getPatternConfiguration();
		if (patternMap == null) {
			// The loader needs the file, so an empty one is written only where none exists yet.
			if (getTacDomainXmlFile().exists()) {
				return;
			}
			patternMap = new HashMap();
		}
		Document doc = buildDocument(patternMap);
		writeTacDomainXml(doc);
	}

	private Document buildDocument(Map patternMap) {

		Element rootElement = new Element("Patterns");
		
		// HashMap key order is unspecified, so env elements may come out in a different order from
		// run to run.
		Iterator envIt = patternMap.keySet().iterator();
		while (envIt.hasNext()) {
			// each environment
			String envId = (String) envIt.next();
			Element envElement = new Element("env");
			envElement.setAttribute("id", envId);

			// The list of pattern elements.
			List patternElements = (List) patternMap.get(envId);
			Iterator iterator = patternElements.iterator();
			while (iterator.hasNext()) {
				Element element = (Element) iterator.next();
				// Each element still belongs to the registry tree it was read from, and JDOM will
				// not add content that already has a parent, so it is detached first.
				element.detach();
				envElement.addContent(element);
			}
			rootElement.addContent(envElement);
		}
		return new Document(rootElement);
	}

	/**
	 * If a registry path fails, that path is logged and skipped. If the query itself fails,
	 * null is returned, so an existing file is kept.
	 */
	private Map getPatternConfiguration() {
		Map patternMap = new HashMap();
		try {
			Map fileListPerEnv = runQuery();

			Iterator envIt = fileListPerEnv.keySet().iterator();
			while (envIt.hasNext()) {
				// each environment
				String envId = (String) envIt.next();
				List patternElements = new ArrayList();
				// The list is stored before any path is read, so an environment whose paths all
				// fail still appears as an empty env element.
				patternMap.put(envId, patternElements);

				Set fileList = (Set) fileListPerEnv.get(envId);
				Iterator fileIt = fileList.iterator();
				while (fileIt.hasNext()) {
					String registryPath = (String) fileIt.next();
					try {
						Element focalElement = QuickRegistry.getTree(registryPath);
						List focalPatterns = readPatterns(focalElement);
						patternElements.addAll(focalPatterns);
					} catch (Throwable t) {
						trace.log(TraceLevel.VERBOSE, "Error reading web registry file: " + registryPath, t);
					}
				}
			}
		} catch (Throwable t) {
			trace.log(TraceLevel.INFO, "Error reading web registry files", t);
			return null;
		}

		return patternMap;
	}

	private Map runQuery() throws Exception {
		String content = WEB_QUERY_REQUEST;

		Document queryDocument = null;

		try {
			// The request is parsed from the constant on each call. A parse failure is rethrown as
			// CommunicationException, which getPatternConfiguration treats as a failed query.
			queryDocument = XmlBuilder.loadString(content).getDocument();
		} catch (Throwable t) {
			trace.log(TraceLevel.DEBUG,"Got exception while executing hsql query :" + t.getMessage() + " Stack trace: "+ t.getStackTrace());
			throw new CommunicationException("java.io.IOException: " + t.toString());
		}

		ClientData request = new ClientData(queryDocument);
		ClientRequestor requestor = new ClientRequestor(INDB);
		ClientData response = requestor.sendAndReceive(request);
		Document result = null;

		try {
			// The response is tried first as ready-made XML. If that throws or yields null, its
			// input stream is parsed instead, and only a failure there aborts the query.
			result = response.getReturnedXml();
		} catch (Throwable t) {
			trace.log(TraceLevel.DEBUG,"Got exception while executing hsql query :" + t.getMessage() + " Stack trace: "+ t.getStackTrace());
		}

		if (result == null) {
			try {
				result = new XmlBuilder(response.getReturnedInputStream()).getDocument();
			} catch (Throwable t) {
				trace.log(TraceLevel.DEBUG,"Got exception while executing hsql query :" + t.getMessage() + " Stack trace: "+ t.getStackTrace());
				throw new CommunicationException("java.io.IOException: " + t.toString());
			}
		}
		if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
			trace.log(TraceLevel.VERBOSE, "Got xml result :" + result.toString());
		}
		return processResults(result);
	}

	private Map processResults(Document doc) throws InfrastructureQueryException {
		// Each row holds INSTANCE_NAME, SERVER_NAME and ENV_ID children
		// (among others).
		//
		// For each row we collect the registry paths holding the URL
		// data patterns, grouped per environment.

		Map resultMap = new HashMap();
		// Expects root, then rowset, then row. Without a rowset, getChild returns null and the
		// chained call throws, which getPatternConfiguration turns into a null result.
		Iterator rows = doc.getRootElement().getChild("rowset").getChildren("row").iterator();

		if (rows == null || !rows.hasNext()) {
			trace.log(TraceLevel.INFO,  "The query to web focal point returned no results.");
		} else {
			while (rows.hasNext()) {

				Element row = (Element) rows.next();
				String instanceName = row.getChildText("INSTANCE_NAME");
				String serverName = row.getChildText("SERVER_NAME");
				String envId = row.getChildText("ENV_ID");

				// Each environment's set gets the shared focal-point path once, and the set drops
				// repeats: two rows for server s1 with instances i1 and i2 give 1 shared, 2 server
				// and 4 instance paths, 7 in all.
				if (!resultMap.containsKey(envId)) {
					Set fileSet = new HashSet();
					fileSet.add("/registry/products/indepth-web/focal-point/data-patterns/urls");
					resultMap.put(envId, fileSet);
				}

				Set fileSet = (Set) resultMap.get(envId);
				// A missing child gives null text, which string concatenation writes as "null"
				// inside the path.
				fileSet.add("/registry/products/indepth-web/" + serverName + "/data-patterns/urls");
				fileSet.add("/registry/instances/www/" + serverName + "/settings/data-patterns/urls");
				fileSet.add("/registry/instances/www/" + serverName + "/" + instanceName + "/data-patterns/urls");
				fileSet.add("/registry/instances/www/" + serverName + "/" + instanceName + "/settings/data-patterns/urls");
			}
		}
		return resultMap;
	}

	private List readPatterns(Element root) throws Exception {
		ArrayList result = new ArrayList();

		if (root == null) {
			return result;
		}

		// Base the iteration off of the method elements
		String execute = root.getChildText("execute");
		// Only the exact text false stops reading; a missing execute child or any other value lets
		// it go on.
		if (execute != null && execute.equals("false")) {
			return result;
		}

		Element methods = root.getChild("methods");
		if (methods == null) {
			// no methods to read patterns from
			return result;
		}

		// There may be a list of method elements
		List methodElementsList = methods.getChildren();
		if (methodElementsList == null) {
			// no use going on if no methods.
			return result;
		}

		Iterator methodsIt = methodElementsList.iterator();
		while (methodsIt.hasNext()) {

			try {

				Element methodElement = (Element) methodsIt.next();
				String methodName = methodElement.getName();
				// Numbered names such as method1 qualify and are renamed method. The renaming
				// happens before the patterns check, so a method skipped for lacking patterns is
				// still renamed in the registry tree.
				if (!methodName.startsWith("method")) {
					continue;
				}
				methodElement.setName("method");
				
				// extract only the patterns, of which there could be more than one.
				Element patternsElement = methodElement.getChild("patterns");
				if (patternsElement == null) {
					continue;
				}
				// There maybe a list of patterns
				List patternsList = patternsElement.getChildren();
				if (patternsList == null) {
					continue;
				}

				Iterator patternIterator = patternsList.iterator();
				while (patternIterator.hasNext()) {
					Element pattern = (Element) patternIterator.next();
					// Children such as pattern2 become pattern; any other children stay in the
					// method element unchanged.
					if (pattern.getName().startsWith("pattern")) {
						pattern.setName("pattern");
					}
				}
				// The whole method element is kept, not only its patterns. It stays attached to
				// its registry tree until buildDocument detaches it.
				result.add(methodElement);
			} catch (Throwable t) {
				trace.log(TraceLevel.DEBUG, "Error parsing web registry files", t);
			}
		}
		return result;
	}

	private static File getConfigDirectory() {
		String j2eeHome = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");
		File config = new File(j2eeHome + System.getProperty("file.separator")	+ "config");
		return config;
	}

	private File getTacDomainXmlFile() {
		return new File(getConfigDirectory(), TAC_PATTERNS_XML_FILE_NAME);
	}

	private void writeTacDomainXml(Document xmlToWrite) {
		if (xmlToWrite != null) {
			writeXmlToFile(getTacDomainXmlFile(), xmlToWrite);
		}
	}

	private static void writeXmlToFile(File file, Document xmlToWrite) {

		if (xmlToWrite != null) {
			PrintWriter writer = null;

			try {

				// Compact format with a two-space indent and normalized text, using the line
				// separator from the bootstrap properties.
				Format xmlformat = Format.getCompactFormat();
				xmlformat.setLineSeparator(BootstrapProperties.getInstance().getProperty("line.separator"));
				xmlformat.setEncoding("UTF-8");
				xmlformat.setIndent("  ");
				xmlformat.setTextMode(Format.TextMode.NORMALIZE);
				XMLOutputter outputter = new XMLOutputter(xmlformat);
				if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
					trace.log(TraceLevel.VERBOSE, "Got xml result :" + outputter.toString());
				}
				// Opening the stream truncates any existing file first, so an error during output
				// leaves a partial or empty file, and that error is only traced at DEBUG.
				FileOutputStream outStream = new FileOutputStream(file);
				writer = new PrintWriter(outStream, true);
				outputter.output(xmlToWrite, writer);

			} catch (Throwable t) {
				trace.log(TraceLevel.DEBUG,"Got exception while executing hsql query :" + t.getMessage() + " Stack trace: "+ t.getStackTrace());
			} finally {
				// Close the file object.
				try {
					// If opening the file failed, writer is still null and the resulting exception
					// is swallowed by the empty catch; otherwise closing the writer also closes
					// the stream.
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}

}
