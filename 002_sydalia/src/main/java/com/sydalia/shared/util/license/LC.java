package com.sydalia.shared.util.license;

import com.sydalia.infra.license.core.LicenseLimits;
import com.sydalia.infra.license.core.StringTokenizerExtension;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.Date;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * One license: product, installation and feature codes, a server, and two encrypted license
 * scripts checked against them.
 */
public class LC
{	
	//
	// license.xml file sub elements
	//
	
	private static final String ELEMENT_LICENSE             = "license";
	private static final String ELEMENT_PRODUCT          = "product";
	private static final String ELEMENT_FEATURE         = "feature";
	private static final String ELEMENT_INSTALLATION   = "installation";
	private static final String ELEMENT_EXPIRES               = "expires";
	private static final String ELEMENT_SERVER_LIC     = "server-license";
	private static final String ELEMENT_FEATURE_LIC  = "feature-license";					

	//
	// constants
	//		
	
	private static final String ALL_DATA_VALID = "*";
	
	/**
	 * Separator between fields in a decrypted license script.
	 */
	private static final String DATA_DELIMITER = ";";
		
	//
	// data
	//
			
	private String m_productCode, m_installationCode, m_featureCode;
	private LCServerData m_server;
	private Date m_expires = null;
	private String m_serverLicense = null;
	private String m_featureLicense = null;
	/**
	 * Set only by validate or setValid; it starts false.
	 */
	private boolean valid = false;
	
	//
	// constructors
	//
			
	public LC (String product, String installation, String feature, String serverName) throws PssInternalException
	{
		m_productCode = product;
		m_installationCode = installation;
		m_featureCode = feature;
		
		// Only this constructor rejects a null or empty server name.
		if ((null == serverName) || (serverName.length() == 0))
		{
			throw new InfraException(null, "server name must be a valid string");
		}
				
		m_server = new LCServerData (serverName);					
	}	
 
	//
	// constructor with a given server
	//
		
	public LC (String product, String installation, String feature, LCServerData theServer) throws PssInternalException
	{
		m_productCode = product;
		m_installationCode = installation;
		m_featureCode = feature;
		m_server = theServer;					
	}	
	
	//
	// constructors called from client with a default server (from local host)
	//
			
	public LC (String product, String installation, String feature) throws PssInternalException
	{
		m_productCode = product;
		m_installationCode = installation;
		m_featureCode = feature;
		m_server = new LCServerData (new SiteConfigParms().getLocalName());					
	}	
	
	//
	// constructor called from file
	//
			
	public LC (Document doc) throws PssInternalException
	{
		//
		// license file
		//
				
		Element main = doc.getRootElement();
		
		//
		// product info
		//
				
		m_productCode = LCUtils.getSubElementText (main, ELEMENT_PRODUCT);
		
		m_installationCode = LCUtils.getSubElementText (main, ELEMENT_INSTALLATION);
			
		m_featureCode = LCUtils.getSubElementText (main, ELEMENT_FEATURE);
		
		Element server = main.getChild ("server-data");
		
		m_server = new LCServerData (server);
		
		//
		// expire time (optional)
		//
				
		Element expiresE = main.getChild (ELEMENT_EXPIRES);
		
		if (expiresE != null)
			{
			// expires depends on local time		
			
			long constTime = new Long (expiresE.getText());		
			m_expires = new Date (constTime);				
			}
		
		//
		// licenses
		//
		
		Element serverLicE = main.getChild (ELEMENT_SERVER_LIC);
					
		// license for server
					
		if (serverLicE != null)
			{
			m_serverLicense = serverLicE.getText();		
			}
		
		//
		// feature license
		//
					
		Element featureLicE = main.getChild (ELEMENT_FEATURE_LIC);
					
		if (featureLicE != null)
			{
			m_featureLicense = featureLicE.getText();		
			}
	}
	
	//
	// write a license element to an XML file
	//
	
	public Document toDocument () throws PssInternalException
	{
		return toDocument (false);			
	}
	
	//
	// write a license element to an XML file
	//
	
