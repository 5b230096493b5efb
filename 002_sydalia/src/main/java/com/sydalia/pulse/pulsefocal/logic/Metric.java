package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.action.ActionsResourceContainer;
import com.sydalia.pulse.pulsefocal.action.ActionsTableHeader;
import com.sydalia.pulse.pulsefocal.action.TableConsts;
import com.sydalia.pulse.pulsefocal.action.mom.MomIntegrationManager;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.snmp.PulseSnmpConfig;
import com.sydalia.pulse.pulsefocal.util.IsChangedItemsContainer;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.pulse.pulsefocal.xml.Elements;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.PsDateFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.axis.types.UnsignedByte;

import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.AlertInsert;
import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.Severity;

public class Metric 
{
	final public static int GRAY_ALERT			= -1;
	final public static int GREEN_ALERT			= 0;
	final public static int YELLOW_ALERT		= 1;
	final public static int RED_ALERT			= 2;
	final public static int PDT_ALERT           = -3; // Previous Day Threshold
	final public static int ADT_ALERT           = -4; // Average Daily Threshold
	final public static int PC_ALERT            = -5; // Predefined Constant

	final public static int	ITEM_NAME_COLUMN	= 0;
	final public static int	ITEM_VALUE_COLUMN	= 1;
	final public static int ITEM_STATUS_COLUMN	= 2;
	final public static int ITEM_NAME_COLUMN2	= 3;

	/**
	 * 60 seconds * 1000 milliseconds per second.
	 */
	final public static long MIN_TO_MILISEC     = 60000;  // 60 Seconds * 1000 millisecond

	final public static int INSERT_MSGBOX_QUERY = 28;

	final public static int DONT_DISPLAY      = 0;
	final public static int DISPLAY           = 1;
	final public static int IMPORTANT_DISPLAY = 2;

	// values that represents the action type.
	public final static String SNMP_ACTION       = "SNMP";
	public final static String MAIL_ACTION       = "MAIL";
	public final static String MOM_ACTION		 = "MOM";
	public final static String SCOM_ACTION		 = "SCOM";
	public final static String PP_PROGRAM_ACTION = "PP_PROGRAM";
	public final static String PF_PROGRAM_ACTION = "PF_PROGRAM";
	public final static String MSGBOX_ACTION     = "MSGBOX";

	public static String ITEMS_DELIMITER = "_"; //'_'

	// types of metrics
	public final static String REGULAR = "REGULAR";
	public final static String UDF_REGULAR = "UDF_REGULAR";
	public final static String PARENT_SAMPLE = "PARENT_SAMPLE";
	public final static String PARENT_SON_SAMPLE = "PARENT_SON_SAMPLE";
	public final static String SON = "SON";

	// in process fields
	public final static int IN_PROCESS_STATUS_CLOSE = 0;
	public final static int IN_PROCESS_STATUS_IN_PROCESS = 1;
	public final static int IN_PROCESS_STATUS_OPEN = 2;
	public int inProcessStatus = IN_PROCESS_STATUS_OPEN; // init to open
	public String inProcessUpdateTime = "0";
	public String inProcessUpdatingUser = "N/A";
	public String inProcessEstimatedTime = "30"; // in process field default
	public String inProcessEventId = null; // set when an open metric is loaded or when the event is updated manually.

	private static LogServices rLogger = FocalController.rLogger;

	protected Map<String, Metric> m_sons;

	public String sonsNames;

	protected HistoricalData historicalData = null;

	// Support triggered on items:
	// Item container of the last sample.
	public List<MetricItem> metricItems = new ArrayList<MetricItem>();

	private int countActionsTriggeredOnItems = 0;                // holds number of action types that have triggered on item

	/** Flag to indicate if red items changed from last sample */
	private boolean redItemChanged = false;

	/** Flag to indicate if yellow items changed from last sample */
	private boolean yellowItemChanged = false;        // holds that status

	public List<?> oldMetricItems = new ArrayList<MetricItem>();

	/*Misc. */
	public String metricId;
	public String metricName;
	public String isList;
	public int displayType = DISPLAY;
	public String serverMachineName;
	public String instanceName;
	public String instanceId;
	public String technologyId;
	public String technologyName;
	public String actionStatusChange;
	public String warningThreshold = "1";
	public String criticalThreshold = "2";
	public ArrayList<String> itemNameTextIds = new ArrayList<String>(NUMBER_OF_SUPPORTED_ITEMS);
	public String itemValueTextId;
	public String groupName;
	public String groupId;
	public String minValue;
	public String samplingRate;
	public String samplingPeriod;
	public String dataSource;
	public String api;
	public String includeList;
	public String excludeList;
	public String isEnabled;
	public String isReversed = null;
	public String metricType;
	public ArrayList<Boolean> isItemInfluenceChange = new ArrayList<Boolean>(NUMBER_OF_SUPPORTED_ITEMS);
	// timing base attribute for calculation type of HPUX metric.
	public String timingBase = "0";

	/*Dynamic*/
	// time and thresholds:
	public String actualSampleTime = "0";
	public String sampleRangeStart = "0";
	public String sampleRangeEnd = "0";
	public String sampleReason = "0";
	public String value = "0";
	/**
	 * Starts gray (unsampled), so the first sample counts as a status change.
	 */
	public int alert = GRAY_ALERT;
	public int prevStatus = GRAY_ALERT;
	public String time = "0";

	// items counts and arrays:
	int ItemCount = 0;
	public int numOfItemNames;

	public ArrayList<String[]> ItemNames = new ArrayList<String[]>(NUMBER_OF_SUPPORTED_ITEMS);
	public String[] ItemValue = null;
	public String[] ItemStatus = null;

	// Tracking parameters:
	final String METRIC_REC  = "1";
	final String ITEM_REC    = "2";
	final String TRAILER_REC = "9";
	final String DELIMITER   = "|";

	private static final String CROSS_APP = "Cross Apptier";
	private static final String CROSS_I3_ENV = "I3 Status";

	String RecordType = " ";
	String MetricPrevStatus;
	String IsListMetric = "Y";
	String ItemTypeName = "TestItemTypeName";
	String ItemUnitsName = "TestItemUnitsName";

	Node parentNode;

	/**
	 * Number of consecutive samples with the current status, counting the one that changed it;
	 * compared with an action's lasting period.
	 */
	long unChangedStatusCounter = 0;


	/**
	 * Also the starting capacity of the per-item lists; the maximum number of item-name columns.
	 */
	public static final int NUMBER_OF_SUPPORTED_ITEMS = 10;

	/** Each metric has a list of actions, each of which handles a
	 metric triggered error status of certain level (metrics' property),
	 and runs a certain action upon it (action's property) */

	/** Metric 1-N ActionDefinitions (the actions that are suppose to termed by this metric)*/
	public List<ActionDefinition> actionDefinitions = new ArrayList<ActionDefinition>();

	public Metric()
	{

		m_sons = new HashMap<String, Metric>(11);

		historicalData = new HistoricalData();

	}

	@SuppressWarnings("unchecked")
	public void PrintAlertTracking()
	{
		boolean passToNextFile = true;

		RecordType = METRIC_REC;

		// check            
		if(ItemCount != 0 ) {

			passToNextFile = false;
		} //end if itemcount
		else {
			passToNextFile = true;
		} //else item count 

		//convert status to legible string
		String newStatus = "Unsampled";
		switch(alert) {
		case GRAY_ALERT:
			newStatus = "Unsampled";
			break;
		case GREEN_ALERT:
			newStatus = "Normal";
			break;
		case YELLOW_ALERT:
			newStatus = "Near Critical";
			break;
		case RED_ALERT:
			newStatus = "Critical";
			break;
		default: 
			newStatus = "Unsampled";
			break;  
		} //switch
		//convert status to legible string
		String oldStatus = "Unsampled";
		switch(prevStatus) {
		case GRAY_ALERT:
			oldStatus = "Unsampled";
			break;
		case GREEN_ALERT:
			oldStatus = "Normal";
			break;
		case YELLOW_ALERT:
			oldStatus = "Near Critical";
			break;
		case RED_ALERT:
			oldStatus = "Critical";
			break;
		default: 
			oldStatus = "Unsampled";
			break;  
		} //switch

		// The first tracking record is passed on only when the metric has no sampled items;
		// otherwise the item record that follows is the one passed on. parentNode must be set, or
		// this throws.
		Util.Track(		  
				RecordType                      + DELIMITER +
				PsDateFormat.format(new Date(Long.parseLong(time) + Util.syncI3Time())) + DELIMITER +
				serverMachineName              + DELIMITER +
				technologyId                   + DELIMITER +
				technologyName                 + DELIMITER +
				instanceId                     + DELIMITER +
				instanceName                   + DELIMITER +
				groupName                      + DELIMITER +
				parentNode.nodeId              + DELIMITER +
				metricId                        + DELIMITER +
				metricName                      + DELIMITER +
				value                           + DELIMITER +
				warningThreshold                + DELIMITER +
				criticalThreshold               + DELIMITER +
				newStatus                       + DELIMITER +
				oldStatus                       + DELIMITER +
				isList                          + DELIMITER +      // metricType
				metricItems.size()   	        + DELIMITER,
				passToNextFile);   

		// the metric items are written as a separate record.
		if(metricItems.size() > 0) {
			String itemsStr;
			RecordType                     = ITEM_REC;
			StringBuffer ItemString = new StringBuffer();

			// create an item string buffer holding all available item information
			ItemString.append(RecordType + DELIMITER);
			ItemString.append(itemNameTextIds.get(ITEM_NAME_COLUMN) + DELIMITER );
			ItemString.append(itemValueTextId +      DELIMITER );

			// fill in values
			for(int i=0; i<metricItems.size(); i++)
			{
				itemsStr = getTrackingItem(i, this, DELIMITER);
				ItemString.append(itemsStr + DELIMITER);

			}//end for..items
			// replace \n and write to the tracking file
			itemsStr = ItemString.toString();
			// Newlines are turned into blanks so one record stays on one line of the tracking
			// file.
			itemsStr = itemsStr.replace('\n', ' ');
			Util.Track(itemsStr, 
					true);   

		}// end if itemcount > 0
	} //PrintAlertTracking()

	/**
	 * Cleanup the resources for this metric, outstanding events, etc.
	 */
	public void cleanup() {
		//--- go over every action definition of the metric
		Iterator<ActionDefinition> iter = actionDefinitions.iterator();
		ActionDefinition actionDefinition;
		while (iter.hasNext()) {
			actionDefinition = iter.next();
			// only MOM action needs cleanup
			if (actionDefinition.getActionType().equals(Metric.MOM_ACTION)) {
				MomIntegrationManager momManager = LogicController.actionManager.getMim();
			if (!momManager.canRunInsertion()) {
				rLogger.log(2, "3590035", "", 
							new Object[] {metricName});
				// If the MOM manager cannot run insertions, the loop stops, so later definitions
				// get no cleanup.
				return;//can't run the insertion
			}
				
				AlertInsert alertInsert = MomAction.createAlertInsert(this);
				alertInsert.setSeverity(Severity.Information);
				alertInsert.setResolutionState(new UnsignedByte(0xFF)); 

				//before actually inserting
				int status = momManager.insertAlert(alertInsert);	
				if (status != 1)
				{
					rLogger.log(2, "3590035", "", 
								new Object[] {metricName});
					continue;//try the next actionDefinition
				}
				
				rLogger.config("3590036", "", 
							new Object [] {metricName});
			}
		}	  
	}//cleanup
	
