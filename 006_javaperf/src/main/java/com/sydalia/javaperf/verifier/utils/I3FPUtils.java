/*
 * Reads the listener settings file infra/listener/etc/i3fp.xml under the I3 home from the verifier
 * context and exposes its port, address and local-machine values. The constructor registers the
 * instance in the shared context under the key "I3FPUtils", and loadFile must run before the
 * getters return anything but the field defaults (0 and null). fileLoaded turns true only once
 * parsing and all three reads have succeeded.
 */
package com.sydalia.javaperf.verifier.utils;

import com.sydalia.javaperf.util.xml.xpath.XPathHelper;
import com.sydalia.javaperf.verifier.VerifierContext;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class I3FPUtils {

	private File i3fpXMLFile;

	private Node i3fp;

	private boolean fileLoaded;

	private String address;

	private int port;

	private String localMachine;


	/**
	 * The verifierContext field is declared at the bottom of the class; it must be set before the
	 * put call uses it.
	 */
	public I3FPUtils(VerifierContext verifierContext) {
		this.verifierContext = verifierContext;

		this.verifierContext.put("I3FPUtils", this);
	}

	/**
	 * Any parse or number failure propagates, which leaves fileLoaded false but may leave i3fp and
	 * the path already replaced.
	 */
	public void loadFile() throws Exception {

		File infraFile = new File(this.verifierContext.getI3Home(), "infra");
		File listenerFile = new File(infraFile, "listener");
		File etcFile = new File(listenerFile, "etc");
		this.i3fpXMLFile = new File(etcFile, "i3fp.xml");
	
		this.i3fp = parseXML(this.i3fpXMLFile);

		XPathHelper xpathHelper = XPathHelper.getInstance();

		// Port is read first, so a port text that is not a decimal int makes parseInt throw before
		// address and localMachine are set.
		this.port = Integer.parseInt(xpathHelper.evaluateAsString(this.i3fp, "string(/i3fp/port)"));
		this.address = xpathHelper.evaluateAsString(this.i3fp, "string(/i3fp/address)");
		this.localMachine = xpathHelper.evaluateAsString(this.i3fp, "string(/i3fp/local-machine)");
		
		// Set last so it only reports a load in which every read succeeded.
		this.fileLoaded = true;
		
		
	}
	
	public int getPort() {
		return this.port;
	}

	public String getAddress() {
		return this.address;
	}

	public String getLocalMachine() {
		return this.localMachine;
	}

	public boolean isFileLoaded() {
		return this.fileLoaded;
	}

	/**
	 * A new factory per call with external general and parameter entities turned off, so entity
	 * declarations in the file are not fetched.
	 */
	private Document parseXML(File file) throws ParserConfigurationException, IOException, SAXException {

		DocumentBuilderFactory documentBuilderFactory;
		DocumentBuilder documentBuilder;

		Document document;

		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilder = documentBuilderFactory.newDocumentBuilder();
		document = documentBuilder.parse(file);

		return document;
	}
	
	/**
	 * Produces, for example, "fileLoaded=true address=host port=8080 local-machine=name".
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("fileLoaded="); buf.append(this.fileLoaded);
		buf.append(" address="); buf.append(this.address);
		buf.append(" port="); buf.append(this.port);
		buf.append(" local-machine="); buf.append(this.localMachine);
		return buf.toString();
	}

	private VerifierContext verifierContext;

}
