package com.sydalia.javaperf.install.actionitems;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.CommandMemento;
import com.sydalia.javaperf.install.CompositeCommandMemento;
import com.sydalia.javaperf.install.ErrorEvent;
import com.sydalia.javaperf.install.I3InputParams;
import com.sydalia.javaperf.install.I3Script;
import com.sydalia.javaperf.install.I3ScriptMemento;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Builds the action-item report for one install phase, picking action_item elements from the
 * "action_items" section of the resource XML by the "resource" input and rendering each as an
 * event string.
 */
public class ActionItems extends I3Script{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Lazily caches the Class object in actionItemsClass so the trace logger is bound to this
	 * class; a missing class surfaces as NoClassDefFoundError.
	 */
	private static Trace trace = Trace.getInstance(ActionItems.actionItemsClass==null ? (ActionItems.actionItemsClass= ActionItems.classForName("com.sydalia.javaperf.install.actionitems.ActionItems")):ActionItems.actionItemsClass);
	
	private static String TRACE_XML = "ActionItems";
	
	private ActionItem[] items;
	/**
	 * Only IS_ACTION_UPGRADE == 1 sets this; a missing or unreadable parameter leaves it false.
	 */
	private boolean isUpgrade; //A variable to determine if the running script is "upgrade"
	private AuditBean auditor;
	
	private final String ERROR_DEFAULT_ACTIONITEM = "errorDefault";
	private final String DEFAULT_ACTIONITEM = "Default";
	
	private static final String WINDOWS_OS_FAMILY_NAME = "windows";
	private static final String UNIX_OS_FAMILY_NAME = "unix";
	
	private static final String OS_FAMILY_ATTRIBUTE = "os_family";
	private static final String STARTED_BY_NODE_ATTRIBUTE = "started_by_node";
	private static final String CLUSTERED_ATTRIBUTE = "Clustered";

	private static final String ACTION_ITEMS_FILE = "/install/logs/auto_action_items.log";

	
	public ActionItems(I3InputParams i3Params) throws Exception{
		super(i3Params);
		
		try{
			// Failure to set up the standalone configuration is logged and ignored so construction
			// still proceeds.
			ConfigManager.initializeStandAloneConfiguration(TRACE_XML);
		}catch( Throwable t ){
			trace.log(TraceLevel.VERBOSE, "throwable", t);
		}
		
		try {
			int upgrade  = i3Params.getInt("IS_ACTION_UPGRADE");
			isUpgrade = (upgrade == 1);
		} catch (Throwable t) {
			trace.log(TraceLevel.ERROR, "throwable", t);
		}
		
		trace.log(TraceLevel.INFO, "name_value", new Object[]{"isUpgrade", isUpgrade}) ;
	}
	