	/**
	 * Adds an action definition to the metric's action definitions list.
	 * @param actionDefinition
	 */
	void addActionDefinition(ActionDefinition actionDefinition) {  
		// Check if this list metric needs to react to each item that changed.
		IsChangedItemsContainer container =
			Util.metricsWithActionsTriggeredOnItems.get(metricId);

		// A list metric listed among those with item-triggered actions gets every added action
		// marked as item-triggered, whatever the definition said.
		if(isList.equalsIgnoreCase("Y") && container != null ) {

			actionDefinition.m_triggeredOnItems = true;
		}

		// The counter lets updateSample skip the item comparison when no action depends on it;
		// clearActionsOfType rebuilds it.
		if(actionDefinition.m_triggeredOnItems) {
			// If we have at least one action that is "trigger on item" then
			// we will need to test the Items between the previous snapshot and
			// the current one.
			countActionsTriggeredOnItems++;
		}

		actionDefinitions.add(actionDefinition);
	}

	/**
	 * Called to "activate" an action definition for its running.
	 * @param actionDefinition The action definition to be run.
	 */
	public void handleTestAction(ActionDefinition actionDefinition) {  

		Action action = null; 

		try {
			action =
				createAction(actionDefinition);
		}
		catch(Exception ex) {
			rLogger.log(3,
					"3570027", ex);
			return;
		}              

		if(action == null) {
			return; // error
		}

		try {
			LogicController.actionManager.addAction(action, true);
			if(FocalController.rLogger.finerActive()) rLogger.finer("3570028: added an action to the queue");
		}
		catch(Exception ex) {
			rLogger.log(3,
					"3570029", ex);
		}
	}

	/**
	 * Called to "activate" the metric's action definitions list.
	 * This method will transform all the defined actions to a list of
	 * action objects, and set the ACTION FOCAL MANAGER's queue with
	 * these actions.
	 */
	protected synchronized void sendActions(boolean isUrgent) {

		// no actions on SON metrics or if the in process status is investigation or closed.
		if(EnhancedString.upper(metricType).startsWith(SON) || inProcessStatus == IN_PROCESS_STATUS_IN_PROCESS ||
				inProcessStatus == IN_PROCESS_STATUS_CLOSE)
			
		{
			return;
		}

		Action action = null;

		Iterator<ActionDefinition> iter = actionDefinitions.iterator();

		while (iter.hasNext()) {    // run through the action definitions            
			ActionDefinition actionDefinition = iter.next();

			// if the action (and better the metric's status) should be taken
			if (false == isActionToBePerformed(actionDefinition)) continue;


			actionDefinition.m_actionHandled = true;

			try {
				action = createAction(actionDefinition);
			}
			catch(Exception ex) {
				rLogger.log(3,
						"3570030", new Object[] {actionDefinition.m_actionType, 
						metricName, instanceName, ex.getMessage() }, ex);
				// A failure to build one action stops the rest of the list and skips the tracking
				// record too; a null action is skipped.
				return;
			}

			if(action == null) continue;

			try {
				if(rLogger.finerActive()) rLogger.finer("3570031: Adding action to Action manager - " + action);
				LogicController.actionManager.addAction(action, isUrgent);
			}
			catch(Exception ex) {
				if (rLogger.finerActive()) rLogger.finer("3570032: Error adding an Action to the queue  - queue might be full");
			}
		} //for each actions to be sent

		if (true == Util.pulseTracking)
			PrintAlertTracking();


	} //sendActions



	protected Action createAction(ActionDefinition actionDefinition)
	throws PssException
	{
		Action action = null;
		String actionType = actionDefinition.getActionType();

		if(actionType.equalsIgnoreCase(MAIL_ACTION))
			action = createMailAction(actionDefinition);
		else if(actionType.equalsIgnoreCase(PF_PROGRAM_ACTION))
			action = createProgramAction(actionDefinition);
		else if(actionType.equalsIgnoreCase(PP_PROGRAM_ACTION))
			action = createInstanceAction(actionDefinition);
		else if(actionType.equalsIgnoreCase(MSGBOX_ACTION))
			action = createMsgBoxAction(actionDefinition);
		else if(actionType.equalsIgnoreCase(SNMP_ACTION))
			action = createSNMPAction(actionDefinition);
		else if(actionType.equalsIgnoreCase(MOM_ACTION))
			action = createMOMAction(actionDefinition);
		else if (actionType.equalsIgnoreCase(SCOM_ACTION))
			action = createSCOMAction(actionDefinition);


		return action;
	}


	protected MailAction createMailAction(ActionDefinition actionDefinition)
	throws SecurityException, PssException
	{        
		MailAction mailAction = null;

		if (false == Util.pulseRunMail)
		{
			if (rLogger.finerActive())
				rLogger.finer("3570033: User isn't allowed to send mail. (see registry mail permissions) ");
			return null; 
		}

		String from = Util.mailFrom;
		String to = (String) actionDefinition.m_parameters;

		String subject;
		if (actionDefinition.m_alertStatus.equalsIgnoreCase("TEST")) {
			subject = actionDefinition.m_lastingPeriod;
		} else {
			//if metric belongs to Application Management, then need to use different default subject
			if (technologyName.equals("SMT")){
				subject = Util.mailSubjectForApplicationMetrics;
			} else {
				subject = Util.mailSubject;
			}  
		}

		// Key metrics get a marker added to the subject before parameters are translated, so the
		// marker can't be changed by translation.
		if(displayType == IMPORTANT_DISPLAY) subject += " - Key Metric !";

		try
		{
			subject = translateDynamicParam(subject, this, "MAIL");
			String msgText = translateDynamicParam(actionDefinition.m_definitionText, this, "MAIL");
			// For HTML mail, newlines become line breaks and the body is wrapped in one styled
			// paragraph.
			if (Util.contentType.equals("text/html")) {
				msgText = msgText.replaceAll("\n", "<br />");
				msgText = "<p style=\"font-family: Arial, sans-serif; font-size=9pt\">" + msgText + "</p>";
			}
			String host = Util.mailServer;
			// An empty mail server fails the build; the caught exception turns into a
			// PssException.
			if (host.equals("")) {
				rLogger.log(2, "3570034");
				throw new IllegalArgumentException("Error getting host mail server: No host");
			}
			String port = Util.mailPort;
			String ssl = Util.mailSsl;
			mailAction = new MailAction(msgText, 
					from, 
					to, 
					subject,        
					host,   
					port,
					instanceName,
					metricName,
					serverMachineName,
					ssl);
		}
		catch(Exception e)
		{
			rLogger.log(2,
					"3570035", e);
			throw new PssException(99075, "Metric: createMailAction", "Error creating Mail action.");
		}

		return mailAction;
	}

	protected ProgramAction createProgramAction(ActionDefinition actionDefinition)
	throws SecurityException, PssException

	{

		ProgramAction programAction = null;

		try
		{
			if (false == Util.allowRunFocalPrograms) {
				if (rLogger.finerActive())
					rLogger.finer("3570036: User isn't allowed to run program on the InformFocal server:" +
							actionDefinition.getDefinitionText());
				throw new SecurityException("User isn't allowed to run program on the InformFocal server:" +
						actionDefinition.getDefinitionText());
			}
			String program = actionDefinition.getDefinitionText();
			program = translateDynamicParam(program, this, PF_PROGRAM_ACTION);
			// apply security check:
			program = Util.securityCheck(program);

			programAction = new ProgramAction(Util.USER_PROGRAM_PATH + program,
					instanceName,
					metricName,
					serverMachineName);
		}
		catch(Exception e)
		{
			rLogger.log(2,
					"3570037", e);
			throw new PssException(99075, "Metric: createProgramAction", "Error creating Program action.");
		}
		return programAction;
	}

	protected InstanceAction createInstanceAction(ActionDefinition actionDefinition)
	throws SecurityException, PssException       
	{
		InstanceAction pointProgramAction = null;
		String program = "";

		// Point program permission is checked outside the try, so a refusal comes through as
		// SecurityException, not PssException.
		if (false == Util.allowRunPointPrograms)
		{

			if (rLogger.finerActive())
				rLogger.finer("3570038: User isn't allowed to run program on instance-(" + 
						instanceName + "):" +
						actionDefinition.getDefinitionText() );
			throw new SecurityException("User isn't allowed to run program on instance-(" + 
					instanceName + "):" +
					actionDefinition.getDefinitionText() );
		}

		try
		{
			program = actionDefinition.getDefinitionText();
			program = translateDynamicParam(program, this, PP_PROGRAM_ACTION);
		}
		catch(Exception e)
		{
			rLogger.log(2,
					"3570039", e);
			throw new PssException(99071, "Metric: createPointProgramAction", "Error creating PointProgram action.");
		}
		pointProgramAction = new InstanceAction(program,
				instanceName,
				metricName,
				serverMachineName,
				metricId,
				parentNode.nodeId);

		return pointProgramAction;
	}


	protected MessageAction createMsgBoxAction(ActionDefinition actionDefinition)
	throws PssException

	{
		MessageAction messageAction = null;
		String msgbox = "";

		Elements element = new Elements();

		try
		{
			if(displayType == IMPORTANT_DISPLAY) msgbox += "\n  -- Key Metric Alert --\n";

			msgbox += translateDynamicParam(actionDefinition.getDefinitionText(), this, MSGBOX_ACTION);

			element.indicator_id = metricId;
			element.instance_id = String.valueOf(instanceId);
			element.actual_sample_time = Long.toString(Util.getCurrentTime());
			element.alert = String.valueOf(alert);
			element.node_id = parentNode.nodeId;
			element.text = msgbox;

		}
		catch(Exception e)
		{
			rLogger.log(2,
					"3570040", new Object[] {element.indicator_id , element.node_id}, e);
			throw new PssException(98071, "Metric: createMsgBoxAction", "Error creating message box action.");
		}

		messageAction = new MessageAction(
				element,
				actionDefinition.m_definitionText,
				instanceName,
				metricName,
				serverMachineName
		);

		return messageAction;
	}

	protected SnmpAction createSNMPAction(ActionDefinition actionDefinition)
	{

		SnmpAction snmpAction = null;

		snmpAction = new SnmpAction(this);


		return snmpAction;
	}

	protected MomAction createMOMAction(ActionDefinition actionDefinition) {

		if (false == Util.pulseRunMom) {
			if (rLogger.finerActive())
				rLogger.finer("Mom is not integrated. Go to alerts general settings, mom tab, and integrate mom to alerts ");
			return null; 
		}


		MomAction momAction = null;

		momAction = new MomAction(this);

		return momAction;
	}//createMOMAction

	/*
	* Scom integration action
	*/        
	protected ScomAction createSCOMAction(ActionDefinition actionDefinition) {
		if (false == Util.pulseRunScom) {
			if (rLogger.finerActive())
				rLogger.finer("SCOM is not integrated to alerts. Go to alerts general settings, scom tab, and integrate SCOM to alerts ");
			return null; 
		}

		ScomAction scomAction = new ScomAction(this);

		return scomAction;
	}//createSCOMAction  

