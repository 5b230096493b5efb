package com.sydalia.pulse.pulsefocal.action.mom;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.wrapper.LogServices;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;

import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.AlertInsert;
import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.AlertInsertError;
import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.ConnectorServiceV2;
import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.ConnectorServiceV2Locator;
import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.ConnectorServiceV2Soap;
import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.ConnectorServiceV2SoapStub;
import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.ForwardeeInfo;
import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.InsertAlertsResults;

/**
 * Wraps the SOAP calls to the MOM connector service; every operation returns an int status code
 * instead of throwing.
 */
public class MomConnector {

	public static final String MOM_2005_URL = "/connectorserviceV2.asmx";

	//A log file
	private static LogServices rLogger = FocalController.rLogger;
	//forwardee guid
	private String guid = null;
	//connector service soap
	private ConnectorServiceV2Soap soap = null;	
	// Rule GUID
	private String ruleGuid;
	private long registrationTimeout;
	private long insertionTimeout;
	
	
	//---------------------------------- constructors ----------------------------------
	public MomConnector(MomConfig config) {
		// Only the rule GUID and timeouts are copied; server and credentials are read again from
		// the config on each call.
		setParameters(config);
	}
	//constructor

	//---------------------------------- setters & getteres ----------------------------------	
	
	public void setParameters(MomConfig config) {
		// Copy values
		ruleGuid=config.getRuleGuid();
		registrationTimeout=config.getRegistrationTimeout();
		insertionTimeout=config.getInsertionTimeout();
	}


	public String getGuid() {
		if (guid==null) 
			return "";
		else
			return guid;
	}
	
	//---------------------------------- operations ----------------------------------	
	
	/**
	 * Unregisters from the MOM server using the current forwardee GUID.
	 * <status>Valid status return values are: <br>
	 *           1  : Operation OK <br>
	 *           0  : Nothing done, GUID is empty <br>
	 *           102 : Remote exception <br>
	 *           399 : Connection could not be initialized <br>
	 *           other values as returned by _analyzeAxisFault() <br>
	 *           </status>
	 *
	 * @param config MOM server configuration
	 * @return Unregister status (int)
	 */
	int unregister(MomConfig config) {
		
		// == compares references. It holds here because getGuid returns the literal "" when guid
		// is null, but an empty guid coming from the server would not match and would go on to the
		// remote call.
		if (getGuid()=="") {
			if (rLogger.finerActive())
				rLogger.finer("3590006: Inform Alerts can't unregister because GUID is empty.");
			return 0;
		}
		//else there's a GUID
		if (rLogger.finerActive()) {
			rLogger.finer("3590045: Inform Alerts is trying to " +
							  "unregister from:\n "+config);
		}
		boolean initSuccess = _initConnection(config);			
		if (initSuccess==false) {
			rLogger.severe("3590000");
			return 399;
		}
		try {
			// Set the timeout
			ConnectorServiceV2SoapStub portStub = 
					(ConnectorServiceV2SoapStub)soap;
			// Timeouts are kept in seconds while the stub expects milliseconds: 30 becomes 30000.
			// The int cast overflows for values above about 2.1 million seconds.
			portStub.setTimeout((int)(registrationTimeout*1000));
			// Do it
			soap.uninitialize(guid,new String[] {"NewAlerts"});
			// Uninitialize runs before cleanup; if it throws, cleanup is skipped and both the
			// config GUID and this.guid remain set.
			soap.cleanup(guid);		
			// Clean guid
			config.setGuid("");
		} catch (AxisFault af) {
			rLogger.config("3590004","",new Object[] {af.getMessage()},af);
			int afStatus = _analyzeAxisFault(af);
			return afStatus;
		} catch (RemoteException re) {
			rLogger.warning("3590004","",new Object[] {re.getMessage()},re);
				return 102;
		}

		if (rLogger.finerActive())
			rLogger.finer("3590006: Inform Alerts has unregistered succesfully.");
		return 1;
	} //unregister(...)
	

	//---------------------------------- operations ----------------------------------