	public String run(){
		try {
			// The same "resource" value later picks the XML section, so it must not be null or
			// getActionItemList throws and the 4101 error event is returned.
			String resourceName = (String)input.get("resource");
			
	        trace.log(TraceLevel.DEBUG, "name_value", new Object[]{"resourceName", resourceName}) ;
	        
			List actionItemList = getActionItemList();
			
			// if null is return by one of the above methods, then error
			if( actionItemList == null ){
				
				ErrorEvent error = new ErrorEvent(input);
				
				// post_install
				if( "post_install".equalsIgnoreCase( resourceName ) ){
					error.setMessage(getErrorMessage(4102));
					error.setCode(4102);
				}
				// pre_uninstall
				else if( "pre_uninstall".equalsIgnoreCase( resourceName ) ){
					error.setMessage(getErrorMessage(4105));
					error.setCode(4105);
				}
				
				// For any resource other than post_install or pre_uninstall, the error event
				// carries no message or code.
				result = error.getEvent();
			}
			// otherwise, go ahead as normal
			else{
			
				int size = actionItemList.size();
				
				// 0 action items found for this server/version
				if (size == 0) {
					// Also reached when post_install runs on a non-first cluster instance or
					// uninstall runs with CLUSTER-AUTO-UNINSTALL not "false", since those paths
					// return an empty list.
					result = "No Action Items";
				}
				// display the action items
				else {
					items = new ActionItem[size];
					
					for (int i = 0; i < size; i++) {
						Element actionItemElement = (Element) actionItemList.get(i);
						CommandMemento cm = null;
						// auditor is only set by getUninstallActionItems, so a memento-backed item
						// is possible only on the uninstall path.
						if (auditor != null
								&& actionItemElement
										.getAttribute("command_name") != null) {
							cm = getMementoByName(actionItemElement
									.getAttribute("command_name")
									.getValue());
						}
						if (cm != null) {
							items[i] = new ActionItem(input, cm);
						}
						// Create normal action item
						else {
							
							// view enabled
							if (input.get("view") != null) {
								// Display numbers start at 1, so the third element is shown as
								// "3.".
								items[i] = new ViewableActionItem(input, i + 1); // one
																					// based
																					// index
								
							}
							// non ui
							else {
								items[i] = new ActionItem(input);
							}
						}
	
						// Every action_item must carry an integer resource_id; a missing or
						// non-numeric one throws and the whole run reports error 4101.
						items[i].setCode(actionItemElement.getAttribute(
								"resource_id").getIntValue());
						
						items[i].setMessage(actionItemElement);
						
						// result is appended to, so it relies on whatever value the superclass
						// left in it before run.
						result += items[i].getEvent();
					}
				}
			}
		} catch (Throwable t) {
			trace.log(TraceLevel.ERROR, "throwable", t);
			ErrorEvent error = new ErrorEvent(input, t);
			error.setMessage(getErrorMessage(4101));
			error.setCode(4101);
			result = error.getEvent();
		}
		
		return result;
	}
	/*
	 * 	IF resource_name = post_install
	 * 		IF IS_FIRST_CLUSTER_INSTANCE = true
	 * 			result = get_post_install_list
	 * 		
	 * 	IF resource_name = pre_uninstall
	 * 		result = get_pre_uninstall_list
	 * 		
	 * 	IF resource_name = fp_install
	 *		result = get_fp_install_list
	 * 		
	 * 	IF resource_name = uninstall
	 * 		IF CLUSTER-AUTO-UNINSTALL = false
	 * 			result = get_uninstall_list
	 */
	private List getActionItemList(){
		// An unmatched resource name, or a skipped condition, yields an empty list rather than
		// null.
		List actionItemList = new ArrayList();
		
		String resourceName = (String)input.get("resource");
	
		// for post_install
		if( resourceName.equals("post_install")){
			String FirstOnCluster = (String)input.get("IS_FIRST_CLUSTER_INSTANCE");
			// IS_FIRST_CLUSTER_INSTANCE is required for post_install; a null value throws here.
			if(FirstOnCluster.equalsIgnoreCase("true")){
				actionItemList = getPostInstallActionItems(resourceName);
			}
		}
		// for uninstall
		else if( resourceName.equals("uninstall")){
			String ClusterAutoUninst = (String)input.get("CLUSTER-AUTO-UNINSTALL");
			// Compared from the literal side, so a missing CLUSTER-AUTO-UNINSTALL simply skips the
			// uninstall items.
			if("false".equalsIgnoreCase(ClusterAutoUninst)){
				actionItemList = getUninstallActionItems(resourceName);
			}
		}
		// for pre_uninstall
		else if( resourceName.equals("pre_uninstall")){
			actionItemList = getPreUninstallActionItems(resourceName);
		}
		else if( resourceName.equals("fp_install")){
			actionItemList = getFPInstallActionItems(resourceName);
		}
		
		return actionItemList;
	}

	/*
	 * 	get pre_uninstall_list
	 * 		resource = resource_root.children('pre_uninstall')
	 * 		result = resource.children('action_items')
	 *		
	 * 		filter result by the current OS
	 *		
	 * 		return result
	 */
	private List getPreUninstallActionItems(String resourceName) {
		List actionItemList = new ArrayList();

		trace.log(TraceLevel.DEBUG, "method", new Object[]{"getPreUninstallActionItems", resourceName});
		
		// resource = resource_root.children('pre_uninstall')
		Element preUninstall = rootElement.getChild("action_items").getChild(resourceName);
		
		// result = resource.children('action_items')
		actionItemList = preUninstall.getChildren("action_item");
		//get the action items for the current OS.
		return getListForCurrentOS(actionItemList);
	}