	public Document toDocument (boolean avoidEmpty) throws PssInternalException
	{
		Element main = new Element (ELEMENT_LICENSE);

		main.addContent (new Element (ELEMENT_PRODUCT).setText (m_productCode));
		main.addContent (new Element (ELEMENT_INSTALLATION).setText (m_installationCode));
		main.addContent (new Element (ELEMENT_FEATURE).setText (m_featureCode));
		
		if (m_server != null)
			{
			main.addContent (m_server.toElement (avoidEmpty));
			}
		
		// max. expiration					
		
		if (m_expires != null)
			{
			String dateString = String.valueOf (m_expires.getTime());
			main.addContent (new Element (ELEMENT_EXPIRES).setText (dateString));
			}		
				
		// license for server
		
		if (m_serverLicense != null)
			{
			main.addContent (new Element (ELEMENT_SERVER_LIC).setText (m_serverLicense));
			}		
		
		// feature license												
		
		if (m_featureLicense != null)
			{
			main.addContent (new Element (ELEMENT_FEATURE_LIC).setText (m_featureLicense));
			}		
				
		return new Document (main);			
	}	
	
	//
	// get unique key for the license
	//
	
	public String getKey()
	{
		// Used as the cache file name, so every part has to be valid in a file name; m_server must
		// not be null.
		return 	  m_productCode + "_" + m_installationCode + "_" + m_featureCode + "_" + m_server.toString();
	}
	
	//
	// is license (as a whole) is valid
	//
	
	public boolean isValid()
	{
		return valid;
	}

	//
	// set the validity flag to TRUE.
	// used by the cache mechanism when a valid cached copy of the license is found
	//
	
	public void setValid()
	{
		valid = true;
	}
	
	//
	// use S-Data to get the license data
	//
	
	public void getFromDB() throws PssInternalException
	{				
		// update server details
		
		if ( ! m_server.updateDB())
			{
			// keep running but report
			
			String licenseDetails = new XmlPrinter (toDocument()).toString();
					
			// A failed server update is only logged as a warning, and the license lookup
			// continues.
			LCLogger.logWarning ("1002401", "update server details failed", new Object [] {licenseDetails});
			}
			
		// check if number of licensed servers was exceeded - then does not try to retrieve
		// any licenses
			
		if (new LicenseLimits().isExceeded())
			{
			// When the licensed-server limit is exceeded, no license is loaded, so valid stays
			// false.
			return;			
			}
				
		// read from the DB
		
		getLicenseDataFromDB();				
	}	

	//
	// use S-Data to get the server license
	//
	
	private void getLicenseDataFromDB() throws PssInternalException
	{
		QuickBind sql = new QuickBind();
		
		// Bind order follows the query's parameters: two current times, then product,
		// installation, server and feature.
		sql.addTimeCurrent();		
		sql.addTimeCurrent();		
		sql.add (m_productCode);								
		sql.add (m_installationCode);								
		sql.add (m_server.toString());								
		sql.add (m_featureCode);    								
						
		Element result = I3DbQuery.runAndCheck ("GetFeatureLicense", "in_license.xml", sql.getVariables());	
		
		analyzeResult (result);
	}
	
	//
	// analyze and process the DB result
	//
		
	private void analyzeResult (Element result) throws PssInternalException
	{
		int	rows = LCUtils.affectedRows (result);			
		
		// With no rows the members keep their earlier values.
		if (rows == 0)
			{
			// no license found
		
			LCLogger.logFine ("no license found in INFRA DB");
			
			return;	
			}
	
		Element rowset;		
		
		rowset = result.getChild ("rowset");
							
		LCUtils.checkNull (rowset, "rowset element not found");
										
		Iterator <?> rowI = rowset.getChildren ("row").iterator();
					 
		while (rowI.hasNext())
			{
			// Stops at the first row that validates; each failed row still overwrites the license
			// members, so they end up holding the last row checked.
			if (analyzeResultRow ((Element) rowI.next()))
				{
				// found and validated license - no need to continue
				
				return;				
				}
			}
	
		LCLogger.logFine ("no valid license found in INFRA DB");
	}
	
	//
	// read the license data of a single result row and validate it
	//
		
	private boolean analyzeResultRow (Element row) throws PssInternalException
	{		
		LCUtils.checkNull (row, "row element not found");											
													
		Element serverLicE = row.getChild ("SERVER_LICENSE");
		
		LCUtils.checkNull (serverLicE, "element server license not found");								
	
		m_serverLicense = serverLicE.getText();
		
		Element featureLicE = row.getChild ("FEATURE_LICENSE");
		
		LCUtils.checkNull (featureLicE, "element feature license not found");								
	
		m_featureLicense = featureLicE.getText();

		Element expiresE = row.getChild ("EXPIRE_DATE");
		
		LCUtils.checkNull (expiresE, "element expire date not found");
		
		m_expires = LCUtils.stringToDate (expiresE.getText()); 												

		// validate current row
		
		if (checkCurrentRow())
			{
			return true;			
			}
		
		return false;								
	}
	
