/*
 * Describes a table whose supported summary levels come from the XML attribute "summary_levels",
 * falling back to T,H,D,W,M when it is absent, and answers level lookups against that set.
 */
package com.sydalia.fs.repgen.udr;

import java.util.HashSet;
import java.util.StringTokenizer;

import org.jdom.Element;

public class SummaryTable extends Table {

	private static final String defaultSumLvls = "T,H,D,W,M"; 
	
	private HashSet<String> availableLevels = new HashSet<String>(5);
	
	public SummaryTable(boolean userDefined) {
		super(userDefined);
		type = 2;
	}
	
	protected void init(Element xmlNode) {
		super.init(xmlNode);
		String sumLvls = xmlNode.getAttributeValue("summary_levels");
		if(sumLvls == null) // default value when the attribute is missing
			sumLvls = defaultSumLvls; 
		
		// Splits on spaces, tabs, newlines and commas, so "T, H" gives the tokens "T" and "H" with
		// no empty entries.
		StringTokenizer st = new StringTokenizer(sumLvls, " \t\n,");
		
		while(st.hasMoreTokens())
			availableLevels.add(st.nextToken());
		
		initTimeField(xmlNode);
		initDefaultJoins(xmlNode);
	}
	
	/**
	 * The match is exact and case-sensitive: "h" does not match a stored "H".
	 */
	public boolean isSupportedSummaryLevel(String sumLvl) {
		return availableLevels.contains(sumLvl);
	}



}
