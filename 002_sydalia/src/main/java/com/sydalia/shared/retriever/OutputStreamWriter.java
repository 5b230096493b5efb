package com.sydalia.shared.retriever;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes a query's answer to the output stream as UTF-8 text: plain pieces such as an opening
 * tag, and whole elements. Each write is flushed, so the reader gets it at once.
 */
public class OutputStreamWriter {
	private Writer m_writer;
	/**
	 * Compact format adds no indenting or line breaks, so elements sit right against the text
	 * pieces written around them.
	 */
	private XMLOutputter m_outputter = new XMLOutputter(Format.getCompactFormat());

	public OutputStreamWriter(OutputStream os) {
		m_writer = new java.io.OutputStreamWriter(os, StandardCharsets.UTF_8);
	}

	public void writeOutput(String text) throws RetrieverException {
		try {
			m_writer.write(text);
			m_writer.flush();
		} catch (IOException e) {
			throw new RetrieverException("error writing to the output stream", e);
		}
	}

	public void writeOutputElement(Element element) throws RetrieverException {
		try {
			// Only the element is written, with no XML declaration, so it can sit inside the
			// enclosing rowsets element.
			m_outputter.output(element, m_writer);
			m_writer.flush();
		} catch (IOException e) {
			throw new RetrieverException("error writing to the output stream", e);
		}
	}
}