	//
	// validate the current line. data passed by members
	//
	private boolean checkCurrentRow() throws PssInternalException
	{
		// Reading from the database checks against local time only (remote time 0).
		String licId = checkServerLicense (m_serverLicense, m_productCode, m_installationCode, m_server);

		if (null == licId)
		{
			return false;
		}


		if ( ! checkFeatureLicense (m_featureLicense, m_featureCode, licId, 0)) 
		{
			return false;
		}
	
		return true;
	}
			
	//
	// next token of the license script, empty if none left
	//

	private static String getNextLicenseToken (StringTokenizerExtension ste)
	{
		// Running out of tokens gives "", which checkValidity always rejects.
		String next;
		
		if (ste.hasMoreTokens())
			{
			next = ste.nextToken();		
			}
	
		else
			{
			// incompatible product license - mark as invalid
					
			next = "";			
			}
		
		return next;
	}
	
	//
	// compare a license value to the required one ("*" matches anything)
	//
		
	private static boolean checkValidity (String src, String tgt)
	{
		// "*" matches any value; an empty license value never matches.
		if (src.equals (ALL_DATA_VALID))
			{
			return true;
			}
			
		if (src.equals (""))
		{
			return false; // invalid license
		}				

		return  src.equals (tgt);
	}
	
	//
	// parse a long, 0 if not a number
	//
		
	private static long getLongFromString (String LString)
	{
		long retVal;
				
		try
			{			
			retVal = Long.parseLong (LString);			
			}
		
		catch (Exception e)
			{
			// A date that isn't a number becomes 0 (the epoch), so it fails as an upper limit and
			// passes as a lower limit.
			retVal = 0; // consider invalid 			
			}
	
		return retVal;
	}
	
	//
	// check that the date is within the license interval ("*" means no limit)
	//
				
	private static boolean checkValidityDate (String from, String to, Date dte)
	{
		// Both limits are inclusive, in epoch milliseconds; with from="*" and to="1000", times up
		// to 1000 pass.
		if (from.equals (ALL_DATA_VALID))
			{								
			// check date << to >>

			return getLongFromString (to) >= dte.getTime();
			}
		
		else if (to.equals (ALL_DATA_VALID))
			{								
			// check date << from >>
			
			return getLongFromString (from) <= dte.getTime();				
			}
		else // both are limits
			{
			// check date << to >>

			if (dte.getTime() >  getLongFromString (to))
			{
			return false;	// out of high edge			
			}
			
			// check date<< from >>

			if (dte.getTime() < getLongFromString (from))
			{
			return false;	// out of low edge			
			}
		
		return true;	// inside valid interval
			}		
	}
	
	//
	// validate the license & set the "valid" flag of the object
	//
		
	boolean validate() throws PssInternalException
	{					
		valid =  checkValid (m_serverLicense, m_featureLicense, m_productCode, m_installationCode, m_featureCode, m_server, 0);
		
		return valid;
	}
	
	//
	// validate the license & set the "valid" flag of the object
	//
		
	boolean validate (long remoteTime) throws PssInternalException
	{					
		// NOTE: THERE IS NO "REMOTE TIME" CHECK for the SERVER
		//
		valid =  checkValid (m_serverLicense, m_featureLicense, m_productCode, m_installationCode, m_featureCode, m_server, remoteTime);
		
		return valid;
	}	
	
