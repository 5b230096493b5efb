/*
 * One dictionary record: a physical name, a type character, dimension join data and three flags.
 * getPhysicalName(params, dictionary) returns the stored name as is, or passes it through
 * Utils.translateLogicalNames with the parameters when parameter or rank replacement is on. For
 * rank replacement it first resolves "ranked-by" to another item's physical name through the
 * dictionary.
 */
package com.sydalia.api.retriever.translation.dictionary.pw;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.translation.dictionary.ADbDictionaryItem;
import com.sydalia.api.retriever.translation.dictionary.IDbDictionary;
import com.sydalia.api.retriever.utils.Utils;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.HashMap;

public class PWDictionaryItem extends ADbDictionaryItem {

	/**
	 * The key this item was built with; its table name scopes the ranked-by lookup.
	 */
	private final PWDictionaryKey  m_pwDictKey;

	private boolean m_dimNeeded;
	private String  m_dimTable;
	private String  m_dimJoinLeft;
	private String  m_dimJoinRight;
	private char    m_type;

	private boolean m_executeFilter = false;
	private boolean m_replaceParams = false;
	private boolean m_replaceRank = false;

	public PWDictionaryItem(PWDictionaryKey pwDictKey) {
		this.m_pwDictKey = pwDictKey;
		// Empty strings are the defaults; the loader sets them to null when a record has no
		// dim-needed.
		m_dimTable = "";
		m_dimJoinLeft = "";
		m_dimJoinRight = "";
	}


	public void setDimNeeded(boolean dimNeeded) {
		this.m_dimNeeded = dimNeeded;
	}


	public void setDimTable(String dimTable) {
		this.m_dimTable = dimTable;
	}

	public void setDimJoinLeft(String dimJoin) {
		this.m_dimJoinLeft = dimJoin;
	}

	public void setDimJoinRight(String dimJoin) {
		this.m_dimJoinRight = dimJoin;
	}

	public void setType(char type) {
		this.m_type = type;
	}

	public void enableExecuteFilter() {
		this.m_executeFilter = true;
	}

	public void enableReplaceParams() {
		this.m_replaceParams = true;
	}

	public void enableReplaceRank() {
		this.m_replaceRank = true;
	}

	/**
	 * With no dictionary, a rank item gets "NO DICTIONARY" as its RANKED_BY value.
	 */
	public String getPhysicalName(HashMap<String, String> params){
		return getPhysicalName(params, null);
	}

	public String getPhysicalName(HashMap<String, String> params, IDbDictionary dictionary){
		// Parameter replacement is checked first, so if both flags are set, rank replacement is
		// not used.
		if (m_replaceParams){
			// returns original string with parameter names translated into their actual values.
			return Utils.translateLogicalNames(getPhysicalName(), params);
		} else	if (m_replaceRank){
			// Failures come back as message text rather than null, so that text is placed into the
			// translated name.
			String rankedBy = getRankedBy (params, dictionary);
			// This adds RANKED_BY to the caller's map, so the entry is still there after the call
			// returns.
			params.put ("RANKED_BY", rankedBy);
			
			return Utils.translateLogicalNames(getPhysicalName(), params);

		} else {
			return getPhysicalName();
		}
	}

	/**
	 * For example, with params {"ranked-by": "sales"} and this item's table ORDERS, it looks up
	 * (ORDERS, sales), then (*, sales), and returns that item's physical name.
	 */
	private String getRankedBy(HashMap<String,String> params, IDbDictionary dictionary) {
		if (dictionary == null) {
			return "NO DICTIONARY";
		}
		
		String rankedBy = params.get ("ranked-by"); 
		if (rankedBy == null) {
			return "PARAMERETR ranked-by NOT FOUND";
		}
		
		PWDictionaryItem rankItem = null;
		// Building a new key keeps the "*" rewrite done by findDictionaryItem away from
		// m_pwDictKey.
		PWDictionaryKey pwDictKey = new PWDictionaryKey (rankedBy, m_pwDictKey.getTableName ());
		String mesg = "Cannot find dictinary item for entity: " + pwDictKey.getLogicalName() +
		              " and table: " + pwDictKey.getTableName ();
		try {
			rankItem = (PWDictionaryItem) dictionary.findDictionaryItem (pwDictKey);
		} catch (FocalPointException fpe) {
			Logger.severe(mesg, fpe);
			return mesg;
		}
		if (rankItem == null) {
			Logger.severe(mesg);
			return mesg;  
		} else {
		    String physicalRankedBy = rankItem.getPhysicalName ();
			if (physicalRankedBy == null) {
			    return "Phisical name of entity: " + pwDictKey.getLogicalName() +
		              " and table: " + pwDictKey.getTableName () + " is NULL";
			} 
			return physicalRankedBy;
		}
	}


	public boolean getDimNeeded() {
		return m_dimNeeded;
	}


	public String getDimTable() {
		return m_dimTable;
	}


	public String getDimJoinLeft() {
		return m_dimJoinLeft;
	}


	public String getDimJoinRight() {
		return m_dimJoinRight;
	}


	/**
	 * This is the first character of the record's type element.
	 */
	public char getType() {
		return m_type;
	}


	public boolean getExecuteFilter() {
		return m_executeFilter;
	}

	public boolean getReplaceParams() {
		return m_replaceParams;
	}

	public boolean getReplaceRank() {
		return m_replaceRank;
	}



}
