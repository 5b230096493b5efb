package com.sydalia.pulse.pulseInfra.ivp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * This is a class definition that allows outsource IVP scripts functionalities
 * to the IVP export command and/or to the IVP wizard.
 * 
 * When evaluated by the IVP suppliers interface this will result in a readible
 * IVP Message that will be displayed in the IVP generated xml.
 */
public class IVPScript {
	
	/**
	 * Used as the key of the message produced by execute, so scripts sharing a key replace each
	 * other in pools and reports.
	 */
	private IVPMessageKey	m_key;
	private String			m_ivpDescription;
	/**
	 * Kept for toString; the process is started from m_args, whose first element is this same
	 * command.
	 */
	private String			m_command;
	/**
	 * This array contain the command (array[0]) and any argument (rest of the array).
	 */
	private String[]		m_args;
	/**
	 * A public IVP Script will be used by the outside world. That is, supplier customer.
	 * In that case, upon failure during script evalution, an error-message will be produced
	 * in order to declare that an error has occured. If its a pyblic script, the information 
	 * of the non-zero exit value will be declared as a publick knowledge to the customer.
	 * 
	 * A non-public script is used only internally and therefore only a technical Exception 
	 * information will be used upon failure. If its a non-public script, the information 
	 * of the non-zero exit value will be declared as an internal Exception only.
	 */
	private boolean			m_isPublic;
	
	/**
	 * args may be null when the XML lacks a command line for this OS; exec then fails and execute
	 * returns an internal-error info message.
	 */
	public IVPScript(IVPMessageKey key, String ivpDescription, boolean isPublic, String command, String[] args) {
		m_key = key;
		m_ivpDescription = ivpDescription;
		m_command = command;
		m_args = args;
		m_isPublic = isPublic;
	}
	
	public String toString() {
		String rc = "";
		
		rc +="key="+m_key;
		rc +=",ivpDescription="+m_ivpDescription;
		rc +=",isPublic="+m_isPublic;
		rc +=",command="+m_command;
		if (m_args != null) {
			for (int i=0; i<m_args.length; i++) {
				rc +=",arg["+i+"]="+m_args[i];
			}
		}
		
		return rc;
	}
	
	public static String toFullString() {
		
		// The file is reported even when loading failed or it was null.
		String rc = "IVP-scripts configuration loaded from file "+loadedXmlFile+"\n\n";
		if (ivpScripts==null) {
			rc += "ivpScripts="+ivpScripts;
		}
		else {
			// OS choice matches the one made when the scripts were loaded, since both use
			// isUnixOS.
			rc += "ivpScripts list "+(isUnixOS()?"(Unix)":"(win)")+":\n";
			for (int i=0; i<ivpScripts.size(); i++) {
				rc += ivpScripts.get(i).toString()+"\n";
			}
		}
		return rc;
	}
	
	private static Exception loadException = null;
	private static File loadedXmlFile = null;
	private static ArrayList<IVPScript> ivpScripts = null;
	
	/**
	 * Replaces any previously loaded scripts, file and load error; the last call wins.
	 */
	public static void loadIVPScriptsXmlFile(File ivpScriptsXmlFile) {
		loadException = null;
		loadedXmlFile = ivpScriptsXmlFile;
		if (ivpScriptsXmlFile==null) {
			ivpScripts = null;
		}
		
		// A null file also reaches loadIVPScripts; whatever it throws is kept in loadException
		// instead of propagating.
		try {
			ivpScripts = loadIVPScripts(ivpScriptsXmlFile);
		}
		catch (Exception e) {
			ivpScripts = null;
			loadException = e;
		}
	}

