package com.sydalia.javaperf.instrument.planner;

/**
 * A class or method entry with its status, rule text and include/exclude comment, used when
 * listing instrumentation results.
 */
public class ClassMethodElem {

	// True if element is a class rule; false, if element is a method rule
	private boolean isClass = false;

	// Status of the element
	private short status;

	// Name of element (*, com.example.*, java.lang.String, foo, foo*, etc.)
	private String name;

	// If a method, the method type, else empty string
	private String type;

	// The rule text, initially empty string
	private String rule;

	// Comment on why instrumentation was included or excluded.
	private String comment;

	// To prevent duplication in the printed output.
	private boolean isPrinted;

	// Constructor
	ClassMethodElem(boolean cisClass, short cstatus, String cname) {
		isClass = cisClass;
		status = cstatus;
		name = cname;
		// Type, rule and comment start as empty strings, never null, so callers can append to them
		// or print them directly.
		type = "";
		rule = "";
		comment = "";
		// Starts unprinted; the printing code sets this so the element is not printed twice.
		isPrinted = false;
	}

	// Setter functions
	public void setIsClass(boolean cisClass) {
		isClass = cisClass;
	}

	public void setStatus(short cstatus) {
		status = cstatus;
	}

	public void setName(String cname) {
		name = cname;
	}

	public void setType(String ctype) {
		type = ctype;
	}

	public void setRule(String crule) {
		rule = crule;
	}

	public void setComment(String newStr) {
	    comment = newStr;
	}

	public void setIsPrinted(boolean cisPrinted) {
	    isPrinted = cisPrinted;
	}

	// Getter functions
	public boolean getIsClass() {
		return isClass;
	}

	public short getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getRule() {
		return rule;
	}

	public String getComment() {
		return comment;
	}

	public boolean getIsPrinted() {
		return isPrinted;
	}

}