	/**
	 * This method gets an Action and checks the metric's current status
	 * and determines if the action is valid (lasted enough alert ratio, etc.)
	 * to be taken according to this metric's current status.
	 * @param actionDefinition
	 * @return
	 */
	protected boolean isActionToBePerformed(ActionDefinition actionDefinition)
	{
		String actionType = actionDefinition.getActionType();
		rLogger.finer("In Metric isActionToBePerformed(). actionType = " + actionType);  
		
		// SNMP, MOM and SCOM actions are handled separately below.
		if(!actionType.equalsIgnoreCase(SNMP_ACTION) &&  
				!actionType.equalsIgnoreCase(MOM_ACTION) &&
				!actionType.equalsIgnoreCase(SCOM_ACTION)) {                    

			// Other action types keep their level in m_alertStatus as an integer string; a
			// non-numeric value throws here.
			int alertStatus = Integer.parseInt(actionDefinition.m_alertStatus);

			// Item-triggered actions skip both the handled flag and the lasting period; they fire
			// only when the item sets changed in the last sample.
			if(actionDefinition.m_triggeredOnItems) {                    
				// unChangedStatusCounter is not checked for actions triggered on items.
				// Check if last sample Items Vs. this sample.
				if(alertStatus == Metric.RED_ALERT) {
					return redItemChanged;
				}
				// If we got here than we are not a red column (yellow or green)                
				return yellowItemChanged;
			}

			// The action does not have "trigger on items" attribute:
			boolean actionAlertStatusReached = false;

			// With "consider-critical-as-warning" on (the default), a yellow-level action also
			// fires while the metric is red; with it off, the levels must match exactly.
			if(Util.getParam("actions/",
					"consider-critical-as-warning", "true").equals("true")) 
			{                        
				// an action of a lower alert status is also performed
				// when the metric's alert is higher.
				if((alertStatus <= alert)) {


					actionAlertStatusReached = true;
				}
				else {

					actionAlertStatusReached = false;
				}

			}
			else
			{
				if(alertStatus == alert) {

					actionAlertStatusReached = true;
				}
				else {

					actionAlertStatusReached = false;
				}

			}

			if (actionAlertStatusReached)
			{

				int lastingPeriod = Integer.parseInt(actionDefinition.getLastingPeriod());

				// The handled flag is checked only after the level is reached, so a handled action
				// stays silent until a status change releases it.
				if (true == actionDefinition.m_actionHandled)
				{
					return false;
				}

				// A lasting period of 0 fires on the first sample at that level; otherwise, for
				// example, 3 needs three consecutive samples with the same status.
				if (lastingPeriod == 0)
				{                    
					return true;
				}

				if(unChangedStatusCounter >= lastingPeriod)
				{					

					return true;
				}

				return false;
			}  

			return false;
		} // End if NOT (SNMP_ACTION , MOM, SCOM)

		/*****************************************************/

		if(-1 == prevStatus && 0 == alert) {
			return false; // no action when an unsampled metric becomes normal
		}

		if(actionType.equalsIgnoreCase(MOM_ACTION)) {
			        //check if this env. is integrated and make internal check if we should run for this metric.
				if (false == Util.pulseRunMom) {                 
					if (rLogger.finerActive())
						rLogger.finer("3570033: User isn't integrated with MOM server. (see registry MOM permissions) ");
					return false; 
				}

				String technology = EnhancedString.lower(technologyId);
				if(!MomAction.shouldRunForTechnology(technology))
					return false;

		}//MOM_ACTION

		// After an action was sent, it is sent again only if the alert had changed.
		if(!actionDefinition.m_actionHandled) {
			return true;
		}
		else {
			if(actionType.equalsIgnoreCase(SNMP_ACTION)) {
				// when traps are sent by alert, send only when alert status changes
				if((PulseSnmpConfig.getTrapSendByAlert() == 2))

				{
					if(getAlert() == getPrevStatus())
					{
						return false;
					}
				}
			}
			//MOM should be handled the same was as SNMP.
			else if(actionType.equalsIgnoreCase(MOM_ACTION)) {
				if(getAlert() == getPrevStatus())
				{
					return false;
				}                    
			}
			else if(actionType.equalsIgnoreCase(SCOM_ACTION)) {

				if(getAlert() == getPrevStatus())
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks whether the red (or yellow) items of the current sample
	 * are not all contained in those of the previous sample.
	 * @param old_MetricItems - List of the previous Items.
	 */
	public void testItemsForAction(List<MetricItem> old_MetricItems) {
		/*
	 * HashSet<ItemForSet>
	 * Each ItemForSet holds all the influenced attributes
	 * in in their Index
	 */
		HashSet<ItemForSet> oldSetYellow = new HashSet<ItemForSet>(old_MetricItems.size());
		HashSet<ItemForSet> oldSetRed = new HashSet<ItemForSet>(old_MetricItems.size());

		Iterator<MetricItem> oldItemsIter = old_MetricItems.iterator();
		while(oldItemsIter.hasNext()) {
			MetricItem item = oldItemsIter.next();

			if(item.m_itemStatus == Metric.RED_ALERT) {
				// leave out the status from unique:
				oldSetRed.add(new ItemForSet(item));
			}
			else {
				oldSetYellow.add(new ItemForSet(item));
			}
		}

		HashSet<ItemForSet> newSetYellow = new HashSet<ItemForSet>(metricItems.size());
		HashSet<ItemForSet> newSetRed = new HashSet<ItemForSet>(metricItems.size());

		Iterator<MetricItem> newItemsIter = metricItems.iterator();
		while(newItemsIter.hasNext()) {
			MetricItem item = newItemsIter.next();

			if(item.m_itemStatus == Metric.RED_ALERT) {
				newSetRed.add(new ItemForSet(item));
			}
			else {
				newSetYellow.add(new ItemForSet(item));
			}
		}

		// An item counts as "new red" if its influencing names did not appear among the previous
		// red items. Items removed since the last sample do not count as a change.
		redItemChanged = !oldSetRed.containsAll(newSetRed);

		// The yellow flag is also raised by a new red item, so a yellow-level item-triggered
		// action fires on any new red or non-red item. Non-red items, green included, go into the
		// yellow sets.
		yellowItemChanged = !oldSetRed.containsAll( newSetRed )
			||
			!oldSetYellow.containsAll( newSetYellow );

	} // testItemsForAction


	/**
	 * Inner class holding the instance of
	 * MetricItem for comparison in Hash.
	 */
	class ItemForSet {
		private MetricItem m_item;

		public ItemForSet(MetricItem item) {
			m_item = item;
		}

		/**
		 * The hash multiplies the hash codes of influencing, non-null names. It returns 0 when no
		 * name is null-free only if every name is null; items with no influencing names all hash
		 * to 1.
		 */
		public int hashCode() {

			/*
			 * Calculates the metric item hash code using only the
			 * influenced item names; if all of them are null returns 0.
			 */
			if(m_item == null) return 0;

			int calculatedHash = 1; 

			int nullCounter = 0;
			int numOfItems = m_item.getnumOfItems();

			for(int itemIdx=0; itemIdx<numOfItems; itemIdx++) {

				// Only names flagged as influencing take part, so items that differ only in other
				// name columns are seen as the same item.
				if(m_item.getItemiInfluenceChange(itemIdx)) {

					if(m_item.getItemName(itemIdx) != null) {
						calculatedHash *= m_item.getItemName(itemIdx).hashCode();
					}
					else{
						++nullCounter;
					}

				}
			}

			if(nullCounter == numOfItems) return 0;

			return calculatedHash;
		}

		public boolean equals(Object o) {
			ItemForSet b = (ItemForSet)o;

			int numOfItems = m_item.getnumOfItems();

			if(numOfItems != b.m_item.getnumOfItems()) return false;

			boolean itemEqual = true;
			for(int itemIdx=0; itemIdx<numOfItems; itemIdx++) {

				// Names are compared only where both are non-null and the other item marks the
				// index as influencing; a null on either side counts as equal.
				if(b.m_item.getItemiInfluenceChange(itemIdx)) {

					if(b.m_item.itemNames.get(itemIdx) != null 
							&& m_item.getItemName(itemIdx) != null) {
						itemEqual = itemEqual && b.m_item.getItemNamei(itemIdx).equals(m_item.getItemNamei(itemIdx));
					}

				}
			}
			return itemEqual;
		}
	} // class ItemForSet



	public String getEnvironmentName(boolean fullList) {
		StringBuffer environmentName = new StringBuffer("");		
		String environmentNameStr = "";		
		// Instance "88" is treated as the cross-environment pseudo instance and is not looked up
		// in the cache.
		if(this.instanceId.equals("88")) return CROSS_I3_ENV;
		
		// A non-numeric instanceId throws NumberFormatException.
		int instanceIdKey = Integer.parseInt(instanceId);
		List<String> envs = InstanceAppCache.getInstance().getInstanceEnvironments(instanceIdKey);
		if (envs != null && envs.size() > 0) {
			if (fullList) {
				for (int i = 0; i < envs.size(); i++) {
					environmentName.append(envs.get(i) + ',');
				}
				// remove last separator (comma)
				environmentName.deleteCharAt(environmentName.lastIndexOf(","));
			} else {
				// first
				environmentName.append(envs.get(0));
			}
		}
		
		environmentNameStr = environmentName.toString();
		return environmentNameStr;
	}

	/**
	 * $APPTIER_NAME returns one apptier name that associated with instance
	 * $APPTIERS_NAME returns all the apptier names associated with instance.
	 * @param fullList - true when asking for $APPTIERS_NAME, false when asking for $APPTIER_NAME
	 * @return
	 */
	public String getApptierName(boolean fullList) {
		StringBuffer apptierName = new StringBuffer("");		
		String apptierNameStr = "";		
		if(this.instanceId.equals("88")) return CROSS_APP;
				
		int instanceIdKey = Integer.parseInt(instanceId);
		List<String> apps = InstanceAppCache.getInstance().getInstanceApptiers(instanceIdKey);
		if (apps != null && apps.size() > 0) {
			if (fullList) {
				for (int i = 0; i < apps.size(); i++) {
					apptierName.append(apps.get(i) + ',');
				}
				// remove last separator (comma)
				apptierName.deleteCharAt(apptierName.lastIndexOf(","));
			} else {
				// first
				apptierName.append(apps.get(0));
			}
		}
		
		apptierNameStr = apptierName.toString();		
		return apptierNameStr;
	}

	/**
	 * @return Environment Id that is associated with the metric's instance 
	 */
	public int getFirstEnvironmentId() 
	{
		int instanceIdKey = Integer.parseInt(instanceId);
		// get environment by instance id (select first one)
		int firstInstanceId = 
			InstanceAppCache.getInstance().getInstanceFirstEnvironmentId(instanceIdKey);

		return firstInstanceId;
	}

	/*
	 *  This function translates the dynamic parameters
	 * @param srcStr
	 * @return the message string with translated parameters
	 */
	 public String translateDynamicParam(String srcStr, Metric metric, String actionType)
	     {
	    	 // Order matters: $FORMATTED_ITEMS is expanded first, before $ITEMS and the rest, and
	    	 // longer names sharing a prefix are replaced before their shorter forms
	    	 // ($APPTIER_NAME before $APPTIERS_NAME can't match it, since the shorter name is not
	    	 // a prefix of the longer). $NEAR_CRITICAL_THRESHOLD must be replaced before
	    	 // $CRITICAL_THRESHOLD, because the latter is a substring of the former.
	    	 try{
	    		 srcStr = replaceFormattedItemsParam(srcStr, metric, actionType);
	    		 srcStr = repParam(srcStr, "$METRIC_ID", metric.metricId, actionType);
	    		 srcStr = repParam(srcStr, "$INSTANCE_ID", metric.instanceId, actionType); 
	    		 srcStr = repParam(srcStr, "$METRIC_NAME", metric.metricName, actionType);
	    		 srcStr = repParam(srcStr, "$SERVER_MACHINE_NAME", metric.serverMachineName, actionType);
	    		 srcStr = repParam(srcStr, "$INSTANCE_NAME", metric.instanceName, actionType);
	    		 srcStr = repParam(srcStr, "$TECHNOLOGY_NAME", metric.technologyName, actionType);
	    		 srcStr = repParam(srcStr, "$NEAR_CRITICAL_THRESHOLD", metric.warningThreshold, actionType);
	    		 srcStr = repParam(srcStr, "$CRITICAL_THRESHOLD", metric.criticalThreshold, actionType);
	    		 srcStr = repParam(srcStr, "$METRIC_SET", metric.groupName, actionType);
	    		 
	    		 srcStr = repParam(srcStr, "$APPTIER_NAME", getApptierName(false), actionType);    		 
	    		 srcStr = repParam(srcStr, "$APPTIERS_NAME", getApptierName(true), actionType);
	    		 
	    		 srcStr = repParam(srcStr, "$METRIC_VALUE", getValueStringForActions(metric, actionType), actionType);

	    		 srcStr = repParam(srcStr, "$METRIC_ALERT", getStatusAlertString(metric.alert), actionType);

	    		 srcStr = repParam(srcStr, "$METRIC_STATUS", getStatusAlertString(metric.alert), actionType);

	    		 // in process parameters
	    		 srcStr = repParam(srcStr, "$METRIC_PROGRESS", getInProcessStatusString(metric.inProcessStatus), actionType);
	    		 srcStr = repParam(srcStr, "$PROGRESS_UPDATING_USER", metric.inProcessUpdatingUser, actionType);
	    		 srcStr = repParam(srcStr, "$PROGRESS_UPDATE_TIME", getDateFormat(metric.inProcessUpdateTime), actionType);

	    		 srcStr = repParam(srcStr, "$METRIC_TIME", getDateFormat(metric.time), actionType);
	    		 srcStr = repParam(srcStr, "$ACTUAL_TIME_MS", metric.actualSampleTime, actionType);

	    		 // $ITEM_VALUE and $ITEM_STATUS take the whole per-item arrays, so successive
	    		 // occurrences in the text get successive items, round robin.
	    		 srcStr = repParam(srcStr, "$ITEM_VALUE", metric.ItemValue, actionType);
	    		 srcStr = repParam(srcStr, "$ITEM_STATUS", metric.ItemStatus, actionType);
	    		 srcStr = repParam(srcStr, "$ITEMS", getValueStringForActions(metric, actionType), actionType);
	    		 srcStr = repParam(srcStr, "$ENVIRONMENT_NAME", getEnvironmentName(false),actionType);
	    		 srcStr = repParam(srcStr, "$ENVIRONMENTS_NAME", getEnvironmentName(true), actionType);

	    		 srcStr = repParam(srcStr, "$SAMPLING_RATE", metric.samplingRate, actionType);
	    		 srcStr = repParam(srcStr, "$SAMPLING_PERIOD", metric.samplingPeriod, actionType);
	    		 srcStr = repParam(srcStr, "$MIN_VALUE", metric.getMinValue(), actionType);	    		 
	    		 srcStr = repParam(srcStr, "$ACTUAL_SAMPLE_TIME", getDateFormat(metric.actualSampleTime), actionType);
	    		 srcStr = repParam(srcStr, "$SAMPLE_RANGE_START_TIME", getDateFormat(metric.sampleRangeStart), actionType);
	    		 srcStr = repParam(srcStr, "$SAMPLE_RANGE_END_TIME", getDateFormat(metric.sampleRangeEnd), actionType);
	    		 srcStr = repParam(srcStr, "$SAMPLE_REASON", metric.getSampleReason(), actionType);
	    		 // timing base attribute for calculation type of HPUX metric.
	    		 srcStr = repParam(srcStr, "$TIMING_BASE", metric.timingBase, actionType);
	    		 srcStr = repParam(srcStr, "$METRIC_TOKEN", metric.getMetricTokenOid(), actionType);
	    		 srcStr = repParam(srcStr, "$THRESHOLDS", formatMetricThresholds(metric, actionType), actionType);
	    		 srcStr = repParam(srcStr, "$URL_PREFIX", Util.GUIUrlPrefix, actionType);
	    		 
	    		 srcStr = repParam(srcStr, "$LAUNCH_IN_CONTEXT" , generateLaunchInContext(metric), actionType);
	    		 return srcStr;
	    	 }
	    	 catch (Exception e) {
	    		 rLogger.log(2, "3570242", "Dynamic parameters translation failed to translate all parameters. Some of parameters will remain untranslated. Partial string is %s. See Inform Alerts FocalPoint trace file for more details.", new Object[] { srcStr });
	    		 rLogger.log(4, "3570242", "", new Object[] { srcStr }, e);
	    		 return srcStr;
	    	 }
	     }

	 /** Generate $LAUNCH_IN_CONTEXT html code.
	  */
	 private String generateLaunchInContext(Metric metric){
		 boolean useHtml = true;
		 String launchInContext = "";
			
		 TableConsts tConst = new TableConsts(useHtml);

		 launchInContext = tConst.whatToDoNext;	
		
		List<String> envs = InstanceAppCache.getInstance().getInstanceEnvironments(Integer.parseInt( metric.instanceId));
		if (envs != null)
			for (String env : envs) {
				//last sample
				launchInContext += tConst.lineBreak
				+ tConst.lineLaunchPrefix
				+ "Investigate <a href=\""
				+ getLaunchInContextUrl(false, metric.instanceId, env, metric)
				+ "\">last sample </a> metric values in application " + env
				+ tConst.lineLaunchPostfix;
				
				//Historical
				launchInContext += tConst.lineLaunchPrefix
				+ "Investigate <a href=\""
				+ getLaunchInContextUrl(true, metric.instanceId, env, metric)
				+ "\">exceeded threshold</a> at " + getDateFormat(metric.actualSampleTime) + " in application " + env
				+ tConst.lineLaunchPostfix;
			}		
		return launchInContext;
	 }

	 /**
	  * Generate url request to the launch page
	  * @param reqForHistory
	  * @param instance_Id
	  * @param env
	  * @param metric
	  * @return
	  */
	 private String getLaunchInContextUrl(boolean reqForHistory, String instance_Id, String env, Metric metric){

		 String url;
		 // A null connection for the instance and environment would throw here.
		 InstanceAppCache.InstanceConnection con = InstanceAppCache.getInstance().getInstanceConnectionToEnvironment(instance_Id, env);
		 int environmentId = con.getEnvironmentId();
		 int mainEnvId = con.getMainEnvironmentId();
		 int apptierId = con.getApptierId();
		 String sampleIdClause;
		 // Only the history link selects a sample id and a time; the live link opens the current
		 // view.
		 if(reqForHistory)
			 sampleIdClause = "&timeBar.SAMPLE_ID=44&";
		 else
			 sampleIdClause = "&";
		 
		 // The tree key is instanceId * 1,000,000 + metricId; for example 12 and 345 give
		 // 12000345. It is a long, so it is printed as a plain integer.
		 long instanceIdInt = Integer.parseInt(instance_Id);
		 long selectedItemInTreeKey = instanceIdInt * 1000000L + Integer.parseInt(metric.metricId);
		 //start making the url string
		 if (reqForHistory){
			 url = Util.GUIUrlPrefix
			 + "/i3/launch.htm?u=1&lpc=TP&envid="
			 + mainEnvId
			 + "&apptierID="
			 + apptierId
			 + "&lwc=Alerts"
			 + sampleIdClause
			 + "applicationId="
			 + environmentId
			 + "&selectedItemInTree="
			 + selectedItemInTreeKey
			 + "&setMoreSigns=true"
			 + "&selectedTreeItemType=metric"
			 + "&selectedTreeItemInstanceId="
			 + instance_Id
			 + "&selectedTreeItemApptierId="
			 + apptierId
			 + "&selectedTreeItemIndicatorId="
			 + metric.metricId
			 + "&timeToSelect="
			 + metric.sampleRangeEnd
			 + "&e=1";
		 }
		 else{
		//assume current (live)
				url = Util.GUIUrlPrefix
		+ "/i3/launch.htm?u=1&lpc=TP&envid="
		+ mainEnvId
		+ "&apptierID="
		+ apptierId
		+ "&lwc=Alerts"
		+ sampleIdClause
		+ "applicationId="
		+ environmentId
		+ "&selectedItemInTree="
		+ selectedItemInTreeKey
		+ "&setMoreSigns=true"
		+ "&selectedTreeItemType=metric"
		+ "&selectedTreeItemInstanceId="
		+ instance_Id
		+ "&selectedTreeItemApptierId="
		+ apptierId
		+ "&selectedTreeItemIndicatorId="
		+ metric.metricId
		+ "&e=1";
      
		 }
		 return url;
	 }
	// replaces $FORMATTED_ITEMS[headers;params] with the formatted items table
	private String replaceFormattedItemsParam(String srcStr, Metric metric, String actionType)
	{
		// Only the first $FORMATTED_ITEMS[headers;params] occurrence is expanded. The text must
		// contain ']' after it and '[' and ';' inside the brackets, or substring throws and the
		// whole translation stops at this first step.
		if (srcStr.contains("$FORMATTED_ITEMS")) {
			String subString = srcStr.substring(srcStr.indexOf("$FORMATTED_ITEMS"));
			// Example: "$FORMATTED_ITEMS[Size,Owner;$ITEM_VAL_1,$ITEM_VAL_2]" gives headers
			// {"Size","Owner"} and params {"$ITEM_VAL_1","$ITEM_VAL_2"}.
			String target = subString.substring(0, subString.indexOf("]") + 1);
			String dynamicHeadersStr = target.substring(target.indexOf('[') +1, target.indexOf(';'));
			String[] dynamicHeaders = dynamicHeadersStr.split(",");
			String dynamicParamsStr = target.substring(target.indexOf(';') +1, target.length() - 1);
			String[] dynamicParams = dynamicParamsStr.split(",");
			String manipulated = formatTableValues(metric,  actionType, dynamicParams, dynamicHeaders);
			srcStr = srcStr.replace(target, manipulated);
		}
		return srcStr;
	}

	/**
	 * convert time to normal date format
	 * @param date
	 * @return
	 */
	public String getDateFormat(String date){

		// "0" is the "never set" marker for these times; other values are epoch milliseconds
		// shifted by the I3 time sync.
		if(date.equals("0")) return "N/A";
		return PsDateFormat.format(new Date(Long.parseLong(date) + Util.syncI3Time()));
	}

	private String getMinValue() {
		if (this.minValue == null)
		{
			return "N/A";
		} else {
			return this.minValue;
		}
	}

	private String getSampleReason() {
		if(sampleReason.equalsIgnoreCase("RSP"))
			return "Resample";
		if(sampleReason.equalsIgnoreCase("SCH"))
			return "Scheduled";
		if(sampleReason.equalsIgnoreCase("RAS"))
			return "Resample-As-Startup";
		if(sampleReason.equalsIgnoreCase("STR"))
			return "Startup";
		if(sampleReason.equalsIgnoreCase("RBD"))
			return "Resample-By-Demand";

		return sampleReason;
	}

	/**
	 * Builds one item per sampled row from this metric, or from every son of a parent. Each row's
	 * names are taken across the per-name arrays, and the son's influence flags are shared, not
	 * copied.
	 */
	public List<MetricItem> getAllItems(Metric metric)
	{
		List<MetricItem> returnVal = new ArrayList<MetricItem>();

		if (metric.isList.equalsIgnoreCase("N")){
			return returnVal;
		}

		//metric is a list
		if (metric.metricType.equals(PARENT_SAMPLE) || metric.metricType.equals(PARENT_SON_SAMPLE)){			

			Iterator<Metric> iter = metric.getSons().values().iterator();
			while(iter.hasNext()) {

				Metric sonMetric = iter.next();

				// Relies on ItemNames, ItemValue and ItemStatus holding at least ItemCount
				// entries, as updateSample sets them.
				for (int i = 0; i < sonMetric.ItemCount; i++){

					ArrayList<String> itemNames = new ArrayList<String>(NUMBER_OF_SUPPORTED_ITEMS);
					for (int idx = 0; idx<sonMetric.numOfItemNames; idx++){
						itemNames.add(sonMetric.ItemNames.get(idx)[i]);
					}
					MetricItem newItem = new MetricItem(sonMetric.metricName,
							itemNames,
							sonMetric.numOfItemNames,
							sonMetric.ItemValue[i],
							Integer.parseInt(sonMetric.ItemStatus[i]),
							sonMetric.isItemInfluenceChange);
					returnVal.add(newItem);

				} //one item
			} //for each son
		} //if (metric.metricType.equals(PARENT_SAMPLE) || metric.metricType.equals(PARENT_SON_SAMPLE))
		else //no sons - must be regular
		{
			for (int i = 0; i < metric.ItemCount; i++){

				ArrayList<String> itemNames = new ArrayList<String>(NUMBER_OF_SUPPORTED_ITEMS);
				for (int idx = 0; idx<metric.numOfItemNames; idx++){
					itemNames.add(metric.ItemNames.get(idx)[i]);
				}
				MetricItem newItem = new MetricItem(metric.metricName,
						itemNames,
						metric.numOfItemNames,
						metric.ItemValue[i],
						Integer.parseInt(metric.ItemStatus[i]),
						metric.isItemInfluenceChange);
				returnVal.add(newItem);
			}
		} //else     

		//$FORMATTED_ITEMS - items should be sorted:
		returnVal = sortItems(returnVal);

		return returnVal;
	}

	/**
	 * Copies into an array because Arrays.asList on it gives a fixed-size list; on any failure,
	 * such as a value that is not a number, the unsorted list is returned.
	 */
	private List<MetricItem> sortItems(List<MetricItem> MetricItems){
		try{
			ArrayList<MetricItem> sortedItems = new ArrayList<MetricItem>();
			MetricItem[] mi = new MetricItem[MetricItems.size()];
			sortedItems.addAll(MetricItems);
			sortedItems.toArray(mi);
			Arrays.sort(mi);
			return Arrays.asList(mi);
		} catch(Exception e) {
			FocalController.rLogger.finer("Metric.sortItems: Internal Error while trying to sort $Items.");
			return MetricItems;
		}
	}

	/**
	 * @param metric
	 */
	private String formatThresholdsForSnmp(Metric metric)
	{
		String result = "";
		if (metric.metricType.equals(PARENT_SAMPLE) || metric.metricType.equals(PARENT_SON_SAMPLE))
		{
			Iterator<Metric> iter = metric.getSons().values().iterator();
			while(iter.hasNext()) 
			{
				Metric sonMetric = iter.next();
				//metric
				result += 
					sonMetric.metricName.replace(' ', PulseSnmpConfig.getTrapDynamicParamBlankReplacer()) + " "
					+ sonMetric.warningThreshold.replace(' ', PulseSnmpConfig.getTrapDynamicParamBlankReplacer()) + " "
					+ sonMetric.criticalThreshold.replace(' ', PulseSnmpConfig.getTrapDynamicParamBlankReplacer()) + " ";									
			}
		}
		else //no sons - regular metric
		{
			result += metric.metricName.replace(' ', PulseSnmpConfig.getTrapDynamicParamBlankReplacer())
					+ " " 
					+ metric.warningThreshold.replace(' ', PulseSnmpConfig.getTrapDynamicParamBlankReplacer())
					+ " "
					+ metric.criticalThreshold.replace(' ', PulseSnmpConfig.getTrapDynamicParamBlankReplacer());
		}
		return result;
	}

	/**
	 * @param metric
	 * @return
	 */
	private String formatMetricThresholds(Metric metric, String actionType) {
		// SNMP thresholds go out as plain name, warning and critical triples with blanks replaced,
		// not as a table.
		if(actionType.equals("SNMP")){
			return formatThresholdsForSnmp(metric);
		}
		boolean useHtml = (actionType.equals(MAIL_ACTION) && Util.contentType.equals("text/html"))
		? true
				: false;

		TableConsts tConst = new TableConsts(useHtml); 

		String result = 
			TableConsts.s_emailStylesheet + 
			tConst.tblPrefix;
		result += tConst.tblHeaderPrefix +
		parseTableColumnString("Metric Name",                  30, useHtml)  +
		tConst.tblHeaderDelim +
		parseTableColumnString("Near Critical Threshold",      25, useHtml)  +
		tConst.tblHeaderDelim +
		parseTableColumnString("Critical Threshold",           25, useHtml)  +
		tConst.tblHeaderPostfix;

		result +=            		 
			parseTableColumnString(tConst.tblUnderline,  30, useHtml) + tConst.tblUnderlineDelim +
			parseTableColumnString(tConst.tblUnderline,  25, useHtml) + tConst.tblUnderlineDelim +
			parseTableColumnString(tConst.tblUnderline,  25, useHtml) + tConst.tblUnderlinePostfix;

		if (metric.metricType.equals(PARENT_SAMPLE) || metric.metricType.equals(PARENT_SON_SAMPLE)){
			Iterator<Metric> iter = metric.getSons().values().iterator();
			boolean evenRow = false;
			String rowPrefixOddEven = "";
			while(iter.hasNext()) {
				Metric sonMetric = iter.next();
				if (evenRow) {
					if (sonMetric.isEnabled.equals("Y"))
						rowPrefixOddEven = tConst.tblRowPrefix2;
					else
						rowPrefixOddEven = tConst.tblRowPrefixDisabled2;
				} else {
					if (sonMetric.isEnabled.equals("Y"))
						rowPrefixOddEven = tConst.tblRowPrefix;
					else
						rowPrefixOddEven = tConst.tblRowPrefixDisabled;
				}
				evenRow = !evenRow;
				//metric
				result +=
					rowPrefixOddEven +
					parseTableColumnString(sonMetric.metricName,                  30, useHtml)  +
					tConst.tblRowDelim +
					parseTableColumnString(sonMetric.warningThreshold,         25, useHtml)  +
					tConst.tblRowDelim +
					parseTableColumnString(sonMetric.criticalThreshold,           25, useHtml)  +
					tConst.tblRowPostfix;                                    
			} //for each
		}
		else //no sons - regular
		{	
			result +=
				tConst.tblRowPrefix +
				parseTableColumnString(metric.metricName,                  30, useHtml)  +
				tConst.tblRowDelim +
				parseTableColumnString(metric.warningThreshold,         25, useHtml)  +
				tConst.tblRowDelim +
				parseTableColumnString(metric.criticalThreshold,           25, useHtml)  +
				tConst.tblRowPostfix;
		}

		result += tConst.tblPostfix;

		// In case we are running on a script we replace all \n with underscores
		if(actionType.equals(PP_PROGRAM_ACTION) || actionType.equals(PF_PROGRAM_ACTION))
		{
			// Scripts get newlines replaced with underscores so the table stays one argument line.
			result = result.replace('\n', '_');                      
		}
		return  result;
	}//formatMetricThresholds

	// facilitates $METRIC_ALERT param for sub-metrics.
	protected String figureAlertType (int alertType){
		String result = null;
		switch(alertType) {
		case Metric.GREEN_ALERT:
			result = "Normal";
			break;
		case Metric.YELLOW_ALERT:
			result = "Near-Critical";
			break;
		case Metric.RED_ALERT:
			result = "Critical";
			break;
		default:
			result = "Alert Status Unknown";
		} //switch
		return result;
	} //figureAlertType()

	/**
	 *  If this is a PARENT it will put the metric name at the first column.
	 *  If metric is a regular LIST then the table will have the
	 *  items names' columns followed by the value and the alert status.
	 *  A non-list regular metric returns only its value, and a non-list
	 *  parent metric returns a table of its sons.
	 */
	private String formatTableValues(Metric metric, String actionType, String[] dynamicParams, String[] dynamicHeaders) {

		boolean useHtml = (actionType.equals(MAIL_ACTION) && Util.contentType.equals("text/html"))  ? true : false;
		TableConsts tConst = new TableConsts(useHtml);

		//
		// start with the head 
		//
		String result = !useHtml ? "" : TableConsts.s_emailStylesheet;
		ActionsTableHeader headers = ActionsResourceContainer.getInstance().getHeader(metric.metricId);
		
		ArrayList<String> headersArr = new ArrayList<String>(NUMBER_OF_SUPPORTED_ITEMS);
		//init
		for(int idx=0;idx<NUMBER_OF_SUPPORTED_ITEMS;idx++){
			headersArr.add(idx," ");
		}
		
		// Without configured headers, UDF metrics get "Item" as the first header and others get
		// blank headers plus a logged warning.
		if(headers == null)
		{
				// The "Item" header is inserted at index 0, pushing the blank defaults one place
				// along.
				if(metric.metricType.equals(UDF_REGULAR)){
					// UDF metrics item header would be "Item"
					headersArr.add(0,"Item");
					headers = new ActionsTableHeader(headersArr, "Value");
				}
				else{
			rLogger.log(6,
					"3570242: Email action failed to find table headers for metric "+metric.metricId+
					". Verify products/pulse/pulsefocal/actions.xml file exists and is a valid Xml file.", "", null);
		// use default headers
		headers = new ActionsTableHeader(headersArr, "Value");
				}
		}		

		if (metric.isList.equalsIgnoreCase("N")) {
			result += tConst.tblPrefix;


//	 REGULAR METRIC - is list = N
			if(metric.metricType.equals(REGULAR) || metric.metricType.equals(UDF_REGULAR)) {
				switch(metric.alert) {
				case GREEN_ALERT:
				case YELLOW_ALERT:
				case RED_ALERT:
					// Uses this object's value, not the passed metric's; they are the same on
					// every call shown.
					result += value;                      
					break;
					// Unsampled
				default:
					result += "N/A";
					break;
				}
			}
//		SON METRIC - is list = N
			else {
					// A non-list son table adds the table prefix a second time.
					result += tConst.tblPrefix;
				if(headers.Value.equals("") || headers.Value.equals("NULL")) {
					headers.Value = "Value";
				}
				// First Row - start
				result +=
					tConst.tblHeaderPrefix +
					parseTableColumnString("Sub-metric name",  30, useHtml)  +
					tConst.tblHeaderDelim +
					parseTableColumnString(headers.Value,   10, useHtml)  +
					tConst.tblHeaderDelim +
					parseTableColumnString("Alert Status",  13, useHtml)  +
					tConst.tblHeaderPostfix;
				result +=
					parseTableColumnString(tConst.tblUnderline,  30, useHtml)  +
					tConst.tblUnderlineDelim +
					parseTableColumnString(tConst.tblUnderline,  10, useHtml)  +
					tConst.tblUnderlineDelim +
					parseTableColumnString(tConst.tblUnderline,  13, useHtml)  +
					tConst.tblUnderlinePostfix;
				Iterator<Metric> iter = metric.getSons().values().iterator();
				boolean evenRow = false;
				String rowPrefixOddEven = "";
				while(iter.hasNext()) {
					Metric sonMetric = iter.next();
					if (evenRow) {
						if (sonMetric.isEnabled.equals("Y"))
							rowPrefixOddEven = tConst.tblRowPrefix2;
						else
							rowPrefixOddEven = tConst.tblRowPrefixDisabled2;
					} else {
						if (sonMetric.isEnabled.equals("Y"))
							rowPrefixOddEven = tConst.tblRowPrefix;
						else
							rowPrefixOddEven = tConst.tblRowPrefixDisabled;
					}
					evenRow = !evenRow;
					result +=
						rowPrefixOddEven +
						parseTableColumnString(sonMetric.metricName,                  30, useHtml)  +
						tConst.tblRowDelim +
						parseTableColumnString(sonMetric.value,                       10, useHtml)  +
						tConst.tblRowDelim +
						parseTableColumnString(figureAlertType(sonMetric.alert),  13, useHtml)  +
						tConst.tblRowPostfix;
				}
				result += tConst.tblPostfix;
			} //else
		} //if is_list = N
		//else is_list = Y
		else {
			result += tConst.tblPrefix;          
			boolean parentMetric = false;
			// For a list, "No Items" replaces the whole table, including any stylesheet already
			// added.
			if(metricItems.isEmpty()) {
				return "No Items";
			}
			// a parent metric has a different table format (with the metric name column).
			if (metric.metricType.equals(PARENT_SAMPLE) || metric.metricType.equals(PARENT_SON_SAMPLE)){
				parentMetric = true;
			}
			if(parentMetric){
				result += tConst.tblHeaderPrefix +
				parseTableColumnString("Item Type", 30, useHtml)  +
				tConst.tblHeaderDelim;
				// The 46 name-column width is split evenly among the names: three names get 15
				// characters each. Zero names would divide by zero.
				for(int i =0;i<metric.numOfItemNames;i++)
					result += parseTableColumnString(headers.getHeader(i),  46/metric.numOfItemNames, useHtml)  +
					tConst.tblHeaderDelim;
				result += parseTableColumnString(headers.getValueHeader(),                      10, useHtml)  +
				tConst.tblHeaderDelim +
				parseTableColumnString("Alert Status",                  13, useHtml)  +
				tConst.tblHeaderPostfix;    
				// prepare underline before rows...
				result +=
					parseTableColumnString(tConst.tblUnderline,  30, useHtml)  + tConst.tblUnderlineDelim +
					parseTableColumnString(tConst.tblUnderline,  46, useHtml)  + tConst.tblUnderlineDelim +
					parseTableColumnString(tConst.tblUnderline,  10, useHtml)  + tConst.tblUnderlineDelim +
					parseTableColumnString(tConst.tblUnderline,  13, useHtml)  + tConst.tblUnderlinePostfix;                    	
			}
			else {
				result += tConst.tblHeaderPrefix;
				for(int i =0;i<metric.numOfItemNames;i++)
					result += parseTableColumnString(headers.getHeader(i),  63/metric.numOfItemNames, useHtml)  +
					tConst.tblHeaderDelim;  
				//headers for dynamic params
				if (dynamicHeaders != null)
				{
					for(int i =0; i < dynamicHeaders.length; i++){
						result += parseTableColumnString(dynamicHeaders[i], 63 / dynamicHeaders.length, useHtml)  + tConst.tblHeaderDelim; 
					}
				}
				result +=   parseTableColumnString(headers.getValueHeader(),                      10, useHtml)  +
				tConst.tblHeaderDelim +
				parseTableColumnString("Alert Status",                  13, useHtml)  +
				tConst.tblHeaderPostfix;
				// prepare underline before rows...
				result +=
					parseTableColumnString(tConst.tblUnderline,  126, useHtml)  + tConst.tblUnderlineDelim +
					parseTableColumnString(tConst.tblUnderline,      10, useHtml)  + tConst.tblUnderlineDelim +
					parseTableColumnString(tConst.tblUnderline,      13, useHtml)  + tConst.tblUnderlinePostfix;                    
			}

			Iterator<MetricItem> iter = metricItems.iterator();
			boolean evenRow = false;
			String rowPrefixOddEven = "";
			while(iter.hasNext()) {
				if (evenRow) {
					rowPrefixOddEven = tConst.tblRowPrefix2;
				} else {
					rowPrefixOddEven = tConst.tblRowPrefix;
				}
				evenRow = !evenRow;
				
				MetricItem item = iter.next();

				if(parentMetric){
					result += 
						rowPrefixOddEven +
						parseTableColumnString(item.getMetricName(),   30, useHtml)  + // column width of 30 char
						tConst.tblRowDelim;
					for(int i=1;i<=metric.numOfItemNames;i++)
						result += parseTableColumnString(item.getItemName(i-1),  46/metric.numOfItemNames, useHtml)  + tConst.tblRowDelim; 
					result +=
						parseTableColumnString(item.getItemValue(),                  10, useHtml)  +   // further two columns
						tConst.tblRowDelim +
						parseTableColumnString(figureAlertType(item.getItemStatus()),  13, useHtml)  +
						tConst.tblRowPostfix;
				}
				else {
					result += rowPrefixOddEven;
					for(int i=0;i<metric.numOfItemNames;i++)
						result += parseTableColumnString(item.getItemName(i),  63/metric.numOfItemNames, useHtml)  + tConst.tblRowDelim;
					if (dynamicParams != null) {
						for(int i=0; i < dynamicParams.length;i++){
						    //replace the dynamic parameters ($ITEM_VAL_1 family) in $FORMATTED_ITEMS with proper values
							String itemValText = replaceItemNamesInText(dynamicParams[i], item, metric.numOfItemNames, actionType);
							result += parseTableColumnString(itemValText,  63/dynamicParams.length, useHtml)  + tConst.tblRowDelim;
						}
					}
					result +=
						parseTableColumnString(item.getItemValue(),                  10, useHtml)  +   // further two columns
						tConst.tblRowDelim +
						parseTableColumnString(figureAlertType(item.getItemStatus()),  13, useHtml)  +
						tConst.tblRowPostfix;
				}
			}

			result += tConst.tblPostfix;
		}

		result= result.trim();
		return result;

	} //formatTableValues()
	
	/**
	 * $ITEM_VAL_n is 1-based and maps to item name index n-1. Names are replaced from 1 upward, so
	 * with ten names "$ITEM_VAL_10" is first consumed as "$ITEM_VAL_1" followed by "0".
	 */
	String replaceItemNamesInText(String origString, MetricItem item, int numOfItems, String actionType){
		String replacedStr = origString;
		for(int i = 1; i <= numOfItems; i++) {
			String paramToReplace = "$ITEM_VAL_" + i;
			replacedStr = repParam(replacedStr,paramToReplace, item.getItemName(i - 1), actionType);
		}
		return replacedStr;
		
	}
	
	// formats the values for sending in program action (send all of the items, and delimiter between items)
	private String formatValuesForProgram(Metric metric){
		String result = "";
		String addition = "";
		if (!metric.isList.equalsIgnoreCase("N")) {
			//metric is a list
			boolean parentMetric = false;

			if(metricItems.isEmpty()) return result; 

			if (metric.metricType.equals(PARENT_SAMPLE) || metric.metricType.equals(PARENT_SON_SAMPLE)){
				parentMetric = true;
			}

			Iterator<MetricItem> iter = metricItems.iterator();
			while(iter.hasNext()) {            
				MetricItem item = iter.next();
				/*
				 * Every item is followed by Util.itemsDelimiterForProgram.
				 */
				if (parentMetric){ // metric name is added for parent metrics
					addition = item.getMetricName() + " ";
					for(int idx=0;idx<item.getnumOfItems();idx++)
						addition += item.getItemName(idx)+" ";
					addition += item.getItemValue() + " " + figureAlertType(item.getItemStatus()) + Util.itemsDelimiterForProgram + " ";
				}
				else { //regular metric 
					addition = "";
					for(int idx=0;idx<item.getnumOfItems();idx++)
						addition += item.getItemName(idx)+" ";
					addition += item.getItemValue() + " " + figureAlertType(item.getItemStatus()) + Util.itemsDelimiterForProgram + " ";
				}
				
				/* exceeded the allowed number of chars */
				if(result.length() + addition.length() > Util.actionManagerProgramLengthLimit) {
					/* STOP */
					if (FocalController.rLogger.finerActive())
						rLogger.finer("3570041: User Program action on instance-(" + instanceName + "): $ITEMS exceeded its limit (" + Util.actionManagerProgramLengthLimit + "). The rest of the items will be omitted.");
					break;
				}
				//add to final
				result += addition;
			}
		} //if (!metric.isList.equalsIgnoreCase("N"))
		else {//not a list
			// REGULAR METRIC - is list = N
			if(metric.metricType.equals(REGULAR) || metric.metricType.equals(UDF_REGULAR)) {
				switch(metric.alert) {
				case GREEN_ALERT:
				case YELLOW_ALERT:
				case RED_ALERT:
					result += value;                      
					break;
					// Unsampled
				default:
					result += "N/A";
					break;
				}
			}
//			SON METRIC - is list = N
			else { 
				// Non-list son output returns untrimmed, ending with a delimiter and a space.
				result = "";
				Iterator<Metric> iter = metric.getSons().values().iterator();
				while(iter.hasNext()) {
					Metric sonMetric = iter.next();
					addition += (sonMetric.metricName+" "+sonMetric.value + " "+ figureAlertType(sonMetric.alert) + Util.itemsDelimiterForProgram + " ");
				} //for
				result = addition;
				return result;
			}
		} //else
		result= result.trim();
		return result;

	} //formatValuesForProgram()

	/**
	 * Formats the values of the metric for SNMP, with a leading identification.
	 * @param metric
	 * @return
	 */
	public String formatValuesForSnmp(Metric metric) {    
		String result = "";
		String addition = "";
		if (!metric.isList.equalsIgnoreCase("N")) {
			//metric is a list
			boolean parentMetric = false;           
			if (metric.metricType.equals(PARENT_SAMPLE) || metric.metricType.equals(PARENT_SON_SAMPLE)){
				parentMetric = true;
			}
			Iterator<MetricItem> iter = metricItems.iterator();
			result += "Items:";
			while(iter.hasNext()) {            
				MetricItem item = iter.next();
				if (parentMetric){ // metric name is added for parent metrics
					// blanks in names are replaced by the trap blank replacer
					addition = item.getMetricName().replace(' ', PulseSnmpConfig.getTrapDynamicParamBlankReplacer()) + " ";
					for(int idx=0;idx<item.getnumOfItems();idx++)
						addition += item.getItemName(idx).replace(' ', PulseSnmpConfig.getTrapDynamicParamBlankReplacer())
						+ PulseSnmpConfig.getTrapItemNamesDelimiter();                
					// value is sent as int
					addition += " "+java.lang.Float.valueOf(item.getItemValue()).intValue()+ " " + getStatusAlertSNMPString(item.getItemStatus()) + " ";
				}
				else {             
					addition = "Item ";                                //regular
					for(int idx=0;idx<item.getnumOfItems();idx++)
						addition += item.getItemName(idx).replace(' ', PulseSnmpConfig.getTrapDynamicParamBlankReplacer())
						+ PulseSnmpConfig.getTrapItemNamesDelimiter();
					// value is sent as int
					addition += " "+java.lang.Float.valueOf(item.getItemValue()).intValue()+" " + getStatusAlertSNMPString(item.getItemStatus()) + " ";
				}
				
				/* exceeded the trap size */
				if(result.length() + addition.length() > PulseSnmpConfig.getTrapSize()) {
					/* STOP */
					if (FocalController.rLogger.finerActive())
						rLogger.finer("3570041: Snmp Trap action on instance-(" + instanceName + "): $ITEMS exceeded its limit (" + PulseSnmpConfig.getTrapSize() + "). The rest of the items will be omitted.");
					break;
				}
				//add to final
				result += addition;
			}
		} //if (!metric.isList.equalsIgnoreCase("N"))
		else {//not a list
			// REGULAR METRIC - is list = N
			if(metric.metricType.equals(REGULAR) || metric.metricType.equals(UDF_REGULAR)) {
				switch(metric.alert) {
				case GREEN_ALERT:
				case YELLOW_ALERT:
				case RED_ALERT:
					result += "Value:"+value;
					break;
					// Unsampled
				default:
					result += "Value:"+"N/A";
					break;
				}
			}
//			SON METRIC - is list = N
			else { 
				result = "Values:";
				Iterator<Metric> iter = metric.getSons().values().iterator();
				while(iter.hasNext()) {
					Metric sonMetric = iter.next();
					addition += (sonMetric.metricName+" "+sonMetric.value + getStatusAlertSNMPString(sonMetric.alert) + " ").toString();
				} //for
				result += addition;
			}
		} //else
		result= result.trim();
		return result;

	} //formatValuesForSnmp()
	
	public  String getMetricTokenOid() {
	    return ".1.3.6.1.4.1.2608.1000.8." + technologyId + 
	    "." + instanceId +
	    "." + metricId;
	}
	
	/**
	 * Plain text is cut or padded with blanks to exactly desiredLength: "Disk" at width 6 becomes
	 * "Disk  ". HTML output only escapes '<' and '>' and ignores the width.
	 */
	private String parseTableColumnString(String originalString, int desiredLength, boolean useHtml) {
		if (useHtml) {
			originalString = new EnhancedString(originalString).replaceAll("<", "&#60;");
			originalString = new EnhancedString(originalString).replaceAll(">", "&#62;");
			return originalString;
		} else {
			int i = 0;
			StringBuffer sb = new StringBuffer(desiredLength);
			for (i = 0; i < originalString.length() && i < desiredLength; i++) {
				sb.append(originalString.charAt(i));
			}
			for (; i < desiredLength; i++) {
				sb.append(' ');
			}
			return sb.toString();
		}
	}
	
	public String getStatusAlertString(int status)  {
		switch(status) {
		case GRAY_ALERT:
			return  "Unsampled";
		case GREEN_ALERT:
			return  "Normal";
		case YELLOW_ALERT:
			return  "Near Critical";
		case RED_ALERT:   
			return  "Critical";
		default:  
			return  "UNSAMPLED";
		} //switch        
	} //getStatusAlertString()        

	public String getStatusAlertSNMPString(int status)  {
		switch(status) {
		case Metric.GRAY_ALERT:
			return  "Unsampled";
		case Metric.GREEN_ALERT:
			return  "Normal";
		case Metric.YELLOW_ALERT:
			return  "Near_Critical";
		case Metric.RED_ALERT:   
			return  "Critical";
		default:  
			return  "UNSAMPLED";
		} //switch        
	} //getStatusAlertSNMPString() 
	
	
	public String getValueStringByAlert(int status) {
		// A value of -9999 in any of these three forms is treated as "no value" and reported as
		// N/A.
		if(this.value.equals("-9999.00")||
				this.value.equals("-9999.0")||
				this.value.equals("-9999")) return "N/A";

		switch(status) {
		case Metric.GREEN_ALERT:
		case Metric.YELLOW_ALERT:
		case Metric.RED_ALERT:   
			return this.value;
		default:  
			return "N/A";
		} //switch
	} //getValueStringByAlert()
	
	
	public String getValueStringForActions(Metric metric, String actionType) {
		if (actionType.equals(SNMP_ACTION)){
			return this.formatValuesForSnmp(metric);	
		} else if (actionType.equals(PP_PROGRAM_ACTION) || actionType.equals(PF_PROGRAM_ACTION)) {
			return this.formatValuesForProgram(metric);
		} else {
			return this.formatTableValues(metric, actionType, null, null);
		}
	}
	
	// in process status as string for action parameters
	public String getInProcessStatusString(int status)
	{
		switch(status)
		{
		case IN_PROCESS_STATUS_OPEN :
			return  "Open";
		case IN_PROCESS_STATUS_IN_PROCESS :
			return  "Investigation";
		case IN_PROCESS_STATUS_CLOSE :
			return  "Closed";
		default:
			return "N/A";
		}
	}

	//for use in comparing the status string and metric status
	public int getInProcessStatusNumber(String status)
	{
		// Anything other than CLOSE or OPEN, including unknown text, maps to in process.
		if(status.equalsIgnoreCase("CLOSE"))
			return IN_PROCESS_STATUS_CLOSE;
		else if(status.equalsIgnoreCase("OPEN"))
			return IN_PROCESS_STATUS_OPEN;
		else
			return IN_PROCESS_STATUS_IN_PROCESS;
	}



	/**
	 * Order matters: prevStatus takes the old alert before the new one is parsed, and the
	 * unchanged-status counter and the handled flags are updated before any action is checked.
	 */
	public synchronized void updateSample(Elements elements, boolean builtItems) {

		prevStatus = alert;
		alert = Integer.parseInt(elements.alert);

		if (elements.status != null )
		{
			inProcessStatus = Integer.valueOf(elements.status);

		}
		inProcessUpdateTime = elements.status_update_time;
		inProcessUpdatingUser = elements.updating_user;
		inProcessEventId = elements.event_id;

		// A status change restarts the counter at 1, not 0, so a lasting period of N is met on the
		// Nth consecutive sample with the same status.
		if (alert != prevStatus) {
			unChangedStatusCounter = 1;
			// at status change we release the actions that were preformed
			setHandledActions(prevStatus, false);
		}
		else {
			unChangedStatusCounter++;
		}


		time = actualSampleTime = elements.actual_sample_time;
		sampleRangeStart = elements.sample_range_start;
		sampleRangeEnd = elements.sample_range_end;
		sampleReason = elements.sample_reason;

		// a non-list parent sample takes its parent value
		if (elements.is_parent.equalsIgnoreCase("Y"))
		{
			if (elements.is_list.equalsIgnoreCase("N"))
			{
				if (elements.parentValue != null)
				{
					elements.value = elements.parentValue;					
				}

			}
		}

		//Truncate the value to 2 digits after the decimal point

		double newdoubleval = Double.parseDouble(elements.value)*100;

		long newintval = (new java.lang.Double(newdoubleval)).longValue();
		newdoubleval = newintval / 100.00;
		value = Double.toString(newdoubleval);


		ItemCount = Integer.parseInt(elements.total_items);

		// Name arrays are rebuilt in ItemNames on every sample, so index 0..numOfItemNames-1
		// always holds the newest arrays.
		ItemNames.clear();
		for(int item=0;item<numOfItemNames;item++) {
			ItemNames.add(item, new String[ItemCount]) ;
		}

		ItemValue = new String[ItemCount];
		ItemStatus = new String[ItemCount];

		for (int i=0;i<ItemCount;i++) {
			String[] curr = ItemNames.get(0);
			curr[i] = elements.items[i][Metric.ITEM_NAME_COLUMN];


			// The first item name comes from column 0 and the further names from column 3 onward;
			// columns 1 and 2 hold the value and status.
			for(int item=0;item<numOfItemNames-1;item++) {
				curr = ItemNames.get(item+1);
				curr[i] = elements.items[i][3+item];
			}        


			// truncate the item value to 2 digits after the decimal point
			double newItemdoubleval = Double.parseDouble(elements.items[i][Metric.ITEM_VALUE_COLUMN])*100;
			long newItemintval = (new java.lang.Double(newItemdoubleval)).longValue();        
			newItemdoubleval = newItemintval / 100.00;
			ItemValue[i] = Double.toString(newItemdoubleval);

			ItemStatus[i] = elements.items[i][Metric.ITEM_STATUS_COLUMN];


		} //end for

		// The old item list is kept before rebuilding, so the trigger-on-items test can compare
		// the previous sample with this one.
		if(builtItems) {
			List<MetricItem> oldItems = this.metricItems;
			metricItems = this.getAllItems(this);
			// this metric contains one (or more) action definitions
			//  with the 'triggeredOnItem' attribute set
			if(countActionsTriggeredOnItems > 0) {
				testItemsForAction(oldItems);
			}
		}
	} //updateSample

	/**
	 * set actionHandle to handleFlag for actions with alert status <= alertParameter
	 */
	public synchronized void setHandledActions(int alertParameter, boolean handleFlag) {

		Iterator<ActionDefinition> iter = actionDefinitions.iterator();    // run through out all the metric's actions

		while ( iter.hasNext() ) {
			ActionDefinition actionDefinition = iter.next();

			// Affects every definition whose level is at or below alertParameter; a non-numeric
			// level throws.
			if(alertParameter >= Integer.parseInt(actionDefinition.m_alertStatus)) {
				actionDefinition.m_actionHandled = handleFlag;
			}
		}
	}

	/**
	 * replace all the appearance of a specific parameter,
	 * with another parameter.
	 */
	private String repParam(String str, String ParamName, String ParamValue, String actionType) {

		String[] val = {ParamValue};
		return repParam(str, ParamName, val, actionType);
	}
	/**   
	 * replace all the appearance of a specific parameter,
	 * with another parameter.
	 * for each appearance a different value according to the count of the replacing
	 * parameter_value_array, in a round robin manner.
	 */
	private String repParam(String str, String ParamName, String[] ParamValue, String actionType) {
		int pos;
		int i = 0;
		// Scans an upper-cased copy of the string, so lower-case placeholders match too, but only
		// because the parameter names are upper case; the match position is then used to cut the
		// original string. The loop runs until no placeholder is left, so a value that itself
		// contains its own placeholder name never ends.
		while ((pos = EnhancedString.upper(str).indexOf(ParamName)) >= 0) {

			// A null or empty value array is replaced by one holding "???" at the current index,
			// so every remaining occurrence prints "???"; this relies on i being 0 at that point,
			// which holds because i wraps back to 0 after every pass through a one-element array.
			if (null == ParamValue) {
				ParamValue = new String[i+1];
				ParamValue[i] = "???";
			} else if (0 == ParamValue.length) {
				ParamValue = new String[i+1];
				ParamValue[i] = "???";
			}

			if (actionType.equalsIgnoreCase(SNMP_ACTION))
			{
				// For SNMP, $ITEMS and $THRESHOLDS arrive already formatted with their blanks
				// replaced where needed, so they are inserted as is; the separating blanks between
				// their fields must survive.
				if(ParamName.equals("$ITEMS") || ParamName.equals("$THRESHOLDS")){                     
					str = str.substring(0, pos).
					concat(ParamValue[i]).concat(str.substring(pos+ParamName.length()));
				} else {
					// Any other SNMP value has its blanks replaced by the trap blank replacer, so
					// each value stays a single token in the trap text.
					str = str.substring(0, pos).
					concat(ParamValue[i].replace(' ', PulseSnmpConfig.getTrapDynamicParamBlankReplacer())).
					concat(str.substring(pos+ParamName.length()));
				}
			}
			else if (actionType.equalsIgnoreCase(MAIL_ACTION) || actionType.equalsIgnoreCase(MSGBOX_ACTION) || actionType.equalsIgnoreCase(MOM_ACTION)){
				str = str.substring(0, pos).concat(ParamValue[i]).concat((new StringBuffer().append("").append(str.substring(pos+ParamName.length())).toString()));
			}
			else {
				// program actions get quoted values
				str = str.substring(0, pos).
				concat((new StringBuffer().append("\"").append(ParamValue[i]).append("\"").toString())).
				concat((new StringBuffer().append(" ").append(str.substring(pos+ParamName.length())).toString()));
			}

			// Values are used round robin: with three values and five occurrences the occurrences
			// get values 0,1,2,0,1.
			i++;
			if (i >= ParamValue.length) {
				i = 0;
			}
		}
		return str;
	}


	/*Misc. functions*/
	public int getDisplayType() {
		return displayType;
	}

	public int getAlert() {
		return alert;
	}

	public int getPrevStatus() {
		return prevStatus;
	}

	// get event id of the alert
	public String getEventID() {
		return inProcessEventId;
	}
	
	/**
	 * Sets the current In Process status from the given element.
	 */
	public int setInProcessStatus(Elements element)
	{
		inProcessStatus = Integer.valueOf(element.status);
		inProcessUpdateTime = element.status_update_time;
		inProcessUpdatingUser = element.updating_user;
		inProcessEstimatedTime = element.estimated_process_time;
		return 1;                
	}

	public void setMetricType(String metric_Type) {
		metricType = metric_Type;
				
	}

	public String getMetricType() {		
		return metricType;
	}

	/**
	 * Set Sons... this is the parent metric...
	 */
	public void setSons(Map<String, Metric> sons) {
		m_sons = sons;
		
	}

	/**
	 * Return the map of Sons (Key= metricId, Value=Metric).
	 */
	public Map<String, Metric> getSons() {

		return m_sons;
	}

	/**
	 * Reset the Metric's status.
	 */
	void shutdown() {

		// Reset the status of the Metric.
		alert = GRAY_ALERT;
		value = "0";

		if (historicalData != null)
			historicalData.clear();        
	}


	/**
	 * Hold the historical data for each metric...
	 */
	public static class Sample {

		protected long sampleTime = 0;
		protected byte alert = 0;

		public Sample(long sample_Time, byte alertParameter) {
			sampleTime = sample_Time;
			alert = alertParameter;

		}

		public long getSampleTime() {
			return sampleTime;
		}

		public byte getAlert() {
			return alert;
		}

	}// class Sample

	public void updateHistory(Elements element, long currentTime) {

		historicalData.updateHistory(currentTime, element);
	}




	/**
	 * Hold a list of all the metric's samples.
	 */
	public class HistoricalData {

		protected List<Sample> samplesList = new LinkedList<Sample>();

		/**
		 * This function removes old samples.
		 */
		public synchronized void  updateHistory(long currentTime, Elements element) {

			// The severeHistory is the most severe status received in the time frame.
			byte severeHistory = -1;
			int numCriticalEvents = 0; // red
			int numNearCriticalEvents = 0; // yellow
			int numNormalEvents = 0; // green

			byte newSampleAlert = Byte.parseByte(element.alert);

			long sampleTime = Long.parseLong(element.sample_range_end);
			
			String elementSampleReason = element.sample_reason;

			if (!elementSampleReason.equalsIgnoreCase("RSP"))
				addSample(sampleTime, newSampleAlert);

			Iterator<Sample> iter = samplesList.iterator();
			while (iter.hasNext()) {

				Sample sample = iter.next();

				// Remove outdated elements
				if (sample.getSampleTime() < (currentTime - Util.historicalTimeFrame)) {
					iter.remove();
					continue;
				}

				// calculate the info from history:
				byte currentSampleAlert = sample.getAlert();
				switch (currentSampleAlert) {
				case Metric.GREEN_ALERT:
					numNormalEvents++;
					break;
				case Metric.YELLOW_ALERT:
					numNearCriticalEvents++;
					break;
				case Metric.RED_ALERT:
					numCriticalEvents++;
				}
			}

			// Historical data status assume the most severe status
			if (numCriticalEvents > 0)
				severeHistory = RED_ALERT;
			else if (numNearCriticalEvents > 0)
				severeHistory = YELLOW_ALERT;
			else if (numNormalEvents > 0)
				severeHistory = GREEN_ALERT;
			else
				severeHistory = GRAY_ALERT;

			element.critical_event = String.valueOf(numCriticalEvents);
			element.near_critical_event = String.valueOf(numNearCriticalEvents);
			element.normal_event = String.valueOf(numNormalEvents);
			element.severe_history = String.valueOf(severeHistory);

			// The element sent on carries the in-process state kept by this metric. A new event id
			// is asked for only when none is known yet.
			element.status = String.valueOf(inProcessStatus);
			element.updating_user = inProcessUpdatingUser;
			element.status_update_time = inProcessUpdateTime;
			element.estimated_process_time = inProcessEstimatedTime;

			element.event_id = inProcessEventId;
			if (element.event_id == null) {
				DataController.setEventID(element);
			}
		}


		

		/**
		 * Adds a sample to the samplesList
		 */
		public synchronized void addSample(long sampleTime,
				byte alert) {

			Sample sample = new Sample(sampleTime, 
					alert);

			samplesList.add(sample);
		}//addSample

		public synchronized void clear() {
			samplesList.clear();            
		}

	} // End of HistoricalData

	/**
	 * A metric item: 1+ names, a value and a status.
	 */
	class MetricItem implements Comparable<MetricItem> {
		private String m_metricName;
		protected ArrayList<String> itemNames = new ArrayList<String>();
		private int m_numOfItems;
		private String im_temValue;
		int m_itemStatus;
		private ArrayList<Boolean> m_itemInfluenceChange;

		/**
		 * Compare by Status, than by value!
		 */
		public int compareTo(MetricItem b) {
			// Sorts by status descending, then by value descending. The difference is cast to int,
			// so values less than 1 apart compare equal: 5.7 and 5.2 tie.
			return (m_itemStatus == b.m_itemStatus) ? 
					// to DESC!
					(int)(Double.parseDouble(b.im_temValue) - Double.parseDouble(im_temValue)) : 
						b.m_itemStatus - m_itemStatus;      

		}

		MetricItem(String metric_Name, 
				ArrayList<String> itemNAmes, 
				int numOfItems,
				String itemValue, 
				int itemStatus,
				ArrayList<Boolean> influenceChange) {

			m_metricName = metric_Name;
			// Copies only the first numOfItems names; the passed list must hold at least that
			// many.
			for(int item=0;item<numOfItems;item++) {
				itemNames.add(item, itemNAmes.get(item)) ;
			}
			m_numOfItems = numOfItems;
			im_temValue = itemValue;
			m_itemStatus = itemStatus;
			m_itemInfluenceChange = influenceChange;
		}

		/**
		 * 
		 * @return The metric name for this Item (for SON metrics)
		 */
		public String getMetricName() {
			return m_metricName;
		}

		/**
		 * @return the name at the given index
		 */
		public String getItemNamei(int index) {            
			return itemNames.get(index);
		}

		public boolean getItemiInfluenceChange(int index) {
			return m_itemInfluenceChange.get(index).booleanValue();
		}

		/**
		 * @param idx
		 * @return the name of the ith item
		 */
		public String getItemName(int idx) {
			return itemNames.get(idx);
		}

		public int getnumOfItems() {
			return m_numOfItems;
		}

		public String getItemValue(){
			return  im_temValue;
		}

		public int  getItemStatus(){
			return m_itemStatus;
		}

	} //Class MetricItem


	/** This method formats and returns the given item of a metric for use in SNMP get action
	 * (similar to formatValuesForSnmp)
	 * @param itemNo 
	 * @param metric
	 */

	public String getSNMPGETItem(int itemNo, Metric metric) {


		String result = "";
		String addition = "";

		List<MetricItem> metricItemsParameter = metric.metricItems;

		//metric is a list
		boolean parentMetric = false;

		if(metricItemsParameter.isEmpty()) return "No Items Found"; 

		if (metricType.equals(PARENT_SAMPLE) || metricType.equals(PARENT_SON_SAMPLE)){
			parentMetric = true;
		}

		// itemNo must be within the item list, or get throws; the null check covers only a null
		// element.
		MetricItem item = metricItemsParameter.get(itemNo);

		if(item == null) return null;

		if(parentMetric){ // metric name is added for parent metrics

			addition = item.getMetricName().replace(' ', PulseSnmpConfig.getGetSetDynamicParamBlankReplacer()) + " ";

			for(int idx=0;idx<item.getnumOfItems();idx++)
				addition += item.getItemNamei(idx).replace(' ', PulseSnmpConfig.getGetSetDynamicParamBlankReplacer())
				+ PulseSnmpConfig.getGetSetItemNamesDelimiter();

			addition += " "+java.lang.Float.valueOf(item.getItemValue()).intValue()+ " " + getStatusAlertSNMPString(item.getItemStatus()) + " ";

		}

		else {        	
			addition = "Item ";                                //regular

			for(int idx=0;idx<item.getnumOfItems();idx++)
				addition += item.getItemName(idx).replace(' ', PulseSnmpConfig.getGetSetDynamicParamBlankReplacer()) 
				+ PulseSnmpConfig.getGetSetItemNamesDelimiter();
			addition += " "+java.lang.Float.valueOf(item.getItemValue()).intValue()+" " + getStatusAlertSNMPString(item.getItemStatus()) +" ";
		}

		/* exceeded the number of chars  */
		if(result.length() + addition.length() > PulseSnmpConfig.getTrapSize()) {
			/* STOP */
			if (FocalController.rLogger.finerActive())
				rLogger.finer("3570041: Snmp Get item  on instance-(" + instanceName + "): exceeded its limit (" + PulseSnmpConfig.getTrapSize() + "). The rest of the items will be omitted.");

		}
		else {
			result += addition;
		}



		result= result.trim();
		return result;

	}

	/** returns the given item of a metric to the tracking class
	 * (similar to getSNMPGETItem)
	 * @param itemNo
	 * @param metric
	 * @param delimiter
	 */

	public String getTrackingItem(int itemNo, Metric metric, String delimiter) {

		String result = "";
		String addition = "";

		List<MetricItem> metricItemsParameter = metric.metricItems;

		//metric is a list
		boolean parentMetric = false;

		if(metricItemsParameter.isEmpty()) return "No Items Found"; 

		if (metricType.equals(PARENT_SAMPLE) || metricType.equals(PARENT_SON_SAMPLE)) {
			parentMetric = true;
		}

		MetricItem item = metricItemsParameter.get(itemNo);

		if(item == null) return null;

		if(parentMetric){ //added metrics name for $ITEMS

			addition = item.getMetricName().replace(' ', Util.getTrackDynamicParamBlankReplacer()) +
			Util.getTrackItemNamesDelimiter();

	         	for(int idx=0;idx<(item.getnumOfItems());idx++)
	         		addition += item.getItemName(idx).replace(' ', Util.getTrackDynamicParamBlankReplacer()) +
	         					Util.getTrackItemNamesDelimiter();

	         	// Tracking items put the truncated int value and the numeric status after the
	         	// names, separated by the record delimiter.
	         	addition += delimiter + Float.valueOf(item.getItemValue()).intValue() + delimiter + 
	         		item.getItemStatus();

		}

		else {        	
	          addition = "Item" + Util.getTrackItemNamesDelimiter();

	          for(int idx=0;idx<item.getnumOfItems();idx++)
	               addition += item.getItemName(idx).replace(' ', Util.getTrackDynamicParamBlankReplacer()) +
	            		   	Util.getTrackItemNamesDelimiter();

	          addition += delimiter + Float.valueOf(item.getItemValue()).intValue() + delimiter + 
	          item.getItemStatus();

		}

		/* exceeded the number of chars  */
		if(result.length() + addition.length() > PulseSnmpConfig.getTrapSize()) {
			/* STOP */
			if (FocalController.rLogger.finerActive())
				rLogger.finer("3570152: Tracking Get item  on instance-(" + instanceName + "): exceeded its limit (" + PulseSnmpConfig.getTrapSize() + "). The rest of the items will be omitted.");

		}

		else {
			result += addition;
		}

		result= result.trim();
		return result;

	}
	
	public String getValueString(int status)  {

		if(this.value.equals("-9999.00")||
				this.value.equals("-9999.0")||
				this.value.equals("-9999")) return "N/A";

		switch(status) {
		case GREEN_ALERT:
		case YELLOW_ALERT:
		case RED_ALERT:   
			return this.value;
		default:  
			return "N/A";
		} //switch        
	} //getValueString()

	/** clear actions of a type for a metric
	 * @param type
	 */

	public void clearActionsOfType(String type){
			
		// "%PROGRAM%" or any type ending in PROGRAM is reduced to "PROGRAM", so both PP_PROGRAM
		// and PF_PROGRAM are removed. Matching is by suffix and case sensitive: "MAIL" would also
		// remove any type ending in "MAIL".
		if(type.equalsIgnoreCase("%PROGRAM%")||type.endsWith("PROGRAM"))
			type = "PROGRAM";	
			
		List<ActionDefinition> tmpActionDefinitions = new ArrayList<ActionDefinition>();
		
		// run through the actions and remove those actions of the same type
		int size = actionDefinitions.size();
		int tmpCountActionsTriggeredOnItems = 0;

		for (int actionIndex = 0; actionIndex < size; actionIndex++) {
			ActionDefinition actionDefinition = actionDefinitions.get(actionIndex);
			String actionType = actionDefinition.getActionType();
			
			if (!actionType.endsWith(type)) {
				tmpActionDefinitions.add(actionDefinition);
				if (actionDefinition.m_triggeredOnItems)
					tmpCountActionsTriggeredOnItems++;
			}
				   
		} // for..all off metric actions                
	       
		actionDefinitions.clear();
		actionDefinitions.addAll(tmpActionDefinitions);
		countActionsTriggeredOnItems = tmpCountActionsTriggeredOnItems;

	}
	

}//Metric
