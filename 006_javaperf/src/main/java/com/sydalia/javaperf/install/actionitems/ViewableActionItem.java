/*
 * Formats an action item for numbered display. getCodedMessage calls insertParams, which turns
 * each "~" into the platform line separator and each %name% placeholder into the value from
 * getParameter, then prefixes the one-based index and appends NEWLINE. replaceAll does both
 * substitutions in one left-to-right scan.
 */
package com.sydalia.javaperf.install.actionitems;

import com.sydalia.javaperf.install.I3InputParams;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Iterator;

public class ViewableActionItem extends ActionItem{

	private static final long serialVersionUID = 1L;
	
	public static final Trace trace = Trace.getInstance(ViewableActionItem.viewableActionItemClass==null ? (ViewableActionItem.viewableActionItemClass= ViewableActionItem.classForName("com.sydalia.javaperf.install.actionitems.ViewableActionItem")):ViewableActionItem.viewableActionItemClass);
	private int index;

	
	public ViewableActionItem(I3InputParams i3Params, int index) {
		super(i3Params);
		trace.log(TraceLevel.DEBUG, this, "view enabled, creating viewable action item");
		// The caller passes a one-based position; index 2 with message "Restart" yields "2.
		// Restart" followed by NEWLINE.
		this.index=index;
	}

	protected String getCodedMessage(){
	
		// insertParams rewrites the message field itself, so substitution must happen before the
		// text is appended.
		insertParams();
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(index + ".  " + message).append( NEWLINE );
		
		trace.log( TraceLevel.DIAGNOSTIC, this, message );
		
		return buffer.toString();
	}
	
	protected void insertParams(){
	
		// "~" marks a line break in the message
		
		message = replaceAll( message, "~", System.getProperty("line.separator") );

		// A null or empty parameter list leaves only the "~" conversion applied.
		if( actionItemParameters != null && !actionItemParameters.isEmpty() ){
			Iterator paramIter = actionItemParameters.iterator();
			
			while( paramIter != null && paramIter.hasNext() ){
				ActionItem.ActionItemParameter aip = (ActionItem.ActionItemParameter)paramIter.next();

				String value = getParameter( aip );
				String name = aip.getName();
				
				trace.log( TraceLevel.DIAGNOSTIC, this, "replaceAll("+ "%"+ name + "%"+ ", " + value + ")");
				message = replaceAll(message, "%" + name + "%", value);
			}
		}
	}
	
	// replaces every occurrence of pattern in a single pass
	public String replaceAll(String message, String pattern, String value) {

	    // Makes one pass over the message, so a replacement value containing the pattern is left
	    // as inserted; an empty pattern still loops forever.
	    if (message.indexOf(pattern) != -1) {
	        StringBuffer result = new StringBuffer();
	        int s = 0;
	        int e = 0;
	        
	        // Example: "a%X%b%X%" with pattern "%X%" and value "1": e=1 appends "a1", s=4; e=5
	        // appends "b1", s=8; the empty tail gives "a1b1".
	        while((e = message.indexOf(pattern, s)) >= 0) {
	            result.append(message.substring(s, e));
	            result.append(value);
	            s = e+pattern.length();
	        }
	        
	        result.append(message.substring(s));
	        message = result.toString();
	    }
	    
	    return message;
	}
	 /**
	  * A missing class surfaces as NoClassDefFoundError, with the ClassNotFoundException kept as
	  * its cause.
	  */
	 static Class classForName(String className) {
			try {
	        	return Class.forName(className);
	      	}
	      	catch( java.lang.ClassNotFoundException ex) {
	        	throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(ex);
			}
		}
	 static Class viewableActionItemClass;
}
