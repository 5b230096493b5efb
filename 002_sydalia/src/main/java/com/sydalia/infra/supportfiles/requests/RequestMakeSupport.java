/*
 * Builds a support file for the servers listed in the request and stores its name in the session,
 * where RequestGetFile can stream it. performRequest reads the mode parameter and the support-type
 * child and resolves the server ids. It passes them, with this progress request, to
 * SupportManager, whose doWork returns the file name. That name goes into the response as
 * file-name.
 */
package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.supportfiles.core.SupportManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**********************************************************************/

public class RequestMakeSupport
extends GuiApiProgress
{

  /************************************************************/
  /*		performRequest                                  */
  /************************************************************/
  public void performRequest(Element requestElement, Element response)
  throws PssInternalException
  {
    String		strMode = getRequestParameterValue("mode");
    String		strType = getRequest().getChildText("support-type");
	DbServers dbServers = getServers(requestElement);
    SupportManager	sm = new SupportManager(this, strMode, strType, dbServers, null);
    String strFileName = sm.doWork();
    Element	e = new Element("file-name").setText(strFileName);
    response.addContent(e);
    // This runs only after doWork returns a name. RequestGetFile and RequestRemoveSupportFile both
    // read this key.
    setSessionObject(RequestGetFile.SESSION_NAME, strFileName);
	return;
  } // end of performRequest
  
  private DbServers getServers(Element inputElement) throws PssInternalException
  {
  	// All servers are loaded once, and each id is looked up in that set inside the loop.
  	DbServers dbServersAll = DbServers.loadAll(true, false);
   	DbServers dbServers = new DbServers();
  	
  	// Collect servers
    Element serversElement = getRequestParameter("servers");
	for (Element e : XmlUtility.getChildren(serversElement, "id"))
	{
		// Id text that is not a number makes parseInt throw NumberFormatException, which ends the
		// request.
		int nId = Integer.parseInt(e.getText());
		DbServer dbServer = dbServersAll.getById(nId, true);
		// Each id is passed through addIfNotExists, so repeated ids such as 3, 3, 5 are not meant
		// to add server 3 twice.
		dbServers.addIfNotExists(dbServer);
	}

  	return dbServers;
  }
  


} // end of RequestMakeSupport

/**********************************************************************/