	/*
	 * 	get fp_install_list
	 * 		resource = resource_root.children('fp_install')
	 * 		result = resource.children('action_items')
	 *		
	 * 		filter result by the current OS
	 *		
	 * 		return result
	 */

	private List getFPInstallActionItems(String resourceName) {
		List actionItemList = new ArrayList();

		trace.log(TraceLevel.DEBUG, "method", new Object[]{"getFPInstallActionItems", resourceName});
		
		// resource = resource_root.children('fp_install')
		Element fpInstall = rootElement.getChild("action_items").getChild(resourceName);
		
		// result = resource.children('action_items')
		actionItemList = fpInstall.getChildren("action_item");
		//get the action items for the current OS.
		return getListForCurrentOS(actionItemList);
	}
	
	/*
	 * 	get uninstall_list
	 * 		resource = resource_root.children('uninstall')
	 * 		result = resource.children('action_items')
	 *		
	 * 		if auditor exists            	// non-product uninstall install time error
	 * 			failure_list = auditor.each('mementos').report_failure 
	 *    		for the length of the failure_list
	 * 				command = failure_list[i]
	 * 				action = result.get_action_item_by_command_name(command)
	 * 				action.message = action.parse(input)
	 * 			else
	 * 				result = result[ERROR_DEFAULT_ACTIONITEM]
	 * 		endif
	 * 		result = result + result[DEFAULT_ACTIONITEM]	// general uninstall message
	 *		
	 * 		return result
	 */

