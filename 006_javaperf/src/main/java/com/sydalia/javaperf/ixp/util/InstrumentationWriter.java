/*
 * Builds an instrumenter-config XML document for one host and JVM from the survey's method data
 * and sends it to that JVM's collector as a file. writeInstrumenterConfig resets the static buffer
 * and the four static maps, then runs processMethod over every method. processMethod sorts
 * IXP-changed methods and caller links into enabled and disabled maps. The section writers then
 * append XML from those maps, and writeToFile ships the text over an RMI command channel. Every
 * writer appends to the one static StringBuffer, so sections appear in the order they are called,
 * and the buffer and maps are shared by all instances. getSignatureComponents turns method
 * descriptors into readable parameter lists, used both for params elements and for invoked-method
 * patterns.
 */
package com.sydalia.javaperf.ixp.util;

import com.sydalia.javaperf.ixp.IxpStaticServices;
import com.sydalia.javaperf.ixp.interfaces.ISurveyDataQuery;
import com.sydalia.javaperf.ixp.service.CallerData;
import com.sydalia.javaperf.ixp.service.Method;
import com.sydalia.javaperf.j2c.rmi.CollectorClientCommandChannel;
import com.sydalia.javaperf.j2c.rmi.J2CRMIPlugIn;
import com.sydalia.javaperf.j2c.rmi.XMLResultWrapper;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InstrumentationWriter  {
	/**
	 * Keyed by class name; each value maps method name plus descriptor to that method's entry, so
	 * a repeated name and descriptor in one class replaces the earlier entry.
	 */
	private static HashMap ignoreMethodHashMap = null;		//hashmap 1 used to store all the methods to ignore (IXP generated)
	/**
	 * Keyed by the called method's internal name; each list holds the method's own entry at index
	 * 0, followed by one entry per disabled IXP caller, and writeMethodIgnoreConfig relies on that
	 * when it reads get(0).
	 */
	private static HashMap ignoreCallsByMethodHashMap = null;	//hashmap 2 used to store all the calls to ignore (IXP generated)
	
	/**
	 * Static and shared by all instances; every static write method appends here, and writeToFile
	 * sends the whole content as the file body.
	 */
	protected static StringBuffer instrumenter_config = null;
	/**
	 * Same shape as the ignore-calls map, with the method entry at index 0 and one entry per
	 * enabled IXP caller after it.
	 */
	private static HashMap instrumentCallsByMethodHashMap = null;		//hashmap 3 used to store all the calls to instrument (IXP generated)
	/**
	 * Same shape as the ignore-methods map: class name to a map of name-plus-descriptor to entry;
	 * writeMethodInstrumenterConfig splits its entries into servlet, EJB and custom sections.
	 */
	private static HashMap instrumentMethodHashMap = null;	//hashmap 4 used to store all the methods to instrument (IXP generated)
	/**
	 * File name passed to the remote write command as its second parameter.
	 */
	private static final String IXP_INSTRUMENTATION_FILENAME = "ixp.xml";
	
    private Trace trace;

    public InstrumentationWriter() {
		// The output buffer is also emptied at the start of each writeInstrumenterConfig call, so
		// each call sends exactly one document.
		instrumenter_config = new StringBuffer();
		trace = Trace.getInstance(InstrumentationWriter.class);
	}
	
	/**
	 * Failures of the remote write are logged inside writeToFile and not thrown, so a normal
	 * return does not show that the file arrived; only the declared IOException path can reach the
	 * caller.
	 */
	public void writeInstrumenterConfig(ISurveyDataQuery query) throws IOException {
		// The buffer and maps are static, so they are replaced here to keep entries from an
		// earlier call, by this or any other instance, out of this document.
		instrumenter_config = new StringBuffer();
		ignoreMethodHashMap = new HashMap();
		ignoreCallsByMethodHashMap = new HashMap();
		instrumentCallsByMethodHashMap = new HashMap();
		instrumentMethodHashMap = new HashMap();
		
		//first process all methods populating the four hashmaps		
		List methods = IxpStaticServices.getInstance().getMethods(query.getHostName(), query.getJvmId());
		// Iteration holds the list's monitor, so other code that synchronizes on the same list
		// object waits until every method has been processed.
		synchronized(methods) {
			Iterator imethods = methods.iterator();
			while (imethods.hasNext()) {
				Method method = (Method)imethods.next();
				processMethod(query, method);
			}
		}
		
		// All maps are complete before any XML is appended, and the three sections are written in
		// this order inside the single root element.
		instrumenter_config.append("<instrumenter-config client-type='IXP'>\n\n");
		writeCallsFromMethodTodMethod();
		writeMethodIgnoreConfig();
		writeMethodInstrumenterConfig();
		instrumenter_config.append("</instrumenter-config>\n\n");
		
		// Sends whatever the buffer holds at this point, which is the document built by this
		// call.
		writeToFile(query);
	}

	/**
	 * Writes the written instrumenter config to file on a remote machine
	 * @param query
	 */
	protected void writeToFile(ISurveyDataQuery query) {
		InputStream is = null;
		try {
			// The remote command takes the JVM id, the target file name and the full XML text, in
			// that order.
			String params[] = new String[3];
			params[0] = query.getJvmId();
			params[1] = IXP_INSTRUMENTATION_FILENAME;
			params[2] = instrumenter_config.toString();
			// set up a channel to send to the appropriate collector/jvm
			if (this.trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
				this.trace.log(TraceLevel.DEBUG,"Connecting to the channel with the following info:");
				this.trace.log(TraceLevel.DEBUG,"    Channel name: "+"j2c-management");
				this.trace.log(TraceLevel.DEBUG,"    Channel host: "+query.getHostName());
				this.trace.log(TraceLevel.DEBUG,"    Channel port: "+query.getCollectorPort());
			}
			// The channel is chosen by name and host only; the collector port appears just in the
			// debug trace above.
			CollectorClientCommandChannel cccc = J2CRMIPlugIn.getInstance().createCollectorClientCommandChannel("j2c-management", query.getHostName());
			is = cccc.sendCommand("WriteFileToConfigDir", params);
			// The reply stream is unwrapped as XML and only traced at DEBUG; its content is not
			// checked.
			XMLResultWrapper wrapper = cccc.createXMLResultWrapper(is);
			String xml_result = wrapper.unwrap().getXml();
			this.trace.log(TraceLevel.DEBUG,this,"writeToFile xml_result:" + xml_result);
		} catch (IOException e) {
			// An IOException is treated as a failed write and logged at ERROR.
			this.trace.log(TraceLevel.ERROR,this,"An error occured while trying to write the IXP xml.  The XMl was probably NOT written on the remote machine.",e);
		}
		catch (Throwable t) {
			// Any other Throwable is treated as a failure reading the reply and logged at WARNING;
			// neither case is rethrown to the caller.
			this.trace.log(TraceLevel.WARNING,this,"An error occured while trying read the response from the remote write command.  The file was probably written successfully.",t);
		}
	}
	
	/**
	 * Classifies purely by name prefix, whatever the class, so createOrder, findAll or removeItem
	 * all count; a null name gives false.
	 */
	private static boolean isEjb(String methodname) {
		if (methodname != null && 
			(methodname.startsWith("create") || 
			methodname.startsWith("find") || 
			methodname.startsWith("remove"))) {
			return true;
		}
		return false;	
	}
	
	/**
	 * Maps one JVM descriptor character to a Java type name. It returns null for characters that
	 * need the following text to resolve ('[', 'L', ')'), an empty string for delimiters that add
	 * nothing ('(' and ';'), and the character plus " unknown" for anything else. Appending ""
	 * makes a one-character string, so each startsWith test is an exact match.
	 */
	private static String getExternalName(char tokchar) {
		String tok = tokchar + "";
		if (tok.startsWith("B")) {
			return "byte";
		}
		else if (tok.startsWith("C")) {
			return "char";
		}
		else if (tok.startsWith("D")) {
			return "double";
		}
		else if (tok.startsWith("F")) {
			return "float";
		}
		else if (tok.startsWith("I")) {
			return "int";
		}
		else if (tok.startsWith("J")) {
			return "long";
		}
		else if (tok.startsWith("S")) {
			return "short";
		}
		else if (tok.startsWith("Z")) {
			return "boolean";
		}
		else if (tok.startsWith("V")) {
			return "void";
		}
		else if (tok.startsWith("[")) {
			return null;
		}
		else if (tok.startsWith("L")) {
			return null;
		}		
		else if (tok.startsWith(";")) {
			//skip since it was used to stop collecting the class name
			return "";
		}
		else if (tok.startsWith("(")) {
			//skip since it was used to start off signature
			return "";
		}
		else if (tok.startsWith(")")) {
			return null;
		}
		else {
			return tok + " unknown";
		}
	}
	
	/**
	 * Exact, case-sensitive match on four servlet and JSP entry names; the constant is the
	 * receiver, so a null name gives false.
	 */
	private static boolean isHttp(String methodname) {
		if ("doPost".equals(methodname) || 
				"doGet".equals(methodname) || 
				"service".equals(methodname) || 
				"_jspService".equals(methodname)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Counts every list entry, including the method-node entry at index 0 of each list, so a
	 * method with two callers contributes 3.
	 */
	private static int getInstrumentedCallerMethodCount() {
		int method_count = 0;
		Iterator icfal = instrumentCallsByMethodHashMap.values().iterator();
		while (icfal.hasNext()) {
			ArrayList cfal = (ArrayList)icfal.next();
			method_count += cfal.size();
		}
		return method_count;
	}
	
	/**
	 * True only for the exact pair of class bea.jolt.JoltRemoteService and method call.
	 */
	private static boolean isJolt(String classname, String methodname) {
		if ("bea.jolt.JoltRemoteService".equals(classname) && 
			"call".equals(methodname)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Joins the non-empty descriptor components with commas inside parentheses; e.g.
	 * "(I[Ljava/lang/String;)V" gives components "", "int", "java.lang.String[]", "" and the
	 * pattern "(int,java.lang.String[])". A null signature gives "()".
	 */
	private static String getPattern(String signature) {
		StringBuffer pattern = new StringBuffer();
		int count = 0;
		pattern.append("(");
		
		ArrayList sig = getSignatureComponents(signature);
		Iterator sigit = sig.iterator();
		while (sigit.hasNext()) {
			String tok = (String)sigit.next();
			if (tok == null) {
				tok = "NULL PARAM INTERNAL ERROR";
			} else if (tok.length() == 0) {
				continue;
			}
			if (count > 0) {
				pattern.append(",");
			}
			pattern.append(tok);
			count++;
		}
		
		pattern.append(")");
		return pattern.toString();
	}
	
	/**
	 * Walks the descriptor one character at a time and returns one component per step, including
	 * empty ones for '(' and ')', which callers skip. Tracing "(I[Ljava/lang/String;)V": '(' adds
	 * "", 'I' adds int, '[' then 'L' reads up to ';' and adds java.lang.String[], and ')' adds ""
	 * and stops, so the return type V is never read. A null signature gives an empty list.
	 */
	private static ArrayList getSignatureComponents(String signature) {
		ArrayList sig = new ArrayList();
		if (signature != null) {
			for (int i=0; i < signature.length(); i++) {
				char chartok = signature.charAt(i);
				String tok = getExternalName(chartok);
				if (tok == null) {
					// Setting i to the length ends the loop, so nothing after ')' is parsed.
					if (")".startsWith(chartok + "")) {
						//done signature
						i = signature.length(); //stop processing...
						tok = "";		//done so empty
					}
					else if ("L".startsWith(chartok + "")) {
						// find end of class name
						int idx = signature.indexOf(";", i);
						// The class name runs from after the L up to the next ';', and slashes
						// become dots; the descriptor must contain that ';' because the end index
						// comes from indexOf.
						tok = signature.substring(i+1, idx);
						tok = tok.replace('/', '.');  //need to convert to fully qualified name
						// i now points at ';', so the loop's i++ moves past it to the next
						// component.
						i = idx;	//set i to end of last token
					}
					else if ("[".startsWith(chartok + "")) {
						// Moves to the element type; one or two array dimensions are handled here.
						i++;
						chartok = signature.charAt(i);
						
						// process rest of [] array signature
						if ("[".startsWith(chartok + "")) {
							i++;
							chartok = signature.charAt(i);
							String tok3 = getExternalName(chartok);
							if (tok3 == null) {
								int idx = signature.indexOf(";", i);
								tok = signature.substring(i+1, idx);   // remove leading L and ending ;
								tok = tok.replace('/', '.');  //need to convert to fully qualified name
								tok = tok + "[] []";
								i = idx;	//set i to end of last token
							} else {
								// For a primitive element, i is left on its type character, so the
								// loop's i++ starts after it.
								tok = tok3 + "[] []";
								// don't need to set i at end of parsing..
							}
						} else {
							String tok2 = getExternalName(chartok);
							if (tok2 == null) {
								int idx = signature.indexOf(";", i);
								tok = signature.substring(i+1, idx);   // remove leading L and ending ;
								tok = tok.replace('/', '.');  //need to convert to fully qualified name
								tok = tok + "[]";
								i = idx;	//set i to end of last token
							} else {
								// replace with [] at end of token
								tok = tok2 + "[]";
							}
						}
					} else {
						tok = tok + " unknown";
					}
				}
				sig.add(tok);
			}
		}
		return sig;
	}
		
	/**
	 * Files one method into the maps in two independent steps: the method's own callee state goes
	 * to a method map, and each IXP caller link goes to a calls map. A method can therefore appear
	 * in several maps.
	 */
	private void processMethod(ISurveyDataQuery query, Method method) {
		CalledFrom methodCalledFrom = new CalledFrom(
				null, null ,null,
				method.getClassName(), method.getMethodName(), method.getSignature());
		
		// Only callees last changed by IXP are written; enabled ones go to the instrument map and
		// the rest to the ignore map, both keyed by class and then by name plus descriptor.
		if (method.getCallee() != null && method.getCallee().getChangedBy().equals(ClientType.IXP.name) ) {
			if (method.getCallee().isEnabled()) {
				//instrument
				HashMap methodrecord = (HashMap)instrumentMethodHashMap.get(method.getClassName());
				if (methodrecord == null) {
					methodrecord = new HashMap();
				}
				methodrecord.put(method.getMethodName() + method.getSignature(), methodCalledFrom);
				instrumentMethodHashMap.put(method.getClassName(), methodrecord);
			}
			else {
				HashMap methodrecord = (HashMap)ignoreMethodHashMap.get(method.getClassName());
				if (methodrecord == null) {
					methodrecord = new HashMap();
				}
				methodrecord.put(method.getMethodName() + method.getSignature(), methodCalledFrom);
				ignoreMethodHashMap.put(method.getClassName(), methodrecord);
			}
		}
		
		if (method.getCallerContexts() != null && !method.getCallerContexts().isEmpty()) {
			Iterator callers = method.getCallerContexts().iterator();
			while (callers.hasNext()) {
				CallerData caller = (CallerData)callers.next();
				// Only caller links last changed by IXP are considered, and the caller's Method is
				// looked up by id within the same host and JVM.
				if (caller.getChangedBy().equals(ClientType.IXP.name)){
					Method callerMethod = 
							IxpStaticServices.getInstance().getMethodFromHash(
									query.getHostName(), query.getJvmId(), caller.getCallerMethodId());
					// The caller's names fill the first three slots and the called method's names
					// the last three, the same last three that methodCalledFrom carries.
					CalledFrom callerCalledFrom = new CalledFrom(
							callerMethod.getClassName(), callerMethod.getMethodName(),
							callerMethod.getSignature(), method.getClassName(), 
							method.getMethodName(), method.getSignature());
					
					if (caller.isEnabled()) {
						//instrument
						ArrayList methodlist = (ArrayList)instrumentCallsByMethodHashMap.get(
								method.getInternalName());
						// A new list always starts with the method's own entry, so index 0 is the
						// method node and every stored list has at least two entries; e.g. two
						// enabled IXP callers give a list of three.
						if (methodlist == null) {
							methodlist = new ArrayList();
							methodlist.add(methodCalledFrom);   // add entry for the method node
						}
						methodlist.add(callerCalledFrom);   // add cf list item
						instrumentCallsByMethodHashMap.put(method.getInternalName(), methodlist);
					}
					else {
						//ignore
						ArrayList methodlist = (ArrayList)ignoreCallsByMethodHashMap.get(
								method.getInternalName());
						if (methodlist == null) {
							methodlist = new ArrayList();
							methodlist.add(methodCalledFrom);   // add entry for the method node
						}
						methodlist.add(callerCalledFrom);   // add cf list item
						ignoreCallsByMethodHashMap.put(method.getInternalName(), methodlist);
					}
				}
			}
		}
	}
	
	/**
	 * Opens an invocation-relationship and writes the method's java-class, leaving the
	 * relationship open; the caller appends the invoked-method entries and the closing tag.
	 */
	private static void writeCallsFromMethod(String classname, String methodname, String signature) {
		// output <invocation-relationship> group
		instrumenter_config.append("\t\t<invocation-relationship>\n");
		instrumenter_config.append("\t\t\t<java-class>\n");
		instrumenter_config.append("\t\t\t\t<class-name>\n");
		instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
		instrumenter_config.append("\t\t\t\t</class-name>\n");
		instrumenter_config.append("\t\t\t\t<methods>\n");
		instrumenter_config.append("\t\t\t\t\t<method>\n");
		
		//special case constructors and static initializers
		if ("<init>".equals(methodname)) {
			// <init> and <clinit> are written as entities because raw angle brackets would break
			// the XML; other names are written unchanged.
			instrumenter_config.append("\t\t\t\t\t<name>&lt;init&gt;</name>\n");
		} else 	if ("<clinit>".equals(methodname)) {
			instrumenter_config.append("\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
		} else {
			instrumenter_config.append("\t\t\t\t\t<name>" + methodname + "</name>\n");
		}
		
		writeSignatureParams("\t\t\t\t\t", signature);
		instrumenter_config.append("\t\t\t\t\t</method>\n");
		instrumenter_config.append("\t\t\t\t</methods>\n");
		instrumenter_config.append("\t\t\t</java-class>\n");
	}
	
	/**
	 * Writes one invoked-method line as class.name(params). Nothing is written when the class,
	 * name or signature is null. E.g. "pkg.Foo", "<init>", "(Ljava/lang/String;I)V" gives
	 * pkg.Foo.&lt;init&gt;(java.lang.String,int).
	 */
	private static void writeCallsFromMethodToMethod(String classname, String methodname, String signature, String message) {
		// these are the calls to list for the current caller 
		if (classname != null && methodname != null && signature != null) {
			
			//special case constructors and static initializers
			if (methodname.endsWith("<init>")) {
				// The test uses endsWith, so only the trailing <init> is replaced and any text
				// before it is kept.
				int idx = methodname.indexOf("<init>");
				String newname = methodname.substring(0, idx); // remove <init>
				methodname = newname.concat("&lt;init&gt;");
			} else if (methodname.endsWith("<clinit>")) {
				int idx = methodname.indexOf("<clinit>");
				String newname = methodname.substring(0, idx); // remove <clinit>
				methodname = newname.concat("&lt;clinit&gt;");
			}
			
			// output <invoked-method> entry
			if (message != null) {
				instrumenter_config.append("\t\t\t<!-- " + message + " -->\n");
			}
			instrumenter_config.append("\t\t\t<invoked-method>\n");
			instrumenter_config.append("\t\t\t\t" + classname + "." + methodname + getPattern(signature) +"\n");
			instrumenter_config.append("\t\t\t</invoked-method>\n");
			return;
		}
	}
	
	/**
	 * Writes one invocation-relationship per enabled calls list, wrapped in a
	 * calls-from-method-to-method element; when the map is empty, no element is written at all.
	 */
	private void writeCallsFromMethodTodMethod() {
		// output <calls-from-method-to-method> group
		if (instrumentCallsByMethodHashMap == null || instrumentCallsByMethodHashMap.isEmpty()) {
			//nothing to do
			return;
		}
		
		Iterator icfal = instrumentCallsByMethodHashMap.values().iterator();
		// The map is non-empty here and each list holds at least two entries, so the count is
		// positive whenever this line is reached, and the opening and closing tests agree.
		if (getInstrumentedCallerMethodCount() > 0) {
			instrumenter_config.append("\t<calls-from-method-to-method>\n");
		}
		while (icfal.hasNext()) {
			ArrayList cfal = (ArrayList)icfal.next();
			if (cfal.size() == 0) {
				continue;
			}
			// Entry 0 is the method node added first by processMethod; its invoker fields name the
			// method that the relationship is about.
			CalledFrom cf = (CalledFrom)cfal.get(0); // get entry for the method node
			writeCallsFromMethod(cf.invokerclassName, cf.invokermethodName, cf.invokersignature);
			
			// The loop starts again at index 0; writeCallsFromMethodToMethod writes nothing for an
			// entry whose class, name or signature is null.
			Iterator icf = cfal.iterator();
			while (icf.hasNext()) {
				cf = (CalledFrom)icf.next();
				// write out called from methods...
				writeCallsFromMethodToMethod(cf.className, cf.methodName, cf.signature, cf.message);
			}
			// Closes the relationship opened by writeCallsFromMethod.
			instrumenter_config.append("\t\t</invocation-relationship>\n");
		}
		if (getInstrumentedCallerMethodCount() > 0) {
			instrumenter_config.append("\t</calls-from-method-to-method>\n");
		}
	}
	
	/**
	 * Sorts the list by key so that methods of the same class are grouped
	 * together, then writes the custom config
	 * @param list
	 */
	private static void writeCustomMethodInstrumenterConfig(ArrayList list) {
		if (list.size() == 0) {
			return;
		}
		
		Collections.sort(list, new Comparator() {
			public int compare(Object lhs, Object rhs) {
				CalledFrom lhs0 = (CalledFrom)lhs;
				CalledFrom rhs0 = (CalledFrom)rhs;
				// Appending "" turns a null key into the text "null", so compareTo is never called
				// on null.
				String lname = lhs0.getKey() + "";
				String rname = rhs0.getKey() + "";
				return lname.compareTo(rname);
			}
		});
		
		instrumenter_config.append("\t<custom-config>\n");
		instrumenter_config.append("\t\t<java-classes>\n");
		String classname = "";
		String previousclassname = "";
		boolean is_first_class = true;
		boolean already_done_jolt_capture = false;
		
		Iterator ilist = list.iterator();
		while (ilist.hasNext()) {
			CalledFrom cf = (CalledFrom)ilist.next();
				
			classname = cf.invokerclassName;
			// A new java-class opens whenever the class differs from the previous entry's, so
			// entries of one class share an element only when the key sort leaves them adjacent.
			if (!classname.equals(previousclassname)) {
				// Each class after the first closes the element left open by the one before; the
				// last is closed after the loop, and the early return for an empty list keeps the
				// tags balanced.
				if (!is_first_class) {
					instrumenter_config.append("\t\t\t\t</methods>\n");
					instrumenter_config.append("\t\t\t</java-class>\n");					
				}
				
				instrumenter_config.append("\t\t\t<java-class>\n");
				instrumenter_config.append("\t\t\t\t<class-name>\n");
				instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
				instrumenter_config.append("\t\t\t\t</class-name>\n");
				instrumenter_config.append("\t\t\t\t<methods>\n");
				is_first_class = false;
			}
			previousclassname = classname;
			
			if (cf.message != null) {
				instrumenter_config.append("\t\t\t\t\t<!-- " + cf.message + " -->\n");
			}
			
			// For the Jolt call method, a capture-method on init with parameter index 0 is written
			// once per section, then a method element named call with the entry's params;
			// overloads of call share that one capture-method.
			if (isJolt(cf.invokerclassName, cf.invokermethodName)) {
				if (!already_done_jolt_capture) {
					// write capture method of init
					instrumenter_config.append("\t\t\t\t\t<capture-method>\n");
					instrumenter_config.append("\t\t\t\t\t\t<name>init</name>\n");
					instrumenter_config.append("\t\t\t\t\t\t<capture-param-index>0</capture-param-index>\n");
					instrumenter_config.append("\t\t\t\t\t</capture-method>\n");
					already_done_jolt_capture = true;
				}
				
				// write method for call
				instrumenter_config.append("\t\t\t\t\t<method>\n");
				instrumenter_config.append("\t\t\t\t\t\t<name>call</name>\n");
				writeSignatureParams("\t\t\t\t\t\t", cf.invokersignature);
				instrumenter_config.append("\t\t\t\t\t</method>\n");
			} else {
				instrumenter_config.append("\t\t\t\t\t<method>\n");
				
				//special case constructors and static initializers
				if ("<init>".equals(cf.invokermethodName)) {
					instrumenter_config.append("\t\t\t\t\t\t<name>&lt;init&gt;</name>\n");
				} else 	if ("<clinit>".equals(cf.invokermethodName)) {
					instrumenter_config.append("\t\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
				} else {
					instrumenter_config.append("\t\t\t\t\t\t<name>" + cf.invokermethodName + "</name>\n");
				}
				
				writeSignatureParams("\t\t\t\t\t\t", cf.invokersignature);
				instrumenter_config.append("\t\t\t\t\t</method>\n");	
			}
		}
		instrumenter_config.append("\t\t\t\t</methods>\n");
		instrumenter_config.append("\t\t\t</java-class>\n");	
		instrumenter_config.append("\t\t</java-classes>\n");
		instrumenter_config.append("\t</custom-config>\n");
	}
	
	/**
	 * Sorts the list by key so that methods of the same class are grouped
	 * together, then writes the ejb config
	 * @param list
	 */
	private static void writeEjbMethodInstrumenterConfig(ArrayList list) {
		if (list.size() == 0) {
			return;
		}
		
		Collections.sort(list, new Comparator() {
			public int compare(Object lhs, Object rhs) {
				CalledFrom lhs0 = (CalledFrom)lhs;
				CalledFrom rhs0 = (CalledFrom)rhs;
				String lname = lhs0.getKey() + "";
				String rname = rhs0.getKey() + "";
				return lname.compareTo(rname);
			}
		});
		
		instrumenter_config.append("\t<ejb-config>\n");
		instrumenter_config.append("\t\t<java-classes>\n");
		String classname = "";
		String previousclassname = "";
		boolean is_first_class = true;
		
		Iterator ilist = list.iterator();
		while (ilist.hasNext()) {
			CalledFrom cf = (CalledFrom)ilist.next();
				
			classname = cf.invokerclassName;
			if (!classname.equals(previousclassname)) {
				if (!is_first_class) {
					instrumenter_config.append("\t\t\t\t</methods>\n");
					instrumenter_config.append("\t\t\t</java-class>\n");					
				}
				
				instrumenter_config.append("\t\t\t<java-class>\n");
				instrumenter_config.append("\t\t\t\t<class-name>\n");
				instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
				instrumenter_config.append("\t\t\t\t</class-name>\n");
				instrumenter_config.append("\t\t\t\t<methods>\n");
				is_first_class = false;
			}
			previousclassname = classname;
			
			if (cf.message != null) {
				instrumenter_config.append("\t\t\t\t\t<!-- " + cf.message + " -->\n");
			}
			
			instrumenter_config.append("\t\t\t\t\t<method>\n");
			
			//special case constructors and static initializers
			if ("<init>".equals(cf.invokermethodName)) {
				instrumenter_config.append("\t\t\t\t\t\t<name>&lt;init&gt;</name>\n");
			} else 	if ("<clinit>".equals(cf.invokermethodName)) {
				instrumenter_config.append("\t\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
			} else {
				instrumenter_config.append("\t\t\t\t\t\t<name>" + cf.invokermethodName + "</name>\n");
			}
				
			writeSignatureParams("\t\t\t\t\t\t", cf.invokersignature);
			instrumenter_config.append("\t\t\t\t\t</method>\n");	
		}
		instrumenter_config.append("\t\t\t\t</methods>\n");
		instrumenter_config.append("\t\t\t</java-class>\n");	
		instrumenter_config.append("\t\t</java-classes>\n");
		instrumenter_config.append("\t</ejb-config>\n");
	}
	
	/**
	 * Sorts the list by key so that methods of the same class are grouped
	 * together, then writes the servlet config
	 * @param list
	 */
	private static void writeHttpMethodInstrumenterConfig(ArrayList list) {
		if (list.size() == 0) {
			return;
		}
		
		Collections.sort(list, new Comparator() {
			public int compare(Object lhs, Object rhs) {
				CalledFrom lhs0 = (CalledFrom)lhs;
				CalledFrom rhs0 = (CalledFrom)rhs;
				String lname = lhs0.getKey() + "";
				String rname = rhs0.getKey() + "";
				return lname.compareTo(rname);
			}
		});
		
		instrumenter_config.append("\t<servlet-config>\n");
		instrumenter_config.append("\t\t<java-classes>\n");
		String classname = "";
		String previousclassname = "";
		boolean is_first_class = true;
		
		Iterator ilist = list.iterator();
		while (ilist.hasNext()) {
			CalledFrom cf = (CalledFrom)ilist.next();
				
			classname = cf.invokerclassName;
			if (!classname.equals(previousclassname)) {
				if (!is_first_class) {
					instrumenter_config.append("\t\t\t\t</methods>\n");
					instrumenter_config.append("\t\t\t</java-class>\n");					
				}
				
				instrumenter_config.append("\t\t\t<java-class>\n");
				instrumenter_config.append("\t\t\t\t<class-name>\n");
				instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
				instrumenter_config.append("\t\t\t\t</class-name>\n");
				instrumenter_config.append("\t\t\t\t<methods>\n");
				is_first_class = false;
			}
			previousclassname = classname;
			
			if (cf.message != null) {
				instrumenter_config.append("\t\t\t\t\t<!-- " + cf.message + " -->\n");
			}
					
			instrumenter_config.append("\t\t\t\t\t<method>\n");
			
			//special case constructors and static initializers
			if ("<init>".equals(cf.invokermethodName)) {
				instrumenter_config.append("\t\t\t\t\t\t<name>&lt;init&gt;</name>\n");
			} else 	if ("<clinit>".equals(cf.invokermethodName)) {
				instrumenter_config.append("\t\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
			} else {
				instrumenter_config.append("\t\t\t\t\t\t<name>" + cf.invokermethodName + "</name>\n");
			}
			
			instrumenter_config.append("\t\t\t\t\t\t<capture-param-index>0</capture-param-index>\n");					
			writeSignatureParams("\t\t\t\t\t\t", cf.invokersignature);
			instrumenter_config.append("\t\t\t\t\t</method>\n");	
		}
		instrumenter_config.append("\t\t\t\t</methods>\n");
		instrumenter_config.append("\t\t\t</java-class>\n");	
		instrumenter_config.append("\t\t</java-classes>\n");
		instrumenter_config.append("\t</servlet-config>\n");
	}
	
	/**
	 * Same markup as writeCallsFromMethod but used under disable-config; the relationship is left
	 * open for writeMethodIgnoreConfig to close.
	 */
	private static void writeIgnoreCallsFromMethod(String classname, String methodname, String signature) {
		// output disabled <invocation-relationship> group
		instrumenter_config.append("\t\t<invocation-relationship>\n");
		instrumenter_config.append("\t\t\t<java-class>\n");
		instrumenter_config.append("\t\t\t\t<class-name>\n");
		instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
		instrumenter_config.append("\t\t\t\t</class-name>\n");
		instrumenter_config.append("\t\t\t\t<methods>\n");
		instrumenter_config.append("\t\t\t\t\t<method>\n");
		
		//special case constructors and static initializers
		if ("<init>".equals(methodname)) {
			instrumenter_config.append("\t\t\t\t\t<name>&lt;init&gt;</name>\n");
		} else 	if ("<clinit>".equals(methodname)) {
			instrumenter_config.append("\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
		} else {
			instrumenter_config.append("\t\t\t\t\t<name>" + methodname + "</name>\n");
		}
		
		writeSignatureParams("\t\t\t\t\t", signature);
		instrumenter_config.append("\t\t\t\t\t</method>\n");
		instrumenter_config.append("\t\t\t\t</methods>\n");
		instrumenter_config.append("\t\t\t</java-class>\n");
	}
	
	/**
	 * Same output as writeCallsFromMethodToMethod, used for disabled caller links; null parts
	 * again produce no line.
	 */
	private static void writeIgnoreCallsFromMethodToMethod(String classname, String methodname, String signature, String message) {
		// these are the calls to list for the current caller 
		if (classname != null && methodname != null && signature != null) {
			
			//special case constructors and static initializers
			if (methodname.endsWith("<init>")) {
				int idx = methodname.indexOf("<init>");
				String newname = methodname.substring(0, idx); // remove <init>
				methodname = newname.concat("&lt;init&gt;");
			} else if (methodname.endsWith("<clinit>")) {
				int idx = methodname.indexOf("<clinit>");
				String newname = methodname.substring(0, idx); // remove <clinit>
				methodname = newname.concat("&lt;clinit&gt;");
			}
			
			// output disabled <invoked-method> entry
			if (message != null) {
				instrumenter_config.append("\t\t\t<!-- " + message + " -->\n");
			}
			instrumenter_config.append("\t\t\t<invoked-method>\n");
			instrumenter_config.append("\t\t\t\t" + classname + "." + methodname + getPattern(signature) +"\n");
			instrumenter_config.append("\t\t\t</invoked-method>\n");
			return;
		}
	}

	/**
	 * The disable-config element is always written, even when both ignore maps are empty, in which
	 * case it is an empty element.
	 */
	private static void writeMethodIgnoreConfig() {
		instrumenter_config.append("\t<disable-config>\n");

		// first write out disable-config for calls that were ignored
		if (ignoreCallsByMethodHashMap != null && !ignoreCallsByMethodHashMap.isEmpty()) {
			Iterator icfal = ignoreCallsByMethodHashMap.values().iterator();
			while (icfal.hasNext()) {
				ArrayList cfal = (ArrayList)icfal.next();
				if (cfal.size() == 0) {
					continue;
				}
				// Entry 0 is the method node, as in the enabled calls lists built by
				// processMethod.
				CalledFrom cf = (CalledFrom)cfal.get(0); // get entry for the method node
				writeIgnoreCallsFromMethod(cf.invokerclassName, cf.invokermethodName, cf.invokersignature);
				
				Iterator icf = cfal.iterator();
				while (icf.hasNext()) {
					cf = (CalledFrom)icf.next();
					// write out ignored called from methods...
					writeIgnoreCallsFromMethodToMethod(cf.className, cf.methodName, cf.signature, cf.message);
				}
				instrumenter_config.append("\t\t</invocation-relationship>\n");
			}
		}
		
		//write out disable-config for methods that were disabled
		if (ignoreMethodHashMap != null && !ignoreMethodHashMap.isEmpty()) {
			// Classes come out in HashMap order, which is unspecified, and each method element
			// here carries only a name, with no params.
			instrumenter_config.append("\t\t<java-classes>\n");
			Iterator iclass = ignoreMethodHashMap.keySet().iterator();
			while (iclass.hasNext()) {
				String classname = (String)iclass.next();
	
				instrumenter_config.append("\t\t\t<java-class>\n");
				instrumenter_config.append("\t\t\t\t<class-name>\n");
				instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
				instrumenter_config.append("\t\t\t\t</class-name>\n");
				
				HashMap cfhm = (HashMap)ignoreMethodHashMap.get(classname);
				Iterator imethod = cfhm.values().iterator();
				instrumenter_config.append("\t\t\t\t<methods>\n");
				while (imethod.hasNext()) {
					CalledFrom cf = (CalledFrom)imethod.next();
					if (cf.message != null) {
						instrumenter_config.append("\t\t\t\t<!-- " + cf.message + " -->\n");						
					}
					instrumenter_config.append("\t\t\t\t\t<method>\n");
					
					//special case constructors and static initializers
					if ("<init>".equals(cf.invokermethodName)) {
						instrumenter_config.append("\t\t\t\t\t<name>&lt;init&gt;</name>\n");
					} else 	if ("<clinit>".equals(cf.invokermethodName)) {
						instrumenter_config.append("\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
					} else {
						instrumenter_config.append("\t\t\t\t\t<name>" + cf.invokermethodName + "</name>\n");
					}
					
					instrumenter_config.append("\t\t\t\t\t</method>\n");
				}
				instrumenter_config.append("\t\t\t\t</methods>\n");
				instrumenter_config.append("\t\t\t</java-class>\n");
			}
			instrumenter_config.append("\t\t</java-classes>\n");
		}
		instrumenter_config.append("\t</disable-config>\n");
	}
	
	/**
	 * Sorts every enabled method into one of three lists by name alone, then writes a section for
	 * each non-empty list.
	 */
	private static void writeMethodInstrumenterConfig() {
		// here we need to generate the xml for:
		// * http
		// * ejb
		// * custom
		ArrayList http_methods = new ArrayList();
		ArrayList ejb_methods = new ArrayList();
		ArrayList custom_methods = new ArrayList();
		
		if (instrumentMethodHashMap == null || instrumentMethodHashMap.isEmpty()) {
			//nothing to do
			return;
		}
		
		// gather the methods together...
		Iterator iclass = instrumentMethodHashMap.keySet().iterator();
		while (iclass.hasNext()) {
			String classname = (String)iclass.next();
			HashMap cfhm = (HashMap)instrumentMethodHashMap.get(classname);
			Iterator imethod = cfhm.values().iterator();
			while (imethod.hasNext()) {
				CalledFrom cf = (CalledFrom)imethod.next();
				// The HTTP test runs first, so a name that would match both goes to
				// servlet-config; e.g. service goes to HTTP, findAll to EJB and run to custom.
				if (isHttp(cf.invokermethodName)) {
					http_methods.add(cf);
								
				} else if (isEjb(cf.invokermethodName)) {
					ejb_methods.add(cf);
								
				} else {
					custom_methods.add(cf);
				}
			}
		}
		
		// Sections are appended servlet, EJB, custom, and each writer returns without output for
		// an empty list.
		writeHttpMethodInstrumenterConfig(http_methods);
		writeEjbMethodInstrumenterConfig(ejb_methods);
		writeCustomMethodInstrumenterConfig(custom_methods);
	}
	

	/**
	 * Writes a params element with one param per non-empty component; e.g. "(IJ)V" gives int and
	 * long. The return type is never listed, and a null signature gives an empty params element.
	 */
	static private void writeSignatureParams(String header, String signature) {
		instrumenter_config.append(header + "<params>\n");
		
		ArrayList sig = getSignatureComponents(signature);
		Iterator sigit = sig.iterator();
		while (sigit.hasNext()) {
			String tok = (String)sigit.next();
			// A null component is written as a marker text instead of being dropped.
			if (tok == null) {
				tok = "NULL PARAM INTERNAL ERROR";
			} else if (tok.length() == 0) {
				continue;
			}			
			instrumenter_config.append(header + "\t<param>" + tok + "</param>\n");
		}
		instrumenter_config.append(header + "</params>\n");
	}	
}
