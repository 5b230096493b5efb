package com.sydalia.shared.unloader;

import com.sydalia.shared.retriever.OutputStreamWriter;
import com.sydalia.shared.retriever.RetrieverException;

import java.io.OutputStream;

import org.jdom.Element;

/**
 * The unloader's writer of query answers: writes through the retriever's writer and reports a
 * failure as an UnloaderException.
 */
public class PreciseOutputStreamWriter {
	/**
	 * All writing goes through the retriever's writer, so its UTF-8 encoding and flush after every
	 * write apply here too.
	 */
	private OutputStreamWriter m_writer;

	public PreciseOutputStreamWriter(OutputStream os) {
		m_writer = new OutputStreamWriter(os);
	}

	public void writeOutput(String text) throws UnloaderException {
		try {
			m_writer.writeOutput(text);
		} catch (RetrieverException e) {
			// Keeps the retriever's message and cause; only the exception type changes for the
			// unloader's callers.
			throw new UnloaderException(e.getMessage(), e);
		}
	}

	public void writeOutputElement(Element element) throws UnloaderException {
		try {
			m_writer.writeOutputElement(element);
		} catch (RetrieverException e) {
			throw new UnloaderException(e.getMessage(), e);
		}
	}
}
