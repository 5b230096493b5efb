package com.sydalia.shared.util.registry;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.core.RegistryHandler;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * RegistryRequestBuilder is used to create registry requests via the i3fp to pss 
 * intergration product.  The table below explains what each request is used for.  These
 * also are the methods to call to create the request.
 * <table border="1" cellspacing="0" cellpadding="3">
 * <tr><th>Request</th><th>Description</th></tr>
 * <tr><td>get</td><td>returns the value of a registry path.</td></tr>
 * <tr><td>set</td><td>sets
 * the value of a registry path.</td></tr>
 * <tr><td>setBranch</td><td>sets the entire branch of the registry path
 * provides.</td></tr> <tr><td>delete</td><td>delete the provided
 * path and all its children.</td></tr> <tr><td>createDir</td><td>Creates a registry path,
 * including any of its parent paths that desired.<br>
 * Example: /a/b/c/d where a,b,c,d.
 * The method will create the entire path if it doesn't exists OR it will
 * create a,b,c paths if they don't exist and then createDir will
 * create the d path.</td></tr>
 * </table>
 */

public class RegistryRequestBuilder
{
    /* Timeout value to indicate to the communications layer that there
       is no timeout value for the request. */
    public static int NO_TIMEOUT = -1;

    protected Element root;
    private Document doc;
    protected String m_backupFile = null; // for testing only

    /**
     * Default constructor
     */
    public RegistryRequestBuilder()
    {
        createRequestElement();
    }


    /**
     * Constructor that accepts a parameters for a file to write/read
     * responses to/from from/to.  This feature is for TESTING ONLY and
     * is not intended for production use.
     * @param _fileURL the file name to read/write the responses to/from.
     */
    public RegistryRequestBuilder(String _fileURL)
    {
        createRequestElement();
        
        // A non-null backup file makes every successful response get written to it, and makes a
        // failed send fall back to reading the last saved response from it.
        m_backupFile = _fileURL;
    }
    
    /**
     * Constructor that accepts a parameters for a file to write/read
     * responses to/from from/to.  This feature is for TESTING ONLY and
     * is not intended for production use.
     * @param _fileURL the file name to read/write the responses to/from.
     */
    public RegistryRequestBuilder(String _fileURL, boolean UseLog)
    {
        createRequestElement();
        
        // The flag argument has no effect; this behaves exactly like the single-argument
        // constructor.
        m_backupFile = _fileURL;
    }

    /**
     * Creates an empty request; the id is not used.
     *
     * @param id - int - unique id to indicate to registry which incoming sub-request
     * this response is for.
     */
    public RegistryRequestBuilder(int id)
    {
    	createRequestElement();
    }

    private void createRequestElement()
    {
    	// Sub-requests are appended as children of this element in call order, and the server
    	// answers each one under the same id.
    	root = new Element("request");

    }
    
    /**
     * Adds a get sub-request to the request
     * @param id int - unique id to indicate to registry which incoming sub-request
     * this response is for.
     * @param path - String - the requested xml element
     * 
     */
     public void addGet(int id, String path)
     {
         // The id is stored as its decimal string; RegistryResponseHandler.getResponse(int)
         // matches the reply by comparing against Integer.toString of the same id.
         Element e = new Element("get").setAttribute("id",
                                                    Integer.toString(id));
         e.setAttribute("path", path);

         root.addContent(e);
     }
    
   /**
     * Adds a get-branch-old-encryption sub-request to the request
     * @param id int - unique id to indicate to registry which incoming sub-request
     * this response is for.
     * @param path - String - the requested xml element
     * 
     */
     public void addGetOldEncryption(int id, String path)
     {
         Element e = new Element("get-branch-old-encryption").setAttribute("id",
                                                    Integer.toString(id));
         e.setAttribute("path", path);

         root.addContent(e);
     }
    

    /**
     * Adds a set sub-request to the request
     * @param id int - unique id to indicate to registry which incoming sub-request
     * this response is for.
     */
    public void addSet(int id, String path, String value)
    {
        Element e = new Element("set").setAttribute("id",
                                                   Integer.toString(id));
        e.setAttribute("path", path);
        e.setAttribute("value", value);
        root.addContent(e);
    }

    /**
     * Adds a set-branch sub-request containing a copy of the branch
     * @param id int - unique id to indicate to registry which incoming sub-request
     * this response is for.
     */
    public void addSetBranch(int id, String path, Element branch)
    {
        // The branch is cloned and the clone added, so the caller's element stays attached to its
        // own tree and is not changed.
        Element e = (new Element("set-branch")).setAttribute("id",
                                                            Integer.toString(id));
        e.setAttribute("path", path);
        // A JDOM element can have only one parent; the clone has none, so the detach is harmless
        // and guarantees addContent will not throw.
        Element temp = (Element) branch.clone();
        temp = (Element) temp.detach();
        e.addContent(temp);
        root.addContent(e);
    }