	/**
	 * Registers to the MOM server as indicated. Updates guid<p>
	 * 
	 * <status>Valid status return values are: <br>
	 *           1  : Operation OK <br>
	 *           102 : Remote exception <br>
	 *           399 : Connection could not be initialized <br>
	 *           other values as returned by _analyzeAxisFault() <br>
	 *           </status>
	 *
	 * @param config MOM server configuration, its guid is updated
	 */
	int register(MomConfig config) {

		if (rLogger.finerActive())
			rLogger.finer("3590010: Inform Alerts is trying to " +
			  "register to MOM Server:\n "+config);

		boolean initSuccess = _initConnection(config);			
		if (initSuccess==false) {
			rLogger.warning("3590000");
			return 399;
		}
		try {
			// Set the timeout
			ConnectorServiceV2SoapStub portStub = 
					(ConnectorServiceV2SoapStub)soap;
			portStub.setTimeout((int)(registrationTimeout*1000));

			ForwardeeInfo forwardeeInfo = new ForwardeeInfo();
			forwardeeInfo.setForwardeeName(config.getForwardeeName());		
			// Clean guid
			config.setGuid("");
			// The config GUID is cleared before setup, so a failure here leaves it empty while
			// this.guid may still hold the previous value.
			guid = soap.setup(forwardeeInfo);
			// If initialize fails, this.guid already holds the new GUID but the config keeps "".
			soap.initialize(guid, new String[]{"NewAlerts","UpdatedAlerts"});
			// Copy guid
			config.setGuid(guid);
		} catch (AxisFault af) {
			rLogger.config("3590009","",new Object[] {af.getMessage()},af);
			int afStatus = _analyzeAxisFault(af);
			return afStatus;
		} catch (RemoteException re) {
			rLogger.warning("3590009","",new Object[] {re.getMessage()},re);
			return 102;			
		}

		if (rLogger.finerActive()) 
			rLogger.finer("3590011: Inform Alerts has registered succesfully.");
		return 1;
	} //register(...)
	
	
	//---------------------------------- operations ----------------------------------
	/**
	 * Insert an alert to MOM server.<p>
	 * 
	 * Note: Before used, must connect (guid filled properly) and set
	 * rule guid.
	 * 
	 * @param config MOM server configuration
	 * @param alertInsert Alert
	 */
	int insertAlert(MomConfig config, AlertInsert alertInsert) {

		if (rLogger.finerActive())
			rLogger.finer("3590015: Inform Alerts is trying to " +
			  "insert MOM alert to:\n "+config);

		// A new stub is built for every call, so credentials and the URL follow the config passed
		// in, not the one given to the constructor.
		boolean initSuccess = _initConnection(config);			
		if (initSuccess==false) {
			rLogger.log(2,"3590000");
			return 399;
		}

		// Set the timeout
		ConnectorServiceV2SoapStub portStub = 
				(ConnectorServiceV2SoapStub)soap;
		portStub.setTimeout((int)(insertionTimeout*1000));
		// Result
		InsertAlertsResults res = null;

		// Send an alert. Must have guid...
		alertInsert.setRuleId(ruleGuid);

		try {
			// The config's GUID is used, not this.guid; insertion requires a prior successful
			// register on that config.
			res = soap.insertAlerts(config.getGuid(), new AlertInsert[]{alertInsert});
		} catch (AxisFault af) {
			int afStatus = _analyzeAxisFault(af);
			return afStatus;
		} catch (RemoteException remEx) {
			rLogger.log(4,"3590014","",new Object[] {remEx.getMessage()},remEx);
			return 102;
		}
		
		// Throws if the result or its failed-alert array is null; only the first failure's error
		// is inspected.
		int failedInserts = res.getFailedAlerts().length;
		
		if (failedInserts>0)  {
			AlertInsertError err = res.getFailedAlerts()[0].getError();
			if (err.equals(AlertInsertError.InvalidComponent)) {
				rLogger.log(4,"3590042");
			}
			if (err.equals(AlertInsertError.InvalidRuleId)) {
				rLogger.log(4,"3590043");
			}
			if (err.equals(AlertInsertError.InvalidServerRole)) {
				rLogger.log(4,"3590044");
			}
			rLogger.config("3590017");
			// Any rejected alert is reported as 399, the same code used for a connection failure.
			return 399;
		} 
		if (rLogger.finerActive())
			rLogger.finer("3590016: Inform Alerts has inserted MOM alert succesfully.");
		return 1;
	} //insertAlert(..)