	private List getUninstallActionItems(String resourceName) {
		List actionItemList = new ArrayList();
		
		trace.log(TraceLevel.DEBUG, "enter", new Object[]{"getUninstallActionItems", resourceName});
		
		// Exposed as the OS input parameter for the uninstall action items.
		input.put("OS", BootstrapProperties.getInstance().getProperty("os.name"));
		trace.log(TraceLevel.DEBUG, "name_value", new Object[]{"OS", BootstrapProperties.getInstance().getProperty("os.name")});
		// resource = resource_root.children('uninstall')
		Element uninstall = rootElement.getChild("action_items").getChild(resourceName);
		
		try {
			// Reads install/UninstallAudit.ser under INDEPTH_J2EE_HOME; any read or cast failure
			// falls to the catch below and yields the error-default item.
			auditor = deserializeAuditor("UninstallAudit.ser");
			I3ScriptMemento memento = null;
			if (auditor == null) {
				throw new Exception(
						"Unable read the Auditor File, the Uninstall may have failed");
			} else {
						trace.log(TraceLevel.DEBUG, "auditor found");
						// Only the first memento is examined; an empty memento list throws and
						// lands in the catch.
						memento = (I3ScriptMemento)auditor.getMementos().get(0);
						if(memento == null){
							throw new Exception(
							"The I3ScriptMemento is corrupt");
						}
						trace.log(TraceLevel.DEBUG, "name_value", new Object[]{"I3ScriptMemento", memento}) ;

						//This is required to support control queries.
						if (memento.getInputParameter("INSTANCE_ID") != null)
						{
							input.put("JVM_ID", memento.getInputParameter("INSTANCE_ID"));
						}
					    //This is required to support control queries.
						input.put("SERVER", memento.getInputParameter("SERVER"));

						input.put("INSTALL_HOME", INDEPTH_J2EE_HOME);
						input.put("PRECISE_CONFIG_HOME",  INDEPTH_J2EE_HOME + File.separator + "config" + File.separator);
						
						// A recorded cause on the script memento means the uninstall script itself
						// failed, so only the generic error item is shown instead of per-command
						// items.
						if (memento.getCause() != null) {
							
							actionItemList.add(getActionItemByCommandName(uninstall, ERROR_DEFAULT_ACTIONITEM));
						}
						else {
							List failedCommands = new ArrayList();
							auditor.reportFailure(failedCommands);
							if (failedCommands != null && failedCommands.size() > 0 ) {
								trace.log(TraceLevel.DEBUG, "name_value", new Object[]{"failed commands", new Integer(failedCommands.size())});
								for (int i = 0; i < failedCommands.size(); i++) {
									String commandName = (String)failedCommands.get(i);
									// Lookup can return null when no item matches the command; the
									// null is kept and later skipped by the OS filter.
									actionItemList.add(getActionItemByCommandNameWithI3Param(
										uninstall, commandName, input));
								}
							}

						}
			}
		}
		catch (Throwable t) {
			trace.log(TraceLevel.ERROR, "throwable", t);
			// Any failure above still produces the error-default item, and the default item below
			// is added in every case.
			actionItemList.add(getActionItemByCommandName(uninstall, ERROR_DEFAULT_ACTIONITEM));
		}
	
		// result = result + result[DEFAULT_ACTIONITEM]	// general uninstall message
		actionItemList.add(getActionItemByCommandName(uninstall, DEFAULT_ACTIONITEM));

	
		//get the action items based on the OS
		return getListForCurrentOS(actionItemList);
	}

	
	/**
	 * Method for post install.
	 */
	 private List getPostInstallActionItems(String resourceName){
		// Stays null when no app_server/version matches; the OS filter then returns an empty list.
		List actionItemList = null;
		List actionItemListAll = null;
		
		String type = (String) input.get("APP_SERVER_VENDOR");
		String version = (String) input.get("APP_SERVER_VERSION");
		trace.log(TraceLevel.DEBUG, "method", new Object[]{"getPostInstallActionItems", resourceName});
		Element resourceElement = rootElement.getChild("action_items").getChild(resourceName);
		
		// for each app_server in all app_servers
		Iterator iter = resourceElement.getChildren("app_server").iterator();
		while( iter != null && iter.hasNext() ){
			Element appServer = (Element) iter.next();
			
			// if app_server.type = type
			if( appServer.getAttribute("type").getValue().equals( type ) ){
				
				// Iterate through versions to find the one we're installing, get the action items from that versions block
				Iterator versionsIterator = appServer.getChild("versions").getChildren("version").iterator();
				while( versionsIterator != null && versionsIterator.hasNext() ){
					Element versionChild = (Element) versionsIterator.next();
					// found the install version id, take the action items of this version
					if (versionChild.getChild("id").getText().equals(version))
					{
						// break stops at the first matching version; other app_server blocks are
						// still scanned.
						actionItemList = versionChild.getChildren("action_item");
						break;
						
					}					
				}
					
			}
			// Find the action items for the type of all
			if( appServer.getAttribute("type").getValue().equals( "All" ) ){
				// Iterate through versions to find the one with id "All", get the action items from that versions block
				Iterator versionsIterator = appServer.getChild("versions").getChildren("version").iterator();
				while( versionsIterator != null && versionsIterator.hasNext() ){
					Element versionChild = (Element) versionsIterator.next();
					if(versionChild.getChild("id").getText().equals("All")){
						actionItemListAll = versionChild.getChildren("action_item");
						// The "All" items are only logged here; they are not added to the returned
						// list.
						trace.log(TraceLevel.VERBOSE, "Got action items of type all: " + actionItemListAll.size());
						break;
					}
				}
				
			}
		}
		
		//get the action items for the current OS.
		List osList = getListForCurrentOS(actionItemList);
		
		// filter out those action items with properties set in the input parameters.
		osList = filterListWithParameters( osList );

		return osList;
	 }
	 