	public static void loadIVPScriptsXmlFile(String ivpScriptsXmlFileStr) {
		File file = null;
		if (ivpScriptsXmlFileStr!=null) {
			file = new File(ivpScriptsXmlFileStr);
		}
		loadIVPScriptsXmlFile(file);
	}

	
	/**
	 * Expected layout: root, then ivp-scripts, then one ivp-script per entry with optional key,
	 * sub-key, description, is-public and the cmdline for the current OS.
	 */
	private static ArrayList<IVPScript> loadIVPScripts(File ivpScriptsXmlFile) throws Exception {
        Document        xmlDoc;
        Element         xmlRootElement;
        Element         xmlElement;
        ArrayList<IVPScript>      ivpScriptsList;
        List<?> 		xmlScriptsList;
        

        ivpScriptsList = new ArrayList<IVPScript>();
	    SAXBuilder  	builder = new SAXBuilder();
	    // Do not resolve external entities
	    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    try {
	        // External general and parameter entities are turned off above, so entity references
	        // are not fetched from outside the file.
	        xmlDoc = builder.build(ivpScriptsXmlFile);
	
	        xmlRootElement = xmlDoc.getRootElement();
	        
	        // First of all check that ivp-scripts tag
	        xmlElement = xmlRootElement.getChild("ivp-scripts");
	        
	        // Get the ivp-script(s) list
	        xmlScriptsList = xmlElement.getChildren("ivp-script");
	        
	        // A missing ivp-scripts element makes xmlElement null and the loop's setup throw,
	        // failing the whole load.
	        for (int i=0; i<xmlScriptsList.size(); i++) {
	        	String			command = null;
	        	String			args[] = null;
	        	IVPMessageKey	key = null;
	        	String			subKey = null;
	        	String			keyStr = "";
	        	String			description = "";
	        	// A script is public unless is-public is present and says anything other than
	        	// "yes", case ignored.
	        	boolean			isPublic = true;

	        	command = "";
	        	
	        	xmlElement = (Element)xmlScriptsList.get(i);
	    		Element valueElement = xmlElement.getChild("key");
	    		if (valueElement!=null) {
	    			keyStr = valueElement.getText();
	    		}
	    		
	    		valueElement = xmlElement.getChild("sub-key");
	    		if (valueElement!=null) {
	    			subKey = valueElement.getText();
	    		}

	    		valueElement = xmlElement.getChild("description");
	    		if (valueElement!=null) {
	    			description = valueElement.getText();
	    		}
	    		
	    		valueElement = xmlElement.getChild("is-public");
	    		if (valueElement!=null) {
	    			isPublic = valueElement.getText().equalsIgnoreCase("yes");
	    		}

	    		//
	    		// The following will form the command line for the execution
	    		//
	    		if (isUnixOS()) {
	    			// xmlElement is reused here; from this point it points at the cmdline, not the
	    			// script element.
	    			xmlElement = xmlElement.getChild("unix-cmdline");
	    		}
	    		else {
	    			xmlElement = xmlElement.getChild("win-cmdline");
	    		}
	    		if (xmlElement!=null) {
	    			valueElement = xmlElement.getChild("command");
	    			if (valueElement!=null) {
	    				command = valueElement.getText();
	    			}
	    			
	    			List<?> osList = xmlElement.getChildren("arg");
	    			int size = osList.size();
	    			// One extra slot puts the command first, as Runtime.exec expects; for two arg
	    			// elements the array has length 3.
	    			args = new String[size+1];
	    			args[0] = command;
			        for (int j=0; j<size; j++) {
			        	valueElement = (Element)osList.get(j);
			        	args[j+1] = valueElement.getText();
			        }
	    		}
	        	
	        	// Build key
	        	if (subKey==null || subKey.equals("")) {
	        		key = new IVPMessageKey(keyStr);
	        	}
	        	else {
	        		key = new IVPMessageKey(keyStr,subKey);
	        	}
	        	// create IVPScript object
	        	IVPScript ivpScript = new IVPScript(key, description, isPublic, command, args);
	        	ivpScriptsList.add(ivpScript);
	        }
	    } catch (Exception ex) {
	        // Rethrown unchanged, so the caller records the original exception.
	        throw ex;
	    }
	
	    return ivpScriptsList;
	}

    ///////////////////////////////////////////////////////////////////////////
    //
    //
    // I S    U N I X    S E C T I O N
    //
    //
	///////////////////////////////////////////////////////////////////////////
    private static String     fileSeparator    = System.getProperty("file.separator");
    public  static boolean    isUnixOS() {
       // Detected from the file separator: "/" means Unix, anything else counts as Windows.
       if (fileSeparator.equals("/")) {
    	   return true;
       }
       return false;
    }
	
	///////////////////////////////////////////////////////////////////////////
	//
	//
	// E X E C U T E     S E C T I O N
	//
	//
	///////////////////////////////////////////////////////////////////////////

