/*
 * Handles three adaptive-profiling commands (start, cancel and status) by calling an adaptive
 * manager that lives in the management plug-in and is reached only through reflection. The
 * constructor resolves the manager's singleton, its three methods and the message class once.
 * process then dispatches on the command name, and each command reads a jvmId from the request
 * document, plus more settings for start. Every command ends by querying status and writing an XML
 * reply to data, whose id attribute comes from the requestId field that process sets before
 * dispatching.
 */
package com.sydalia.javaperf.j2c.listener;

import com.sydalia.javaperf.plugin.PlugInHandle;
import com.sydalia.javaperf.plugin.PlugInID;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.communication.ServerClassDataInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class AdaptiveCommandProcessor implements NotifierCommandProcessor{
	
	private static Trace trace = Trace.getInstance(AdaptiveCommandProcessor.class);
	
	public static final String MSG_SET_AND_RUN_ADAPTIVE = "set-and-run-adaptive";
	public static final String MSG_CANCEL_ADAPTIVE = "cancel-adaptive";
	public static final String MSG_GET_ADAPTIVE_STATUS = "get-adaptive-status";
	
	public static final String ARG_JVM_ID = "jvmId";
	public static final String ARG_BUDGET = "budget";
	public static final String ARG_DURATION = "duration";
	public static final String ARG_COLLECT_DATA = "collect-data";
	
	/**
	 * Passed as the last argument on every start, so the request document does not choose this
	 * setting.
	 */
	public static final Boolean APPLY_IXP_DEFAULT = new Boolean(true);
	
	private static final String RESPONSE_TAG = "response";
	private static final String STATUS_TAG = "status";
	private static final String STEP_COUNT_TAG = "stepCount";
	private static final String TOTAL_STEPS_TAG = "totalSteps";	
	private static final String MESSAGE_TAG = "error";
	private static final String CODE_TAG = "code";
	private static final String DESCRITION_TAG = "description";
	private static final String REQUEST_ID_ATTR = "id";
	
	/**
	 * Singleton returned by the manager's getInstance; it stays null when construction fails
	 * early, which process reports as not initialized.
	 */
	private Object instance = null;
	
	private Method setAndRunAdaptive = null;
	private Method cancelAdaptive = null;
	private Method getAdaptiveStatus = null;

	private Class adaptiveMsgClass = null;
	private Constructor adaptiveMsgConstructor = null;
	private Field adaptiveMsgCode = null;
	private Field adaptiveMsgText = null;
	private Method getSeverityElementName = null;
	private Object adaptiveMsgInstance = null;
	
	/** Total steps for Management steps in adaptive Profiling */
	private int totalSteps = 4;
	
	/**
	 * Command name of the call in progress, set by process and written as the reply's id attribute
	 * by getEmptyResponse.
	 */
	private String requestId = "";
	private String jvmID = "";
	
	@SuppressWarnings("unchecked")
	public AdaptiveCommandProcessor() {
		// The classes come from the management plug-in's class loader, so this class only holds
		// Class, Method and Field handles for them. The listed argument types must match the
		// manager's signatures exactly: primitive double, int and two booleans for
		// setAndRunAdaptive. Any failure is logged and leaves the later handles null.
		try {
			PlugInHandle j2cPlugIn = PlugInManager.getInstance().getPlugInHandle(new PlugInID("com.sydalia.javaperf.j2c.management"));
			ClassLoader cl = j2cPlugIn.getPlugInClassLoader();
			Class adaptiveManagerClass = cl.loadClass("com.sydalia.javaperf.j2c.management.plugin.adaptive.AdaptiveManager");
			setAndRunAdaptive = adaptiveManagerClass.getMethod("setAndRunAdaptive", new Class[]{String.class, Double.TYPE, Integer.TYPE, Boolean.TYPE, Boolean.TYPE});
			cancelAdaptive = adaptiveManagerClass.getMethod("cancelAdaptive", new Class[]{String.class});
			getAdaptiveStatus = adaptiveManagerClass.getMethod("getAdaptiveStatus", new Class[]{String.class, List.class, List.class});

			Method newInstance = adaptiveManagerClass.getMethod("getInstance", null);
			instance = newInstance.invoke(null, null);			

			adaptiveMsgClass = cl.loadClass("com.sydalia.javaperf.j2c.management.plugin.adaptive.AdaptiveMsg");
			// Each status message string is wrapped in a message object through this String
			// constructor; msgToElement then reads code, text and severity name back from it.
			adaptiveMsgConstructor = adaptiveMsgClass.getConstructor(new Class[]{String.class});
			adaptiveMsgCode =  adaptiveMsgClass.getDeclaredField("code");
			adaptiveMsgText =  adaptiveMsgClass.getDeclaredField("text");
			getSeverityElementName = adaptiveMsgClass.getMethod("getSeverityElementName", null);
			
		} catch (Exception e) {
			trace.log(TraceLevel.ERROR, "Error while creating adaptive command processor", e);
		}
	}
	public void process(String requestId, ServerClassDataInterface data, Document input)
			throws Exception {
		if (instance == null)
			throw new Exception("Adaptive command processor not initialized");
		
		this.requestId = requestId;

		// The requestId is the command name itself; any other value is rejected.
		if (requestId.equals(MSG_SET_AND_RUN_ADAPTIVE)) {
			setAndRunAdaptive(requestId,data,input);
		} else if (requestId.equals(MSG_CANCEL_ADAPTIVE)) {
			cancelAdaptive(requestId,data,input);
		} else if (requestId.equals(MSG_GET_ADAPTIVE_STATUS)) {
			getAdaptiveStatus(requestId,data,input);
		} else {
			throw new Exception("Unknown command: " + requestId);
		}
	}
	
	private void getAdaptiveStatus(String requestId, ServerClassDataInterface data,
			Document input) throws Exception {
		
		try {
			// A missing jvmId element makes getChild return null, and the resulting
			// NullPointerException is reported as an invalid request.
			jvmID = input.getRootElement().getChild(ARG_JVM_ID).getText();
			
			List messages = new ArrayList();
			// Acts as an out-parameter: the manager may put the current step as an Integer at
			// index 0, and an empty list counts as step 0.
			List stepCountContainer = new ArrayList(1);

			//Get Management Side adaptive status
			boolean isAdaptiveRunning = (Boolean)getAdaptiveStatus.invoke(instance, new Object[] {jvmID, messages, stepCountContainer});
			int stepCount = (stepCountContainer.size() > 0 ) ? ((Integer)stepCountContainer.get(0)).intValue():0;
			
			// With DEBUG on, the response is built twice, once for the log and once for the reply.
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(TraceLevel.DEBUG,"Response for " +requestId +" " + jvmID + " - " +
					new XMLOutputter().outputString(buildStatusResponse(isAdaptiveRunning, stepCount, totalSteps, messages)));
			data.putXml(buildStatusResponse(isAdaptiveRunning, stepCount, totalSteps, messages));
		} catch (NullPointerException e) {
			throw new Exception ("Invalid request format");
		}
	}
	
	private void setAndRunAdaptive(String requestId, ServerClassDataInterface data,
			Document input) throws Exception {
		
		try {
			String jvmID = input.getRootElement().getChild(ARG_JVM_ID).getText();
			// Boolean parsing yields true only for the text true in any letter case, so other text
			// disables collection. Non-numeric budget or duration text raises
			// NumberFormatException, which is reported as an invalid request.
			Boolean enableCollection= new Boolean(input.getRootElement().getChild(ARG_COLLECT_DATA).getText());
			Double budget = new Double(input.getRootElement().getChild(ARG_BUDGET).getText());
			Integer duration = new Integer(input.getRootElement().getChild(ARG_DURATION).getText());	
			
			// The argument order follows the looked-up signature: jvm id, budget, duration,
			// collection flag, then the fixed default.
			setAndRunAdaptive.invoke(instance, new Object[] {jvmID, budget, duration, enableCollection,APPLY_IXP_DEFAULT});
			// The reply to a start is the status read right after starting, using the same input
			// document and its jvmId.
			getAdaptiveStatus(requestId,data,input);
		} catch (NullPointerException e) {
			throw new Exception ("Invalid request format",e);
		} catch (NumberFormatException e){
			throw new Exception ("Invalid request format",e);
		}
		
	}

	private void cancelAdaptive(String requestId,ServerClassDataInterface data, Document input) throws Exception {

		try {
			String jvmID = input.getRootElement().getChild(ARG_JVM_ID).getText();
			cancelAdaptive.invoke(instance, new Object[] {jvmID});
			getAdaptiveStatus(requestId,data,input);
		} catch (NullPointerException e) {
			throw new Exception ("Invalid request format");
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private Document buildStatusResponse(boolean isAdaptiveRunning, int step, int totalSteps, List messages) throws Exception {
		Document responseDoc = getEmptyResponse();
		Element rootElm = responseDoc.getRootElement();	
		
		rootElm.addContent(new Element(STATUS_TAG).setText((isAdaptiveRunning?"1":"0")));
		// The step sent is at least 1: a step of 0 from an empty container goes out as 1, while a
		// step of 3 goes out as 3.
		rootElm.addContent(new Element(STEP_COUNT_TAG).setText(String.valueOf(Math.max(step, 1))));
		rootElm.addContent(new Element(TOTAL_STEPS_TAG).setText(String.valueOf(totalSteps)));
		
		// Each entry is cast to String before being wrapped in a new message object, and each
		// becomes its own child element.
		for (Iterator itr = messages.iterator(); itr.hasNext();) {
			Object adaptiveMsgInstance = adaptiveMsgConstructor.newInstance(new Object[] {(String) itr.next()});
			rootElm.addContent(msgToElement(adaptiveMsgInstance));
		}
		
		return responseDoc;
	}
	
	private Document getEmptyResponse() {
		Element root = new Element(RESPONSE_TAG);
		// Reads the requestId field rather than a parameter, so it must run after process has
		// stored the command name.
		root.setAttribute(REQUEST_ID_ATTR, requestId);
		return new Document(root);
	}
	
	private Element msgToElement(Object adaptiveMsgInstance) throws Exception{
		Element codeElm = new Element(CODE_TAG);
		codeElm.setText(String.valueOf((((Integer)adaptiveMsgCode.get(adaptiveMsgInstance)).intValue())));
		
		Element descriptionElm = new Element(DESCRITION_TAG);
		descriptionElm.setText(adaptiveMsgText.get(adaptiveMsgInstance).toString());
		
		// The element is named by whatever getSeverityElementName returns for this message and
		// holds the code and description children; the code field is read as an Integer.
		Element errorElm = new Element(getSeverityElementName.invoke(adaptiveMsgInstance,null).toString());
		errorElm.addContent(codeElm);
		errorElm.addContent(descriptionElm);
		
		return errorElm;
	}
}