    /*
    * Basically the same as addSetBranch but uses a different element name,
    * and detaches the given element instead of copying it.
    * @param id int - unique id to indicate to registry which incoming sub-request
    * this response is for.
    */
    public void addSetPartialBranch(int id, String path, Element Partialbranch)
    {
        Element e = (new Element("set-partial-branch")).setAttribute("id",
                                                            Integer.toString(id));
        e.setAttribute("path", path);
        // Unlike addSetBranch, the caller's element is moved here: it is removed from its current
        // parent and now belongs to this request.
        Partialbranch.detach();
        Element temp =  Partialbranch;
        e.addContent(temp);
        root.addContent(e);
    }

    /**
     * Adds a delete sub-request to the request
     * @param id int - unique id to indicate to registry which incoming sub-request
     * this response is for.
     */
    public void addDelete(int id, String path)
    {
        Element e = (new Element("delete")).setAttribute("id",
                                                        
                                                    Integer.toString(id));
        e.setAttribute("path", path);
        root.addContent(e);
    }

    /**
     * Adds a create-dir sub-request to the request
     * @param id int - unique id to indicate to registry which incoming sub-request
     * this response is for.
     */
    public void addCreateDir(int id, String path)
    {
        Element e = new Element("create-dir").setAttribute("id",
                                                          Integer.toString(id));
        e.setAttribute("path", path);
        root.addContent(e);

    }

    /**
     * The document is created once and cached; sub-requests added afterwards still show up because
     * the document wraps the same root element.
     */
    public Document toDocument()
    {
        if (root == null)
        {
            return null;
        }
        if (doc == null)
        {
            // Wrapping root in a Document makes root belong to that document, so root cannot be
            // given to a second Document later.
            doc = new Document(root);
        }
        return doc;
    }
    

    /**
     * Sends the request via XML communication
     * @return    RegistryResponseHandler used to parse responses  
     */
    public RegistryResponseHandler sendRequestToServer(String serverAddress, int serverPort) throws PssInternalException
    {
        try
        {
            // On any failure here, including a failed backup read, the fallback below answers from
            // the backup file if one was set, otherwise it throws InfraException.
            ClientData data = new ClientData(this.toDocument());

            ClientRequestor requestor = new ClientRequestor("in-registry", serverAddress, serverPort);

            data = requestor.sendAndReceive(data);

            if (null != m_backupFile)
            {
                backupResponse(data.getReturnedXml());
            }

            RegistryResponseHandler rh = new RegistryResponseHandler(data.getReturnedXml());

            return rh;
        }
        catch (Exception e)
        {
            try
            {

                LogService.loadLogger("com.sydalia.shared.registry").log(Level.FINE, "-1", "Error sending request to I3FP's registry.", (Object[]) null, e);
                RegistryResponseHandler rh;
                // Without a backup file readResponseFromBackup throws, so the outer exception is
                // wrapped and rethrown below.
                rh = new RegistryResponseHandler(readResponseFromBackup());

                return rh;
            }
            catch (Exception e2)
            {
                LogService.loadLogger("com.sydalia.shared.registry").log(Level.FINE, "-1", "ERROR unable to read response from backup file %s", (Object[]) null, e);
                throw new InfraException(e,"ERROR unable to send request via communication");
            }
        }
    }
    
    /**
     * Indicate if i3fp is up, by pinging the i3fp.
     * A negative result is remembered for a minute before checking again.
     */
    private static Boolean m_i3fpUp = null;
    private static long m_lastCheck = 0;
    
    public RegistryResponseHandler sendRequestToFocal() throws PssInternalException
    {
        return sendRequestToFocal(NO_TIMEOUT);
    }

    /**
     * A true result is never cached, so every call checks again while the server is up. A false
     * result is reused for 60 seconds (60*1000 ms) before the next check.
     */
    public static synchronized boolean isI3fpUp() throws PssInternalException
    {
        boolean required = false;
        if (m_i3fpUp != null && m_i3fpUp.booleanValue() == false)  
        {
            // For example, a failed check at t=0 makes later calls return false without checking
            // until t is more than 60000 ms.
            if (System.currentTimeMillis() - m_lastCheck > 60*1000 )
            {
                required = true;
            }
        }
        else
        {
            required = true;
        }
        
        if(required)
        {
            // The time is recorded before the check, so the 60 s window starts when the check
            // begins and not when it ends.
            m_lastCheck = System.currentTimeMillis();
            m_i3fpUp = net.sourceforge.retroweaver.runtime.java.lang.Boolean_.valueOf(new CommunicationVerifier().isI3fpUp());
        }
        return m_i3fpUp.booleanValue();
        
    }    
    /**
     * Sends the request via XML communication
     * @param timeOut - The timeout that the request should use for communication
     * with a server
     * @return    RegistryResponseHandler used to parse responses  
     */
    public RegistryResponseHandler sendRequestToFocal(int timeOut ) throws PssInternalException
    {
        boolean runDirect = false;
        // If this code runs inside I3FP itself, the registry is called in-process instead of
        // through communication.
        if (CommunicationForI3FP.inI3FP)
        {
            runDirect = true;
        }
        else
        {
            try
            {
                // The local path is used only on an I3FP machine whose I3FP process is not
                // answering; if I3FP is reachable the request still goes through communication.
                if (new File(SiteConfiguration.I3FP_FILE).exists()
                        && (new SiteConfigParms()).isI3fpMachine() && !isI3fpUp())
                {
                    runDirect = true;
                }
            }
            catch (PssInternalException e)
            {
                throw new InfraException(e, "fail getting i3fp");
            }
        }
        
        if ( runDirect )
        {
            return this.executeRequestLocally();
        }

        return this.sendRequestThruCommunication(timeOut );
        
    }
        
