package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Element;

/**
 * Encapsulates a script file to collect.
 */
public class DataScript
{
   //
   // Members.
   //

   /**
    * The name of the script.
    */
   private String m_scriptName;

   /**
    * The input (stdin) for this script: the server name, the instance name if given, and the mode.
    */
   private String m_scriptStdin;

   /**
    * The server which this script is running on.
    */
   private Server m_server;

   /**
    * The send error to return a stack trace from if running this script produced an error.
    */
   private Exception m_sendError;


   //
   // Methods.
   //

   /**
    * Create a DataScript object based on the given element.
    * @param settings the element for this DataScript.
    * @param server the server to collect from.
    * @param instanceName the name of the precise server instance to collect files from.
    * @param relaMode the mode of the this relative file.
    * @throws PssInternalException if there was a problem parsing the xml file.
    */
   public DataScript(Element settings, Server server, String instanceName, Mode relaMode) throws PssInternalException
   {
      m_server = server;
      // The element text is both the remote request name and the base of the output file name.
      m_scriptName = settings.getText();

      // the script reads the server name, the optional instance name and the mode from its stdin
      m_scriptStdin = server.getDbServer().getName() + "\n";
      if (instanceName != null)
      {
         m_scriptStdin += instanceName + "\n";
      }
      // The mode goes last and has no trailing newline.
      m_scriptStdin += relaMode;
   }

   /**
    * Get the id of this element.
    * @return the id of this element.
    */
   public String getId()
   {
      return m_scriptName;
   }

	/**
	 * Copy the given inputstream to the given output stream. If the input stream is null, the send error is written instead.
	 * @param in the input stream to read the data from.
	 * @param out the stream to update the data into.
	 * @throws PssInternalException if some error occurred when writing to the output stream.
	 */
   private void updateFileContent(InputStream in, OutputStream out) throws PssInternalException
	{
		if (in == null)
		{
			// in is null only when runScript failed, and runScript has set m_sendError in that
			// case.
			m_sendError.printStackTrace(new EnhancedOutputStream(out).getUtf8PrintStream());
		}
		else
		{
   	   try
         {
            // Both streams are closed here, so the later out.close() in invoke acts on an already
            // closed stream.
            SupportUtil.copyStream(out, in, /*closeInputStream*/true, /*closeOutputStream*/true);
         }
         catch (Exception e)
         {
            e.printStackTrace(new EnhancedOutputStream(out).getUtf8PrintStream());
         }
      }
	}

   /**
    * Update the progress on the manager.
    * @param scriptId the id of the script running.
    * @param handler the handler
    * @throws PssInternalException if there was a problem updating the manager.
    */
   private void updateProgress(String scriptId, ServerHandler handler) throws PssInternalException
   {
		UiMessage desc = new UiMessage(12108);
		desc.setParameter("script",scriptId);
		desc.setParameter("server", m_server.getDbServer().getName());
		handler.getManager().updateProgress(desc,0);
   }

	/**
    * Invoke this script and save its output to file in the given folder.
    * @param outputFolder the folder to put the output of the script in.
    * @throws PssInternalException if there was a problem running the script.
    */
   public void invoke(String outputFolder) throws PssInternalException
   {
      long scriptStartTime = System.currentTimeMillis();
      SupportLogger.fine("running script(" + m_scriptName + ") with stdin(" + m_scriptStdin + ")");

   	// show on manager status.
   	updateProgress(m_scriptName, m_server.getServerHandler());

   	InputStream in = runScript();

      String suffix = "_out.txt";
      // A failed run still produces a file, named with a "_failure.txt" suffix, that holds the
      // stack trace.
      if (in == null)
      {
         suffix = "_failure.txt";
      }

      String fileName = outputFolder + "/" + m_scriptName + suffix;
      try
      {
         FileOutputStream out = new FileOutputStream(fileName);
         updateFileContent(in, out);
         out.close();
      }
      catch (IOException e)
      {
         throw new InfraException(e, "error handling file (" + fileName + ")");
      }
      SupportLogger.fine("script(" + m_scriptName + ") with stdin(" + m_scriptStdin + ") done in " + (System.currentTimeMillis() - scriptStartTime));
	}

	/**
    * Run this script on its server.
    * @return the input stream with output from the script. If there was a problem, null is returned.
    * @throws PssInternalException if there was a problem running the script.
    */
   private InputStream runScript() throws PssInternalException
   {
      try
      {
      	// The stdin is sent as UTF-8 bytes.
      	ClientData data = new ClientData(new ByteArrayInputStream(m_scriptStdin.getBytes("UTF-8")));

         ClientRequestor req = new ClientRequestor(m_scriptName, "/server_id/" + m_server.getDbServer().getId());
         // The timeout is 900000 ms, which is 15 minutes.
         req.setTimeout(900000);
         data = req.sendAndReceive(data);
         return data.getReturnedInputStream();
      }
      catch (Exception e)
      {
         SupportLogger.warning(e, "error running support script (" + m_scriptName + ") on server (" + m_server.getDbServer().getName() + ")");
         m_sendError = e;
         // Returning null instead of throwing lets invoke write a failure file in place of the
         // output.
         return null;
      }
   }
}
