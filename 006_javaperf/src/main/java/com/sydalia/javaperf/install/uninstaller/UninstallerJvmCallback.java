package com.sydalia.javaperf.install.uninstaller;

import com.sydalia.javaperf.install.ErrorEvent;
import com.sydalia.javaperf.install.I3InputParams;
import com.sydalia.javaperf.install.I3Script;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.xml.xpath.XPathHelper;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/**
 * <p>Title: 	 UninstallerJvmCallback</p>
 * <p>Description: UninstallerJvmCallback </p>
 *
 */
public class UninstallerJvmCallback extends I3Script {
	
	/**
	 * Field serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	private static Trace trace = Trace.getInstance(UninstallerJvmCallback.class);
    private static String TRACE_NAME = "UninstallerJvmCallback";
    private String aaHost;
	private int aaPort;
	/**
	 * errorMessage is static, so the last failure text is shared by all instances and is not
	 * cleared between runs.
	 */
	private static String errorMessage = "";
	private static final int MAX_RETRIES = 10;
	private static final int SLEEP = 20 * 1000; // 20 seconds
	private int retries = 0;
	
	/**
	 * Method UninstallerJvmCallback constructor
	 *
	 * @param inputParams
	 * @throws Exception
	 */
	public UninstallerJvmCallback(I3InputParams inputParams) throws Exception {
		super(inputParams);
		
		ConfigManager.initializeStandAloneConfiguration(TRACE_NAME);
		outputEvent = new UninstallCallbackEvent();
	}
	
	/**
	 * Method run responsible to perfom the Uninstallation of Jvm. 
	 * 
	 * @return the results of the Uninstallation step.
	 */
	public String run(){
		try{
			// initialize retry counter to 0
			retries = 0;
			trace.log(TraceLevel.DEBUG, "run()");
			trace.log(TraceLevel.DEBUG, "Begin UninstallJvmCallback...");
			
			getArchiveAgentInfo();
			
			sendUninstallCommand();
			
			trace.log(TraceLevel.DEBUG, "End UninstallJvmCallback...");
			result = outputEvent.getEvent();
			
		} catch (Exception unexpected) {
			trace.log(TraceLevel.FATAL, "Uninstaller Failed" + errorMessage, unexpected);
			ErrorEvent error = new ErrorEvent(input, unexpected);
			error.setMessage("%ERROR_MESSAGE%");
			// Every failure reports the same code 4100, whatever its cause.
			error.setCode(4100);
			result = error.getEvent();
		}finally {
			retries = 0;
		}
		
		return result;
	}
	
	/**
	 * Reads the Archive Agent host and port from ui.xml.
	 * 
	 * @throws Exception if ui.xml could not be read.
	 */
	protected void getArchiveAgentInfo() throws Exception {
		try {
			String cfgDir = ConfigManager.getConfigDirectoryName();

			File uiConfigFile = new File(cfgDir + File.separator + "ui.xml");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities are turned off for the ui.xml parse.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Node configNode = db.parse(uiConfigFile);

			XPathHelper xph = XPathHelper.getInstance();

			aaHost = xph.evaluateAsString(configNode, "string(/UIConfiguration/ArchiveAgent/host)");
			// If the port element is missing or not a number, the result depends on how
			// XPathHelper converts NaN to an int.
			aaPort = xph.evaluateAsInt(configNode, "number(/UIConfiguration/ArchiveAgent/port)");
		} catch (Exception ex) {
			trace.log(TraceLevel.ERROR, "Failed to retrieve Archive Agent configuration from ui.xml" + ex.getMessage(), ex); //$NON-NLS-1$
			errorMessage = "Unable to retrieve the focal point information from ui.xml"; 
			throw ex ;
		}
	}
	
	/**
	 * Sends the uninstall command to the Archive Agent, retrying on failure.
	 * 
	 * @throws Exception if the command could not be sent after all retries.
	 */
	private void sendUninstallCommand() throws Exception {
		Socket socket = null;
		// one more attempt to try to uninstall.
		retries++;
		try {
			socket = new Socket(aaHost, aaPort);
			OutputStream out = socket.getOutputStream();
			// The Archive Agent gets the "Uninstall" line first, then one "-key value" line each
			// for host, instance id and jvm id.
			out.write("Uninstall\n".getBytes());

			//Command syntax example:
			//-hostname myHostname
			//-instanceid myInstanceId
			//-jvmid myJvmId
			String command = "-hostname " + input.getString("HOST_NAME") + "\n"
					+ "-instanceid " + input.getString("INSTANCE_ID") + "\n"
					+ "-jvmid " + input.getString("INSTANCE_NAME") + "\n";
			out.write(command.getBytes());
			out.flush();

		} catch (Exception ex) {
			trace.log(TraceLevel.ERROR, "Failed to send Uninstall command to Archive Agent " + ex.getMessage(), ex); //$NON-NLS-1$
			errorMessage = "Unable to send the uninstall command to the focal point"; 
            // Each failure waits 20 seconds and then calls this method again. The shared counter
            // allows at most 10 attempts in total, which is about 3 minutes of waiting in the
            // worst case.
            if( retries<MAX_RETRIES ){
              	try {
            	  	 trace.log(TraceLevel.INFO, "UninstallJvmCallback going to sleep before retrying to connect to AA");
                   Thread.sleep(SLEEP);
              	} catch(Throwable ignored) {
            	  	//ignore
              	}
                // The recursive call rethrows its own failure, so only the exception from the last
                // attempt reaches run().
                sendUninstallCommand();
            }else{
				throw ex;
			}
		} finally {
			// The socket is closed on every attempt, including the ones that fail and retry.
			if (null != socket) {
				try {
					socket.close();
				} catch (Exception e) {
					trace.log(TraceLevel.WARNING,
							"Error in clsoing the command socket to Archive Agent " + e.getMessage(), e); //$NON-NLS-1$
				}
			}
		}
	}
}
