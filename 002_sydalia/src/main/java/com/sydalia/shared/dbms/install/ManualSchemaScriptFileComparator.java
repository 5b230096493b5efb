package com.sydalia.shared.dbms.install;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Orders manual script files by the position of their name prefix in the list below, so scripts of
 * an earlier phase sort first. Files with the same prefix compare equal, so their relative order
 * is left to the sort.
 */
public class ManualSchemaScriptFileComparator implements Comparator
{
	/**
	 * List order is execution order; insert a new prefix at its phase position, not at the end by
	 * default.
	 */
	private static final ArrayList<String> sortedManualScriptsPrefixes = new ArrayList<String>();
	
	static
	{
		// all the manual scripts prefixes must appear in this list
		sortedManualScriptsPrefixes.add("DBA");
		sortedManualScriptsPrefixes.add("IN1");
		sortedManualScriptsPrefixes.add("PW");
		sortedManualScriptsPrefixes.add("IN2");
		sortedManualScriptsPrefixes.add("IN3");
		sortedManualScriptsPrefixes.add("IN4");
		sortedManualScriptsPrefixes.add("FS");
		sortedManualScriptsPrefixes.add("PU");
		sortedManualScriptsPrefixes.add("OR");
		sortedManualScriptsPrefixes.add("SQ");
		sortedManualScriptsPrefixes.add("TP");
		sortedManualScriptsPrefixes.add("DN");
		sortedManualScriptsPrefixes.add("WW");
		sortedManualScriptsPrefixes.add("JE");
		sortedManualScriptsPrefixes.add("SP");
		sortedManualScriptsPrefixes.add("ST");
		sortedManualScriptsPrefixes.add("SY");
		sortedManualScriptsPrefixes.add("RS");
		sortedManualScriptsPrefixes.add("UD");
		sortedManualScriptsPrefixes.add("IS");
		// Matching is exact on the text before the first underscore, so "ISDN_x" maps to ISDN,
		// never to IS.
		sortedManualScriptsPrefixes.add("ISDN");
		sortedManualScriptsPrefixes.add("ISJE");
		sortedManualScriptsPrefixes.add("ISSP");
		sortedManualScriptsPrefixes.add("ISSQ");
		sortedManualScriptsPrefixes.add("ISWW");
		sortedManualScriptsPrefixes.add("ISOR");
		
	}
	
	/**
	 * Compares the two files according to their prefixes.
	 * The files prefixes occurrence depends on the installation/migration phases.
	 * The prefix that appear in a earlier execution phase will be located earlier in the array list that holds these prefixes.
	 *
	 * param o1 the first argument to compare - the first file
	 * param o2 The second argument to compare - the second file
	 * return 0 if the two files are of the same type (prefix)
	 * 			-1 if o1 is of a prefix that is located earlier in the array list (therefore from a previous execution phase)
	 * 			1 if o1 is of a prefix that is located later in the array list (therefore from a later execution phase)
	 */
	public int compare(File o1, File o2)
	{
		// A name with no underscore makes indexOf return -1 and substring throw. A prefix missing
		// from the list gets index -1 and sorts before every known prefix.
		String file1Prefix = o1.getName().substring(0, o1.getName().indexOf("_"));
		String file2Prefix = o2.getName().substring(0, o2.getName().indexOf("_"));
		
		if(sortedManualScriptsPrefixes.indexOf(file1Prefix) == sortedManualScriptsPrefixes.indexOf(file2Prefix))
			return 0;
		else if(sortedManualScriptsPrefixes.indexOf(file1Prefix) > sortedManualScriptsPrefixes.indexOf(file2Prefix))
			return 1;
		else
			return -1;
	}

	/**
	 * Raw Comparator entry point; anything other than a File throws ClassCastException.
	 */
	public int compare(Object x0, Object x1)
	{
		return compare((File) x0, (File) x1);
	}

}