	/**
	 * If any properties are set for an action item in the input parameters, compare with 
	 * those set in the XML file, if they do not match then filter them out of the action item list.
	 */ 
	private List filterListWithParameters( List originalList )
	{
	 	// Returns an empty list for null input, never null.
	 	List filteredActionItemList = new ArrayList();
	 	
	 	if( originalList == null )
	 		return filteredActionItemList;
	 	
		String startedByNode = (String) input.get( "STARTED_BY_NODE" );
		String Clustered = (String) input.get( "IS-CLUSTER" );
		
		trace.log(TraceLevel.VERBOSE, "filterListWithParameters - filtering list for started: " + startedByNode + " & Clustered - " + Clustered);
		Iterator actionItemIter = originalList.iterator();
		while( actionItemIter.hasNext() )
		{
			Element actionItemElement = (Element) actionItemIter.next();
			if( actionItemElement == null )
				continue;
				
			String actionItemStarted = actionItemElement.getAttributeValue(STARTED_BY_NODE_ATTRIBUTE);
			String actionItemClustered = actionItemElement.getAttributeValue(CLUSTERED_ATTRIBUTE);
			
			//Since action items can be set for only started & cluster setting, if any of which do not apply to the
			//current installation then filter them out.
			//If either of those attributes have been set but don't matchup by installation parameter then filter them
			//out.
			if( ( actionItemStarted != null && !actionItemStarted.trim().equals("") && !actionItemStarted.equalsIgnoreCase( startedByNode )) || 
				( actionItemClustered != null && !actionItemClustered.trim().equals("") && !actionItemClustered.equalsIgnoreCase( Clustered)) )
			{
				trace.log(TraceLevel.VERBOSE, "Action Item " + actionItemElement.getAttribute("resource_id") +  " does NOT apply started '" + startedByNode + "'...");
				continue;
			}
				
			filteredActionItemList.add( actionItemElement );
		}
		return filteredActionItemList;
	}
	
	/**
	 * 
	 * @param rootElement - the element we're looking in
	 * @param commandName - command we're looking for
	 * @param input - input parameters holding the cluster setting
	 * @return Element for the resource you are looking for
	 */
	private Element getActionItemByCommandNameWithI3Param(Element rootElement, String commandName, I3InputParams input){
		trace.log(TraceLevel.DEBUG, "method", new Object[]{"getActionItemByCommandName", "rootElement", rootElement, "commandName", commandName});
		Element candidate = null;
		
		String isCluster = (String)input.get("IS-CLUSTER");
		if (isCluster == null)
		{
			// A missing IS-CLUSTER is treated as "false" for matching.
			isCluster = "false";
		}
		ArrayList candidates = new ArrayList();
		// get the list of child items
		if (rootElement != null)
		{
			List children = rootElement.getChildren("action_item");
			int size = children.size();
			for (int i = 0; i < size; i++) {
				// get each item and look to see if its command name is the one we're looking for
				Element current = (Element) children.get(i);
				String isClusterAttribute = current.getAttributeValue("is-cluster");
				if (commandName.equals(current.getAttributeValue("command_name"))) {
					// Items with a matching is-cluster value and items without the attribute both
					// qualify; a different value excludes the item.
					if ((isCluster.equals(isClusterAttribute)) && (isClusterAttribute != null))
					{
						candidates.add(current);
					}
					else if (isClusterAttribute == null)
					{
						candidates.add(current);
					}
				}
			}
		}
		// No candidates returns null; a single candidate is taken without an OS check.
		if (candidates.size() == 1)
		{
			candidate = (Element)candidates.get(0);
		}
		else if (candidates.size() > 1)
		{
			// sort the candidates for those the pass the OS check.
			List filteredResults = getListForCurrentOS(candidates);
			// Among several candidates the first one for this OS wins, falling back to the first
			// overall.
			if (filteredResults.size() > 0)
			{
				candidate = (Element)filteredResults.get(0);
			}
			else
			{
				// if we do not have any os candidates, select the first candidate
				candidate = (Element)candidates.get(0);
			}			
		}
		return candidate;
	}
	
	/**
	 * 
	 * @param rootElement - the element we're looking in
	 * @param commandName - command we're looking for
	 * @return Element for the resource you are looking for
	 */
	private Element getActionItemByCommandName(Element rootElement, String commandName){
		trace.log(TraceLevel.DEBUG, "method", new Object[]{"getActionItemByCommandName", "rootElement", rootElement, "commandName", commandName});
		Element candidate = null;
		ArrayList candidates = new ArrayList();
		// get the list of child items
		if (rootElement != null)
		{
			List children = rootElement.getChildren("action_item");
			int size = children.size();
			for (int i = 0; i < size; i++) {
				// get each item and look to see if its command name is the one we're looking for
				Element current = (Element) children.get(i);
				if (commandName.equals(current.getAttributeValue("command_name"))) {
					candidates.add(current);
				}
			}
		}
		if (candidates.size() == 1)
		{
			candidate = (Element)candidates.get(0);
		}
		else if (candidates.size() > 1)
		{
			// sort the candidates for those the pass the OS check.
			List filteredResults = getListForCurrentOS(candidates);
			if (filteredResults.size() > 0)
			{
				candidate = (Element)filteredResults.get(0);
			}
			else
			{
				// if we do not have any os candidates, select the first candidate
				candidate = (Element)candidates.get(0);
			}			
		}
		return candidate;
	}
	
