package com.sydalia.api.sharedutil.utilities;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Runs retriever requests through a listener and writes their responses.
 */
public class RetrieverUtils
{
	/**
	 * Sends the request to the retriever service of a listener node and waits for its response.
	 * 
	 * @param i3NodeName the service (node) of the listener that runs the retriever
	 * @return the response document
	 */
	public static Document runRetrieverRequestThroughListenerNoOutputWriting(String i3NodeName, Document requestDoc)
			throws Exception
	{
		ClientRequestor requestor = new ClientRequestor(i3NodeName);
		// Blocks until the listener answers.
		return requestor.sendAndReceive(new ClientData(requestDoc)).getReturnedXml();
	}

	/**
	 * Writes the response, indented, to the file (its folder is created when missing); a failure
	 * is printed, not thrown.
	 */
	public static void printResponseToFile(Document response, String fileName)
	{
		File file = new File(fileName);
		try
		{
			// The parent is null only for a file-system root. A failed mkdirs surfaces when the
			// stream opens below.
			if (file.getAbsoluteFile().getParentFile() != null)
			{
				file.getAbsoluteFile().getParentFile().mkdirs();
			}
			OutputStream os = new FileOutputStream(file);
			try
			{
				new XMLOutputter(Format.getPrettyFormat()).output(response, os);
			}
			finally
			{
				// Closing in finally keeps the file from staying open when writing fails.
				os.close();
			}
		}
		catch (Exception e)
		{
			// Failures are only printed, so callers cannot tell that the file was not written.
			System.err.println("Error in writing the response to " + fileName);
			e.printStackTrace();
		}
	}
}
