/*
 * Dumps a file under the same banner as FileMessage, but reads it through a stream class loaded by
 * the io plug-in's class loader; StreamMessage.dump() swallows any failure, leaving only the
 * header.
 */
package com.sydalia.javaperf.verifier.diagnostics;

import com.sydalia.javaperf.plugin.PlugInManager;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;

public class WindowFileMessage extends StreamMessage
{
	private final File file;

	public WindowFileMessage(File file)
	{
		this.file = file;
	}

	protected void dumpHeader(PrintWriter out)
	{
		out.println("=========================================================");
		out.println("[Beginning File " + file + "]");
		out.println("=========================================================");
	}

	protected InputStream getInputStream() throws Exception
	{
		// the stream class is loaded through the io plug-in's class loader
		ClassLoader classLoader = PlugInManager.getInstance().getPlugInClassLoader("com.sydalia.javaperf.lib.io");
		// The class is found by name in that loader and needs a public constructor taking one
		// File.
		return (InputStream)classLoader.loadClass("com.sydalia.javaperf.lib.io.WindowInputStream")
					.getConstructor(new Class[] { File.class }).newInstance(new Object[] { file });
	}

}
