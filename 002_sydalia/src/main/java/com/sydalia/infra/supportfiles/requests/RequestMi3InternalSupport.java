/*
 * Extends the i3fp support collector for the main server. It keeps the inherited request handling,
 * output folder and error handling, but replaces doWork without calling the base version. As a
 * result, the thread report, OS figures and database dumps do not run here. The new sequence
 * writes action items, query results for servers, instances and installations, known updates,
 * server versions, an inventory report and one extricate-all file per proxy. Most steps route
 * failures to handleError, so the failing step's file holds its stack trace.
 */
package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.drivers.install.DriverExtricateAll;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.inventory.core.Inventory;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class RequestMi3InternalSupport
extends RequestI3fpInternalSupport
{
  /**
   * Service id for this main-server collector. The inherited SERVICE_ID still names the base
   * collector.
   */
  public static final String SERVICE_ID_MAIN = "in-mi3-support-data";
  
  protected void doWork(boolean bModeFull) throws PssInternalException
  {
	// Passes true, where the base collector passes false, before any step runs.
	MainThread.setMainThread(true);
	getActionItem();
	getServers();
	getInstances();
	getInstallations();
	getUpdates();
	getVersions();
	getInventory();
	extricateAll();
  }
  

	/**
	 * Generate extricate all output for every proxy
	 * 
	 * @throws PssInternalException
	 */
   private void extricateAll() throws PssInternalException
   {
   	// A failure while loading proxies is not caught, so no extricate file is written at all.
   	DbProxies dbProxies = DbProxies.loadAll(true);
  	String strOutput = null;

  	for (DbProxy dbProxy : dbProxies)
  	{
  		// Each proxy gets its own file, named by its alias. A failure for one proxy is recorded in
  		// its file, and the loop moves on to the next proxy.
  		strOutput= OUTPUT_FOLDER + "/extricate_all_" + dbProxy.getAlias() + ".xml";
  		try {
  			DriverExtricateAll driver = new DriverExtricateAll();
  			driver.extricateAll(strOutput, dbProxy);
  		}
  		catch(Exception e)
  		{
  			handleError(e, strOutput);
  	 	}
  	}
   }
  
  	private void getInventory() throws PssInternalException
  	{
  		String strOutput = OUTPUT_FOLDER + "/inventory.xls";
  		try {
  			Inventory inventory = new Inventory(null);
  			inventory.createReport(strOutput);;
  		}
  		catch(Exception e)
  		{
  			handleError(e, strOutput);
  	  	}
  	}
  	
    private void getActionItem() throws PssInternalException
    {
    	String strOutput = OUTPUT_FOLDER +"/psin_action_item.xml";
    	try {
			ActionItems ai = ActionItems.getAllItems();
			// Items are listed with the permissions of the user named admin. If that user cannot
			// be loaded, the error is written into the action item file.
			int nUserId = Users.loadUserByName("admin", true).getKey();
			UserPermissionsManager up = new UserPermissionsManager(nUserId);
			ai.list(strOutput, up);
    	}
    	catch(Exception e)
    	{
    		handleError(e, strOutput);
    	}
    }
    
    private void getServers() throws PssInternalException
    {
    	// The three query steps differ only in query name, definition file and output name, and
    	// pass null parameters.
    	queryToFile("getServersForInstallerWithOther", "in_in_predefined_queries.xml", null, "psin_servers_list.xml");
    }
    
    private void getInstances() throws PssInternalException
    {
    	queryToFile("GetInstances", "in_support_files.xml", null, "psin_instances_list.xml");
    }

    private void getInstallations() throws PssInternalException
    {
    	queryToFile("GetInstallations", "in_support_files.xml", null, "psin_installations_list.xml");
    }
    
    private void getUpdates() throws PssInternalException
    {
    	String strOutput = OUTPUT_FOLDER +"/updates.out";
     	KnownUpdates ku = KnownUpdates.getInstance();
    	// This step has no try block, so a failure here skips the versions, inventory and
    	// extricate steps.
    	ku.printUpdates(com.sydalia.shared.util.ui.UiLanguage.DEFAULT, strOutput);
    }
    
    private void getVersions() throws PssInternalException
    {
    	String strOutput = OUTPUT_FOLDER+"/psin_server_versions.xml";
    	try {
			// Same servers-versions source as the GUI requests, printed in the default language
			// with no input element.
			ServersVersions sv = UpdatesCache.getServersVersions(false);
			sv.print(com.sydalia.shared.util.ui.UiLanguage.DEFAULT, null, 
					new EnhancedFile(strOutput).getUtf8PrintStream(false));
    	}
		catch(Exception e)
		{
			handleError(e, strOutput);
		}
    }
    
    
  	private void queryToFile(String queryName, String fileName, Parameters parameters, String strOutputFileName)
  		throws PssInternalException
  	{
  		String strOutput = OUTPUT_FOLDER +"/" +strOutputFileName;
  		try
  		{
	  		Element root = I3DbQuery.runAndCheck(queryName, fileName, parameters);
	  		// printXml and the following printer both write root to the same path, so the later
	  		// write decides the final content. Only PssInternalException is caught here.
	  		printXml(root, strOutput);
			XmlPrinter printer = new XmlPrinter(root);
	  		printer.print(strOutput);
  		}
  		catch(PssInternalException e)
  		{
  			handleError(e, strOutput);
  		}
  	}
  	
	/**
	 * Writes the XML to the given path. A PssInternalException is recorded into that same file
	 * through handleError.
	 */
	private void printXml(Element xml, String strOutput) throws PssInternalException
	{
		try
		{
			XmlPrinter xPrinter = new XmlPrinter(xml);
			xPrinter.print(strOutput);
		}
		catch(PssInternalException e)
		{
			handleError(e, strOutput);
		}
	}
		
}