	/**
	 * Retrieves a child memento by the command name.
	 * @param name command name to look for
	 * @return the matching memento, or null if there is none
	 */
	private CommandMemento getMementoByName(String name)
	{
		CommandMemento memento = null;
		if (auditor != null)
		{
			I3ScriptMemento scriptMemento = null;
			List list = auditor.getMementos();
			if( list != null )
			{
				scriptMemento = (I3ScriptMemento)list.get(0);
				AuditBean subAuditor = scriptMemento.getCommandAuditor();
				if (subAuditor != null)
				{
					// Assumes the sub-auditor's first memento is a CompositeCommandMemento;
					// another type throws ClassCastException.
					CompositeCommandMemento compositeCommandMemento = (CompositeCommandMemento)subAuditor.getMementos().get(0);
					List commandMementos = compositeCommandMemento.getMementos();
					for (int i = 0; i < commandMementos.size(); i++) {
						CommandMemento cm = (CommandMemento)commandMementos.get(i);
						// Matched case-insensitively, and name must be non-null.
						if (name.equalsIgnoreCase(cm.getCommand()))
						{
							memento = cm;
						}
					}
				}
			}
		}
		return memento;
	}

	private AuditBean deserializeAuditor(String fileName) throws Exception {

        FileInputStream fis = new FileInputStream(new File(INDEPTH_J2EE_HOME,
	        "install" + File.separator + fileName));
        ObjectInputStream oos = new ObjectInputStream(fis);
        // Also stores the result in the auditor field as a side effect; the stream is left
        // unclosed.
        auditor = (AuditBean) oos.readObject();
		return auditor;
	} 

	/**
	 * Gets a list of actionItems which are only for this OS
	 * @param actionItemList - List of action items, as Elements
	 * @return - List of action items, as Elements, for the current OS
	 */
	private List getListForCurrentOS( List actionItemList ){
		//Build a string representation of the OS (currently windows or unix)
		String osName = BootstrapProperties.getInstance().getProperty("os.name");
		String osFamilyName = getOSFamily( osName );
		return getListForOSFamily( osFamilyName, actionItemList );
	}
	
	/**
	 * Gets a list of actionItems which are only for this OS
	 * @param osFamilyName - the OS family name for which we want to get applicable actions.
	 * @param actionItemList - List of action items, as Elements
	 * @return - List of action items, as Elements, for the given OS family
	 */
	private List getListForOSFamily( String osFamilyName, List actionItemList )
	{
	 	// Null input gives an empty list; null elements are dropped.
	 	List filteredActionItemList = new ArrayList();
	 	
	 	if( actionItemList == null )
	 		return filteredActionItemList;
	 	
		trace.log(TraceLevel.VERBOSE, "getListForOSFamily filtering list for os_family: " + osFamilyName );
		Iterator actionItemIter = actionItemList.iterator();
		while( actionItemIter.hasNext() )
		{
			Element actionItemElement = (Element) actionItemIter.next();
			if( actionItemElement == null )
				continue;
				
			String actionItemOSFamilies = actionItemElement.getAttributeValue(OS_FAMILY_ATTRIBUTE);
			
			//if nothing in the element exists for the os family, assume it applies to all
			if( actionItemOSFamilies == null
				|| actionItemOSFamilies.trim().equals("") ){
				trace.log(TraceLevel.VERBOSE, "Action Item " + actionItemElement.getAttribute("resource_id") + " applies to all OS's...");
				filteredActionItemList.add( actionItemElement );
				continue;
			}
			
			//Since we have some OS families to check against, skip if no match is found.
			boolean matchFound = false;
			// os_family is a comma list matched exactly and case-sensitively, with no trimming, so
			// "windows, unix" does not match "unix" because of the leading space.
			StringTokenizer tokenizer = new StringTokenizer( actionItemOSFamilies, "," );
			while( !matchFound && tokenizer.hasMoreTokens() ){
				String actionItemOSFamily = tokenizer.nextToken();
				
				if( actionItemOSFamily.equals( osFamilyName )){
					matchFound = true;
					trace.log(TraceLevel.VERBOSE, "Action Item " + actionItemElement.getAttribute("resource_id") + " applies to OS '" + osFamilyName + "'...");
					filteredActionItemList.add( actionItemElement );
				}
			}
			
			if( !matchFound ){
				trace.log(TraceLevel.VERBOSE, "Action Item " + actionItemElement.getAttribute("resource_id") 
					+ " does NOT apply to OS '" + osFamilyName + "'...");
			}
		}
		return filteredActionItemList;
	}
	/**
	 * Returns the OS family for the given OS name.
	 * @param osName OS name.
	 * @return OS family name.
	 */
	private String getOSFamily( String osName )
	{
		// If the OS name happens to have a windows somewhere in it, return the family we
		// pre-defined for windows.
		boolean isWindows = (osName.indexOf("Windows") != -1);
		
		if( isWindows )
			return WINDOWS_OS_FAMILY_NAME;
		else
			return UNIX_OS_FAMILY_NAME;
	}
	