    /**
     * This method run the IVPScript and place its result inside an IVPMessage.
     * 
     * @return the IVPMessage
     */
	public IVPMessage execute() {
		IVPMessage ivp = null;
		
		try {
			// Only stdout is kept; stderr is drained and discarded in the background so output
			// filling its buffer does not block the process.
			final Process process = Runtime.getRuntime().exec(m_args);
			Thread errDrainer = new Thread() {
				public void run() {
					try {
						InputStream es = process.getErrorStream();
						byte[] buf = new byte[1024];
						while (es.read(buf) != -1) {
						}
					}
					catch (IOException e) {
					}
				}
			};
			errDrainer.setDaemon(true);
			errDrainer.start();
			
			InputStreamReader isr = new InputStreamReader(process.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			
			// Read the stdout of the executed command
			String line = null;
			String executeStdout = "";
			// stdout is read to the end before waitFor, so a process with large output is not
			// blocked writing to a full pipe.
			while ((line=br.readLine())!=null) {
				executeStdout += line + "\n";
			}
			
			// Wait for after completion and read the result state return code
			int exitValue = process.waitFor();

			// A nonzero exit becomes a public error message only for public scripts; the stdout
			// then becomes the error text.
			if (exitValue!=0 && m_isPublic) {
				// Error message
				ivp = new IVPScriptErrorMessage(m_key, m_ivpDescription,executeStdout);
			}
			else {
				// Info message
				String dataObject;
				boolean isInternalError = false;
				// Non-public scripts never produce an error message; a failure is only marked as
				// internal error.
				if (exitValue!=0) {
					dataObject = "IVPScript with Error exit value (not public),  stdout:\n" + executeStdout;
					isInternalError = true;
				}
				else {
					dataObject = "IVPScript sucessfull,  stdout:\n" + executeStdout;
				}
				dataObject += "\n\nIVPScript details:" + toString();
				ivp = new IVPInfoMessage(m_key, m_ivpDescription, IVPMessage.DEFAULT_OBJECT_TYPE, dataObject, isInternalError);
			}
		}
		catch (Exception e) {
			// If exception occured its not a processing failed exception thing but a more genral one.
			// Therefore its not to be a public error and is thus considered as internal error.
			String dataObject = "IVPScript execution FAILURE!!";
			dataObject += "\nexception="+ e.toString();
			dataObject += "\n\nIVPScript details:" + toString();
			// Any exception, including a null args array, gives an internal-error info message
			// rather than propagating.
			ivp = new IVPInfoMessage(m_key, m_ivpDescription, IVPMessage.DEFAULT_OBJECT_TYPE, dataObject, true);
		}

		return ivp;
	}
	
	
	/**
	 * Generate the result of all IVPScript contain in the loaded ivp-script xml file.
	 * 
	 * @return the list of resultant IVPMessage
	 */
	public static ArrayList<IVPMessage> generateIVPScriptMessages() {
		ArrayList<IVPMessage> rc = new ArrayList<IVPMessage>();
		
		// Null means nothing loaded, either because no load was done or because it failed; only
		// the failure adds a message.
		if (ivpScripts!=null) {
			for (int i=0; i<ivpScripts.size(); i++) {
				IVPScript script = ivpScripts.get(i);
				IVPMessage ivpMessage = script.execute();
				rc.add(ivpMessage);
			}
		}
		else {
			if (loadException!=null) {
				// Place the exception that occured while loading IVPScript
				IVPInfoMessage ivp = new IVPInfoMessage(new IVPMessageKey("com.sydalia.pulse.pulseInfra.ivp.ivpScripts.loadConfiguration"), 
						"Describe failure of IVPScripts configuration loading",
						IVPMessage.TO_STRING_OBJECT_TYPE,
						loadException.getMessage(), true);
				rc.add(ivp);
			}
		}
		// Place the list of loaded ivp scripts
		IVPInfoMessage ivp = new IVPInfoMessage(new IVPMessageKey("com.sydalia.pulse.pulseInfra.ivp.ivpScripts.scriptsList"), 
											"The list of the xml loaded ivp scripts",
											IVPMessage.TO_STRING_OBJECT_TYPE,
											IVPScript.toFullString());
		// The configuration summary is always added, even when no scripts ran.
		rc.add(ivp);

		return rc;
	}
	
		
	public static void main(String args []) throws Exception {

		// Reads ivp.xml relative to the working directory.
		IVPScript.loadIVPScriptsXmlFile("ivp.xml");

		// Test toFullString
		System.out.println(IVPScript.toFullString());
		
		// Test generateIVPScriptMessages
		System.out.println("generateIVPScriptMessages()");
		ArrayList<IVPMessage> list = generateIVPScriptMessages();
		for (int i=0; i<list.size(); i++) {
			System.out.println(i+":\n"+list.get(i));
		}
	}
}