    /**
     * Sends the request via XML communication
     * @return    RegistryResponseHandler used to parse responses  
     */
    private RegistryResponseHandler sendRequestThruCommunication( int timeOut ) throws PssInternalException
    {
        try
        {
            ClientData data = new ClientData(this.toDocument());

            ClientRequestor requestor = new ClientRequestor("in-registry");
            // set non standard timeout
            if (timeOut != NO_TIMEOUT)
            {
            	requestor.setTimeout(timeOut);
            }
            data = requestor.sendAndReceive(data);

            if (null != m_backupFile)
            {
                backupResponse(data.getReturnedXml());
            }

            RegistryResponseHandler rh = new RegistryResponseHandler(data.getReturnedXml());

            return rh;
        }
        catch (Exception e)
        {
            // This is the same backup fallback as in sendRequestToServer: it answers from the
            // saved response if there is one, otherwise it throws InfraException.
            try
            {
                LogService.loadLogger("com.sydalia.shared.registry").log(Level.FINE, "-1", "ERROR unable to read response from backup file %s", (Object[]) null, e);
            	RegistryResponseHandler rh;
            	rh = new RegistryResponseHandler(readResponseFromBackup());
            	
                return rh;
            }
            catch (Exception e2)
            {
                LogService.loadLogger("com.sydalia.shared.registry").log(Level.FINE, "-1", "Error sending request to I3FP's registry.", (Object[]) null, e);
                throw new InfraException(e,"unable to send request via communication");
            }
            
        }
    }
    
    /**
     * 
     * Runs the request locally, to be used in an I3FP situation
     * 
     * @return RegistryResponseHandler 
     * 			response of registry request
     * @throws PssInternalException
     * 			exception that will cause the registry request to fail
     */
	private RegistryResponseHandler executeRequestLocally() throws PssInternalException
	{
		// The main-thread flag is saved here and restored in finally, because the in-process
		// registry call may change it for the current thread.
		boolean main = MainThread.isMainThread();
	    try
	    {
	    	return executeRequestLocallyWorker();
	    }
		 finally
		 {
			 MainThread.setMainThread(main);
		 }
	}
        


	private RegistryResponseHandler executeRequestLocallyWorker() throws PssInternalException
	{
		try
        {
			RegistryHandler registryHandler = new RegistryHandler();
		
	        Document requestDocument = this.toDocument();
	 
	        // getRequestList is called on the request before executeRequest runs it; its return
	        // value is not used.
	        registryHandler.getRequestList(requestDocument);
	        
	        Document responseDocument = registryHandler.executeRequest(requestDocument, "9.6.3.000");
           
	        RegistryResponseHandler responseHandler = new RegistryResponseHandler(responseDocument);
	        
	        return responseHandler;
        }
        catch (Exception exception)
        {
            throw new InfraException(exception,"ERROR unable to execute request locally");
        }
	 
	}
	 
    /**
     * This method will backup the response document in a predefined location.
     * This functionally is for testing ONLY!
     * @param _doc
     */
    protected void backupResponse(Document _doc)
    {
        try
        {
            // A failed write is only logged, so the response already received is still returned to
            // the caller.
            new XmlPrinter(_doc).print(m_backupFile);            
        }
        catch (Exception e)
        {
            LogService.loadLogger("com.sydalia.shared.registry").log(Level.FINE, "-1", "Error sending request to I3FP's registry.", (Object[]) null, e);
        }
    }

    /**
     * This method will read the response doc from a predefined location.
     * This functionally is for testing ONLY!
     */
    protected Document readResponseFromBackup() throws Exception
    {
        Document retVal = null;
        if (null != m_backupFile)
        {
            retVal = (new XmlBuilder(m_backupFile)).getDocument();
        }
        else
        {
            // This exception makes the send methods rethrow the original communication failure
            // when no backup file is set.
            throw new InfraException(null, "ERROR file to read from was not specified");
        }
        return retVal;
    }
    
    /**
     * Sends the request via XML communication
     * @return    InputStream of data resulting from response  
     */
    public InputStream sendRequestToFocalGetStream() throws PssInternalException
    {
        // There is no backup fallback and no local execution on this path; communication errors
        // reach the caller as they are.
        ClientData data = new ClientData(this.toDocument());
        ClientRequestor requestor = new ClientRequestor("in-registry");
        
        data = requestor.sendAndReceive(data);
        return  data.getReturnedInputStream();
    }
    
}
