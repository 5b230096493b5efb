package com.sydalia.api.retriever.standalone;

import com.sydalia.api.retriever.RequestsHandler;
import com.sydalia.api.sharedutil.utilities.RetrieverUtils;
import com.sydalia.api.sharedutil.utilities.Utils;

import java.io.File;
import java.io.FileNotFoundException;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * The RetrieverRunner is a tool for testing the API retriever.
 * It takes an API retriever request xml file as input, runs the request and prints the response in an output file.
 */
public class RetrieverRunner {

	/**
	 * Both paths are relative, so they resolve against the JVM working directory. Requests are
	 * read from products/api/retriever/requests and the response goes to
	 * products/api/retriever/output.txt.
	 */
	private static final String REQUESTS_DIR = "products" + File.separator
			+ "api" + File.separator + "retriever" + File.separator
			+ "requests";
	private static final String OUTPUT_FILE = "products" + File.separator
			+ "api" + File.separator + "retriever" + File.separator
			+ "output.txt";
	private static final String API_RETRIEVER_LISTENER_NODE = "api-env-retriever";

	/**
	 * Run an API retriever request through the API retriever module, i.e. run
	 * the request by this runner JVM. Write the response to the API retriever
	 * output file.
	 * 
	 * @param requestFileName
	 * @throws Exception
	 */
	public void runRetrieverRequest(String requestFileName) throws Exception {
		// If the request file exists but cannot be parsed, requestDoc is null here rather than an
		// exception being thrown.
		Document requestDoc = parseRequestData(requestFileName);
		RequestsHandler reqHandler = new RequestsHandler();
		Document response = reqHandler.processRequest(requestDoc);
		System.out.println("Response");
		printResponseToFile(response);
	}

	/**
	 * Run an API retriever request through the API retriever listener
	 * 
	 * @param requestFileName
	 * @throws Exception 
	 */
	public void runApiRetrieverRequestThroughListener(String requestFileName) throws Exception {
		// The listener node name is fixed. Use runRetrieverRequestThroughListener to target a
		// different node.
		runRetrieverRequestThroughListener(API_RETRIEVER_LISTENER_NODE, requestFileName);
	}

	/**
	 * Run an API retriever request through the API retriever listener
	 * 
	 * @param requestFileName
	 * @throws Exception 
	 */
	public void runRetrieverRequestThroughListener(String i3NodeName, String requestFileName) throws Exception {
		Document responseDoc = runRetrieverRequestThroughListenerNoOutputWriting(i3NodeName, requestFileName);
		System.out.println("Got the response");
		printResponseToFile(responseDoc);
	}

	/**
	 * Run an API retriever request through the API retriever listener
	 * 
	 * @param requestFileName
	 * @return the response document
	 * @throws Exception 
	 */
	public Document runRetrieverRequestThroughListenerNoOutputWriting(
			String i3NodeName, String requestFileName) throws Exception {
		Document requestDoc = parseRequestData(requestFileName);
		return RetrieverUtils.runRetrieverRequestThroughListenerNoOutputWriting(
				i3NodeName, requestDoc);
	}

	private Document parseRequestData(String requestFileName)
			throws FileNotFoundException {
		Document request = null;

		String fullFileName = getRequestFileFullName(requestFileName);

		SAXBuilder sax = new SAXBuilder();
		// Do not resolve external entities
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		File requestFile = new File(fullFileName);

		// This check comes before parsing so that a missing file reaches the caller as
		// FileNotFoundException instead of being swallowed by the parse catch below.
		if (!requestFile.exists()) {
			throw new FileNotFoundException("Request File Not Found...");
		}

		// Parse errors are printed and swallowed, and the method then returns null. Only a missing
		// file throws.
		try {
			request = sax.build(requestFile);
		} catch (Exception e) {
			System.err.println("Error in parsing request file");
			e.printStackTrace();
		}

		return request;
	}

	private String getRequestFileFullName(String requestFileName) {
		return REQUESTS_DIR + File.separator + requestFileName;
	}

	public void printResponseToFile(Document response) {
		RetrieverUtils.printResponseToFile(response, OUTPUT_FILE);
	}

	/**
	 * Main function parses the name of the request file and runs the framework
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Every run waits 5000 ms first, even a run with no arguments.
		Utils.sleepWithoutInterruption(5000L, true);

		if (args.length < 1 || args[0] == null) {
			System.err.println("No input request file specified");
		} else {
			String requestFileName = args[0];
			boolean runThroughListener = false;
			// Only an exact second argument "-l" selects the listener path. Any other value runs
			// the request inside this JVM.
			if (args.length > 1 && args[1].equals("-l")) { 
				runThroughListener = true;
			}
			RetrieverRunner retrieverRunner = new RetrieverRunner();
			try {
				if (runThroughListener) {
					retrieverRunner.runApiRetrieverRequestThroughListener(requestFileName);
				} else {
					retrieverRunner.runRetrieverRequest(requestFileName);
				}
			} catch (Exception e) { 
				System.out.println("Main: Caught exception");					
				e.printStackTrace();
			}
		}
	}
}