	//
	// validate only the server (dates within the script are checked according to the server time) 
	// 
	private static String checkServerLicense (String serverLicense, String productCode, 
									String installationCode, LCServerData server) throws PssInternalException
	{		

		// The server script's token order is: license id, product, installation, then four server
		// fields.
		if (null == serverLicense)
		{
			// missing data - assume invalid
		
			LCLogger.logFine ("INVALID: server license is null");
					
			return null;	
		}
		
		// get decrypted license script
		
		String DEcriptedData = new I3Encrypt().decrypt (serverLicense);
	
		// parse script
	
		StringTokenizerExtension ste = new StringTokenizerExtension (DEcriptedData, DATA_DELIMITER);	
	
		/////////////////
		// License ID  //
		/////////////////
	
		String LicId = getNextLicenseToken (ste);	
									
		/////////////////
		// check  product code
		/////////////////
			
		String licProductCode = getNextLicenseToken (ste);		
	
		if ( !  checkValidity (licProductCode, productCode))
			{
			// product codes different - assume invalid
			LCLogger.logFine ("INVALID: product Code. need(" + productCode + ") got(" + licProductCode + ")");
			
			return null;				
			}											
		
		/////////////////
		// check installation code
		/////////////////
			
		String licInstallationCode = getNextLicenseToken (ste);		
	
		if ( !  checkValidity (licInstallationCode, installationCode))
			{
			// installation codes different - assume invalid					
			LCLogger.logFine ("INVALID: installation Code. need (" + installationCode + ") got(" + licInstallationCode + ")");
			return null;				
			}

		
		{
			// The four server tokens are read in argument order, which Java evaluates left to
			// right.
			if ( !  server.isServerValid (getNextLicenseToken(ste),  getNextLicenseToken(ste),  getNextLicenseToken(ste), getNextLicenseToken(ste) ))
				{
				// server invalid - assume invalid									
				LCLogger.logFine ("INVALID: Server data");
				return null;				
				}						
		}			
				
		// everything (except expire date) passed		
		
		return LicId;		
	}		
		
	//
	// validate only the feature (dates - feature license dates are checked according to passed "remote time" 
	// 
	public static boolean checkFeatureLicense (String featureLicense, String featureCode, 
									String LicId, long remoteTime) throws PssInternalException
	{						
		// The feature script's token order is: feature id, feature code, from date, to date.
		if (null == featureLicense)
		{
			// missing data - assume invalid
		
			LCLogger.logFine ("INVALID: feature license is null");
			
			return false;	
		}
		
		// get decrypted license script
		
		String DEcriptedData = new I3Encrypt().decrypt (featureLicense);

		// parse script
	
		StringTokenizerExtension ste = new StringTokenizerExtension (DEcriptedData, DATA_DELIMITER);
		
		// check  feature id		
		
		String licFeatureId = getNextLicenseToken (ste);		
		
		// A "*" license id accepts any feature id.
		if (!LicId.equals ("*") && ! licFeatureId.equals (LicId))
			{
			// feature Ids different - no support						
			LCLogger.logFine ("INVALID: Feature id is not correct. need(" + LicId + ") got(" + licFeatureId + ")");
			
			return false;				
			}				
						
		// check  feature code
			
		String licFeatureCode = getNextLicenseToken (ste);		
	
		if ( ! checkValidity (licFeatureCode, featureCode))
			{
			// feature codes different - assume invalid				
			LCLogger.logFine ("INVALID: feature Code. need(" + featureCode + ") got(" + licFeatureCode + ")");	
			
			return false;				
			}					
	
		// check  expire dates
			
		String licFromDate = getNextLicenseToken (ste);		
		String licToDate = getNextLicenseToken (ste);		
	
		Date currentDate;
		// 0 means use local time; any other value is taken as epoch milliseconds.
		if (remoteTime == 0)
		{
		currentDate = new Date (); // use the local time
		}
		else
		{
		currentDate = new Date (remoteTime); // use the remote time passed
		}
		
		
		if ( ! checkValidityDate (licFromDate, licToDate, currentDate))
			{
			// dates do not fit - assume invalid										
			LCLogger.logFine ("INVALID: license expires. from(" + licFromDate + ") to(" + licToDate + ")" );	
			
			return false;				
			}					

		return true;		
	}		
	
	//
	// validate the license (static - dates within the script are checked according to the server time) 
	// 
	
	public static boolean checkValid (String serverLicense, String featureLicense, String productCode, 
									String installationCode, String featureCode, LCServerData server) throws PssInternalException
	{
		return checkValid (serverLicense, featureLicense, productCode, 
				installationCode, featureCode, server, 0);    // (0 means current time)
	}
	
	//
	// validate the license (static) 
	// a "remote time" is passed. assume it had been verified. comparisons are done agains it
	// 
	
	public static boolean checkValid (String serverLicense, String featureLicense, String productCode, 
									String installationCode, String featureCode, LCServerData server, long remoteTime) throws PssInternalException
	{
		LCLogger.logFine ("validating license");
		
		// The server check has to pass first, because its license id is what the feature script
		// must match.
		String LicId = checkServerLicense (serverLicense, productCode, installationCode, server);
		
		if (null == LicId)
		{
			return false;
		}
		
		if ( ! checkFeatureLicense (featureLicense, featureCode, LicId, remoteTime))								
		{
			return false;
		}

		LCLogger.logFine ("license VALID!");				
		return true;		
	}	
}
