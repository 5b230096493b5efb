package com.sydalia.shared.util.requests;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * A request of a streaming handler: it prints its answer to the output as it goes.
 */
public interface InterfaceRequestStreaming extends InterfaceRequestBinaryStream {

	/**
	 * The answer is printed to output as it goes, not added to a response element.
	 */
	public void writeStreamingResult(Element request, PrintStream output) throws Throwable;
}
