package com.sydalia.pulse.pulseInfra.ivp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Serialized whole to disk by save and read back by load; all held messages and keys must stay
 * Serializable.
 */
public class IVPReport implements Serializable {
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// M E M B E R S   S E C T I O N
	//
	///////////////////////////////////////////////////////////////////////////////////////////////////

	private TreeMap<IVPMessageKey, IVPMessage>			messagesSet;
	/**
	 * Set by any error message added and cleared only by setMessages; it decides between the +FAIL
	 * and +SUCCESS output.
	 */
	private boolean										failsExist;
	/**
	 * Independent of failsExist: it only affects the header of getStringFormat.
	 */
	private boolean										reportSuccedded;

	///////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// P U B L I C    I N T E R F A C E    S E C T I O N
	//
	///////////////////////////////////////////////////////////////////////////////////////////////////
	
	public IVPReport(){
		messagesSet = new TreeMap<IVPMessageKey, IVPMessage>();
		
		// A report counts as succeeded until setReportFailed is called.
		reportSuccedded = true; 
	}
	
	/**
	 * Set the report flag internal error;
	 */
	public void setReportFailed() {
		reportSuccedded = false; 
	}

	/**
	 * clear hold messages AND reset 'fails exist' flag.
	 */
	private void clear(){
		messagesSet.clear();
		failsExist = false;
	}

	/**
	 * Add (and override existing) messages, from given list.
	 * Sets 'fails exist' flag if an error message is found.
	 * @param ivpMessages given list of messages
	 */
	private void addMessagesFromList(ArrayList<IVPMessage> ivpMessages){
		Iterator<IVPMessage> it = ivpMessages.iterator();
		IVPMessage message;
		while (it.hasNext()) {
			message = it.next();
			if (message instanceof IVPErrorMessage) {
				// Once set, the flag stays set even if that error message is later replaced by a
				// non-error with the same key.
				failsExist = true;
			}
			// Sorted by key, so output order is name then sub key, whatever order the messages
			// were added in.
			messagesSet.put(message.getKey(),message);
		}
	}
	

	/**
	 * Set (AND override existing) messages, from given list.
	 * And initializes 'fails exist' flag.
	 * @param ivpMessages given list of messages
	 */
	public void setMessages(ArrayList<IVPMessage> ivpMessages) {
		//clear saved messages..
		clear();

		//add messages:
		addMessagesFromList(ivpMessages);
	}

	
	/**
	 * Add (and override existing) messages, from given list.
	 * Affect 'fails exist' flag.
	 * @param ivpMessages given list of messages
	 */
	public void addMessages(ArrayList<IVPMessage> ivpMessages){
		//add messages:
		addMessagesFromList(ivpMessages);
	}


    
    /**
     * Generate the messages of this report in an IVP Infra format, that is according to:
     * +SUCCESS
     * or:
     * +FAIL
     * IVP_CODE
     * ...
     * IVP_CODE
     */
    public String getIVPInfraFormat() {
        
        // Go over all messages. Accumulate the Errors only
        String result = "";
        
        // Only error messages are listed after +FAIL; info messages are left out of this format.
        if (failsExist) {
            result += "+FAIL\n";
                      
            Iterator<IVPMessage> it = messagesSet.values().iterator();
            while (it.hasNext()) {
                IVPMessage message = it.next();
                if (message instanceof IVPErrorMessage) {
                    IVPErrorMessage errorMessage = (IVPErrorMessage)message;
                    // Each error contributes its own text with no separator added, so any line
                    // break must come from inIVPInfraFormat.
                    result += errorMessage.inIVPInfraFormat();
                }
            }
        }
        else {
            result += "+SUCCESS\n";
        }
        
        // Return the result
        return result;
    }

    
	/**
	 * generate String representation of current report.
	 * @return String data representation.
	 */
	public String getStringFormat(){
		String report = "IVP Report: " + ((reportSuccedded) ? "SUCCEDDED\n" : "FAILED\n");
		// An empty report still prints its succeeded or failed header.
		if (messagesSet.isEmpty()){
			report += "No Messages.";
		} else {
			report += "Messages:\n";
			Iterator<IVPMessage> it = messagesSet.values().iterator();
			IVPMessage message;
			while (it.hasNext()) {
				message = it.next();
				report += message.toString() + "\n";
			}
		}
		return report;
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// P U B L I C    A C C E S S O R S
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return Returns the messagesSet.
	 */
	public TreeMap<IVPMessageKey, IVPMessage> getMessagesSet() {
		// Returns the live map; changes made through it do not update failsExist.
		return messagesSet;
	}
	

	
	
    public void save(String  fileName) throws IOException {
        
        File            file;
    
        // Get the file
        file = new File(fileName);
        
        // Save the file
        save(file);
    }
    
    public void save(File    file) throws IOException {
    
    	FileOutputStream fos; 
    	BufferedOutputStream bos; 
    	ObjectOutputStream oos; 
    	
    	// Make sure the parent directories exist
        File parent = file.getParentFile();
        // A bare file name has no parent, so no directories are created.
        if (parent != null) {
            parent.mkdirs();
        }
        
        // Open the file
        fos  = new FileOutputStream(file);
        bos  = new BufferedOutputStream(fos); 
        oos  = new ObjectOutputStream(bos);
        
        // Save the report
        oos.writeObject(this);
        
        // Flush and close
        oos.flush();
        // Closing the object stream also closes the streams under it; the later closes are then
        // redundant. An exception before this point leaves the file open.
        oos.close();
        bos.close();
        fos.close();
    
    }
	
    public static IVPReport load (String  fileName) throws IOException, ClassNotFoundException {
        
        File            file;
    
        // Get the file
        file = new File(fileName);
        
        // Load and return the file
        return load(file);
    }
    
    
    public static IVPReport load(File    file) throws IOException, ClassNotFoundException {
       
    	FileInputStream fis; 
    	BufferedInputStream bis; 
    	ObjectInputStream ois; 
        IVPReport         ivpReport;
    	
        // Preapare
        fis  = new FileInputStream(file);
        bis  = new BufferedInputStream(fis); 
        // Reading the header here throws if the file is empty or not a serialized object stream.
        ois  = new ObjectInputStream(bis);
        
        // Read and cast the object 
        ivpReport = (IVPReport)ois.readObject();
        
        // Close
        ois.close();
        bis.close();
        fis.close();
        
        // Return the report
        return ivpReport;
         
    }
	
}
