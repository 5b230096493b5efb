package com.sydalia.shared.unloader;

import com.sydalia.shared.retriever.OutputStreamWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The unloader's writer of query answers: the retriever's writer under the name the unloader
 * uses.
 */
public class PreciseOutputStreamWriter extends OutputStreamWriter {

	public PreciseOutputStreamWriter(OutputStream os) throws IOException {
		super(os);
	}
}