	/*
	 * Removes the action items whose auto install step succeeded.
	 */
	private List getListAfterAutoInstall( String appServer, List succeededItems, List actionItemList, List actionItemListAll )
	{
		// Null succeeded items returns the input list itself, not a copy.
		if( succeededItems == null )
			return actionItemList;
		//Create a copy of the list
		List filteredActionItemList = new ArrayList( actionItemList );
		
		if( actionItemList != null )
		{
			trace.log(TraceLevel.VERBOSE, "getListAfterAutoInstall filtering list after auto install "  );
			Iterator actionItemIter = actionItemList.iterator();
			while( actionItemIter.hasNext() )
			{
				Element actionItemElement = (Element) actionItemIter.next();
				if( actionItemElement == null )
					continue;
				String actionItemId = actionItemElement.getAttributeValue("auto_install");
				
			
				//if nothing exists for the auto install, assume it applies to all
				if( actionItemId == null
					|| actionItemId.trim().equals("") ){
					trace.log(TraceLevel.VERBOSE, "Action Item " + actionItemElement.getAttribute("resource_id") + " applies to all ...");
					continue;
				}
				
				//Since we have some action item ...to check against, skip if no match is found.
				boolean matchFound = false;
				for (int i = 0; !matchFound && i < succeededItems.size(); i++) 
				{
					String currActionItemId = (String) succeededItems.get(i);
													
					if( actionItemId.equals( currActionItemId )){
						matchFound = true;
						trace.log(TraceLevel.VERBOSE, "Action Item " + actionItemElement.getAttribute("resource_id") + " applies to succeeded item '" + currActionItemId + "'...");
						// Removes by equals from the copy, so iterating the original stays valid.
						filteredActionItemList.remove(actionItemElement);

					}
				}
				
				if( !matchFound ){
					trace.log(TraceLevel.VERBOSE, "Action Item " + actionItemElement.getAttribute("resource_id") 
						+ " does NOT apply to any succeeded item '"  + "'...");
				}
				
			}

			
		}
		//The "All" action items are put at the front of the list when item "1" succeeded
		//and no later "2" or "3" did; WebLogic never gets them.
		boolean add = false;
		// The last "1", "2" or "3" in order decides, so [1, 2] gives false and [2, 1] gives true.
		for (int i = 0; i < succeededItems.size(); i++) 
		{
			String currActionItemId = (String) succeededItems.get(i);
		
			if( (currActionItemId).equals( "1" ) && actionItemListAll != null && !appServer.equals("WebLogic") )
					add = true;
			else if ( currActionItemId.equals( "3") || currActionItemId.equals("2") )
					add = false;
		}
			
		if (add)
			filteredActionItemList.addAll(0, actionItemListAll);
		return filteredActionItemList;
	}
	
	static Class classForName(String className) {
		try {
        	return Class.forName(className);
      	}
      	catch( java.lang.ClassNotFoundException ex) {
        	throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(ex);
		}
	}
	static Class actionItemsClass;
}