	//---------------------------------- private functions ----------------------------------
	/**
	 * Connects to a MOM server & fills the &quot;soap&quot; object
	 * 
	 * @param configuration MOM server configuration
	 * @return true if the connection object was created
	 */
	private boolean _initConnection(MomConfig configuration) {
		// Plain HTTP with host and port taken directly from the config; an empty server name still
		// forms a URL that parses.
		String webServiceAddress = "http://" +
		  configuration.getServerName() + ":" + 
		  configuration.getServerPort() + MOM_2005_URL;

        URL endpoint = null;
        try {
        	// Get MOM-type WebService URL
            endpoint = new URL(webServiceAddress);
        }
        catch (MalformedURLException ex) {
            rLogger.log(4,"3590001",ex);
            return false;
        } 

    	try { 
    		 ConnectorServiceV2 service = 
                 new ConnectorServiceV2Locator(webServiceAddress);
             soap = service.getConnectorServiceV2Soap(endpoint);
    	} catch (ServiceException serEx) {
            rLogger.log(4,"3590002",serEx);
            return false;
        }
      
    	ConnectorServiceV2SoapStub portStub = 
    		(ConnectorServiceV2SoapStub)soap;

        portStub.setUsername(configuration.getServerDomain()+"\\"+
        					 configuration.getUserName());
        // Decrypt password
		String clearText = new String("");
		try {
		    I3Encrypt enc = new I3Encrypt();
		    clearText = enc.decrypt(configuration.getUserPassword());
		} catch (PssInternalException ee) {
			// Password could not be decrypted, an empty one is used
		    rLogger.log(2,"3590031",ee);	
		}
	    // If decryption fails, an empty password is sent, which surfaces later as a 401 (status
	    // 203).
	    portStub.setPassword(clearText);
	    //everything ok...	    
	    return true;
	}

	
	//---------------------------------- private functions ----------------------------------
	/**
	 * Get AxisFault and report it:
	 *  
	 * <status>Status return values are: <br>
     *           101 : Socket timeout <br>
     *           102 : Other remote fault <br>
     *           201 : Duplicate forwardee name <br>
     *           202 : Not initialised <br>
     *           203 : Authentication exception (401 Unauthorized) <br>
     *           301 : XML parsing error (root element is missing) <br>
     *           302 : Invalid forwardee id <br>
	 * </status>
	 * 
	 * @param af Caught AxisFault
	 */
	private int _analyzeAxisFault(AxisFault af) {
		// Get exception message
		String reason = af.getFaultReason();

		// Get 401 Unauthorized
		if (reason.equals("(401)Unauthorized")) {
	      // This requires an exact match on the reason text; a null reason throws here.
	      rLogger.log(4,"3590019",af);
	      return 203;
		}
		// Get socket timeout
		Pattern p = Pattern.compile(".*SocketTimeoutException.*");   
		Matcher m = p.matcher(reason);
		if (m.matches()) {	     
			rLogger.log(4,"3590023",af);
	      return 101;
		}
		
		// Get server reject: invalid forwardee id
		p = Pattern.compile(".*InvalidOperation_InvalidForwardeeId.*");   
		m = p.matcher(reason);
		if (m.matches()) {
			rLogger.log(4,"3590024",af);
	      return 302;
		}
		// Get server reject: forwardee with this name already exists
		p = Pattern.compile(".*InvalidOperation_DuplicateForwardeeName.*");   
		m = p.matcher(reason);
		if (m.matches()) {
			rLogger.log(4,"3590020",af);
	      return 201;
		}
		// Get server reject: Not initialised
		p = Pattern.compile(".*InvalidOperation_NotInitialized.*");   
		m = p.matcher(reason);
		if (m.matches()) {
			rLogger.log(4,"3590021",af);
	      return 202;
		}
		// Get XML parsing error: The root element is missing. 
		p = Pattern.compile(".*The root element is missing.*");
		m = p.matcher(reason);
		if (m.matches()) {
			rLogger.log(4,"3590022",af);
	      return 301;
		}
		
		// Unexpected error, log anyway
		rLogger.log(4,"3590018",af);
	    // Any fault that matches none of the known patterns is reported as a generic remote fault.
	    return 102; // Remote fault exception
	}


	
} //End of MomConnector
