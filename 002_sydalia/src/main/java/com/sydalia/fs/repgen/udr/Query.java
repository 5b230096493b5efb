package com.sydalia.fs.repgen.udr;

import com.sydalia.fs.util.RegistryElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Builds one SQL statement for a subreport; fields reached through a normalized join are selected
 * in an outer query that wraps the inner one as "intab", and filters on them are pushed inside.
 */
public class Query {
	public final static String listDelimiter = ", ";
	public final static String listNewLineDelimiter = ",\n";
	public final static String conditionDelimiter = " AND ";
	public final static String sumLvlVar = "$sumlvl";
	public final static String timeFldVar = "$timeFld";
	public final static String maxStrLenVar = "$maxStrLen";
	
	private final static String pwGMTOffset = "PWGI_GMT_DIFFERENCE";
	private final static String pwGMTOffsetTable = "PW_PWGI_GENERAL_INFORMATION";
	
	protected static long maxStringLen = 1000;
	
	protected String indent = "";
	
	protected UserSelection subReport;

	protected HashMap<DataObject, Integer> queryFields = new HashMap<DataObject, Integer>(); // <DataObject, position in subreport>
	private HashSet<Table> lookupTables = new HashSet<Table>();			// lookup tables used in the inside query
	private HashSet<Table> cntrsTables = new HashSet<Table>();			// counter tables, used for time field creation
	private HashSet<String> fromListIn = new HashSet<String>();			// tables included in FROM clause for the inside query
	private HashMap<String, Integer> fromListOut = new HashMap<String, Integer>();		// <tablename, position>	for outside (normalised) query
	private HashSet<String> needSummarizeTables = new HashSet<String>();
	/**
	 * Time fields with GMT correction carry a fourth entry, the uncorrected name, which
	 * addCondition uses for time filters.
	 */
	private HashMap<Integer, String[]> fieldsIn = new HashMap<Integer, String[]>();		// <position in subrep, [fieldname, alias, origName, GMTCorrectedName]>		for inside query
	private HashMap<Integer, String[]> fieldsOut = new HashMap<Integer, String[]>();	// <position in subrep, [fieldname, alias, origName]>		for outside (normalised) query
	/**
	 * Each entry is created by addJoin with slots 0 and 3 empty; addTable fills the table and
	 * addField fills the select definition, so that order must be kept.
	 */
	private HashMap<Integer, Object[]> normalizedFields = new HashMap<Integer, Object[]>(); // <SubRepPos, [Table, Join, onlyForCondition, SelectFieldDef]>
	
	protected String whereClauseIn = null;		// where clause of the inside query
	private String whereClauseOut = null;		// where clause of the outside query, from normalized joins
	private String havingClause = null;			// having clause of the inside query, for counter fields
	
	private HashSet<Object> groupBy = new HashSet<Object>();
	private ArrayList<?> m_orderedObjects = null;	// objects that need order by
	
	// filters applied (fully or partially) to this query
	protected HashSet<FilterCondition> applicableFilters = new HashSet<FilterCondition>();
	
	// following fields are set by add..., and readable afterwards
	private String normField = null;
	private Integer objPosition = null;
	
	// says if this query is a For-Filter-only query (and not a whole report query)
	protected boolean onlyForFilterQ = true;
	
	/**
	 * Maximum length of a string that we retrieve, read from the registry.
	 * Defaults to 1000 when the registry value is not set.
	 */
	static {
		RegistryElement maxUDRStringElem 
			= new RegistryElement("/registry/products/foresight/focalpoint/UDR_MAX_STR_LEN");
		
		maxStringLen = maxUDRStringElem.getLong(1000L);
	}
	
	public Query(UserSelection subRep) {
		subReport = subRep;
	}
	
	private boolean useTable(Table tab) throws UDRException {
		// tab	=	table of the field that we want to add (|| table of the join we want to take)
		
		// is it in the out tables list?
		if (fromListOut.containsKey(tab.getName())) {
			// Empty, not null: the field is served from the outside query but adds no extra column
			// to the inside select.
			normField = "";
			Object objPos = fromListOut.get(tab.getName());
			if (objPosition.intValue() >= subReport.getNumberOfSelectedObjects()) {
				moveNormalizedJoin(objPos);
				normField = null; // the join is now in the inside query, so the field is too
			}
			else
				normalizedFields.put(objPosition, normalizedFields.get(objPos));
			return true;
		}
		// is it in the in tables list
		if (lookupTables.contains(tab) || cntrsTables.contains(tab)) {
			return true;
		}
		return false;
	}

	private boolean findJoins(Table tab, boolean filtered, boolean getNormField) throws UDRException {

    	// is there a join in this query between this table and another one
    	if (cntrsTables.size() != 0) {	// are there counter tables in the query
    		//     for counter tables check first if there is a join with the structure table
    		Iterator<?> it = cntrsTables.iterator();
    		while (it.hasNext()) {
    			Table t = (Table)it.next();
    			Join j = t.getJoin(tab.getName());
    			if (j != null) {
    				addJoin(j, filtered, getNormField);
    				return true;
    			}
    		}
    	} else {
    		Iterator<?> it = lookupTables.iterator();
    		while (it.hasNext()) {
    			Table t = (Table)it.next();
    			// the environment table is used for joins only when it is the only lookup table
    			if (t.getName().equals("PS_INEN_ENVIRONMENT") && lookupTables.size() != 1) {
    				continue;
    			}
    			Join j = t.getJoin(tab.getName());
    			if (j == null)
    			{
    				// try the join in the other direction
    				j = tab.getJoin(t.getName());
    			}
    			if (j != null) {
    				addJoin(j, filtered, getNormField);
    				return true;
    			}
    		}
    	}
		return false;
	}
	
	protected String addString(String dest, String addition, String delimiter) {
		if (addition == null || addition.length() == 0)
			return dest;
		
		if (dest == null || dest.length() == 0)
			return addition;
			
		dest += delimiter + addition;
		return dest;
	}
	
	/**
	 * The normalized path goes to the outer query; a filtered join or one with no normalized field
	 * goes to the inner query, and a filtered normalized join goes to both.
	 */
	private void addJoin(Join j, boolean filtered, boolean getNormField) throws UDRException {
		
		if (getNormField)
			normField = j.getNormField(subReport);
		if (normField != null) {
			ArrayList<?> otherTabs = j.getOtherTables();
			Iterator<?> it = otherTabs.iterator(); // add every table
			while (it.hasNext()) {
				fromListOut.put((String)it.next(), objPosition);
			}
			whereClauseOut = addString(whereClauseOut, j.getCondition(), conditionDelimiter);
			// Slot 2 records whether the join is already in the inner query; moveNormalizedJoin
			// reads it to avoid adding the join twice.
			normalizedFields.put(objPosition, new Object[] {null, j, new Boolean(filtered), null});
		}
		if (normField == null || filtered) {
			whereClauseIn = addString(whereClauseIn, j.getCondition(), conditionDelimiter);
			// add each other table needed
			ArrayList<?> otherTabs = j.getOtherTables();
			Iterator<?> it = otherTabs.iterator();
			while (it.hasNext()) {
				fromListIn.add((String)it.next());
			}
		}
		addTable(j.getToTable(), filtered, null); // also add table at the other end, continue from there
	}
	
	private void addTable(Table tab, boolean filtered, ArrayList<?> otherTables) throws UDRException {
			
		if (normField != null) {
			// Assumes addJoin just stored an entry for this position; without one normData is null
			// here.
			Object[] normData = normalizedFields.get(objPosition);
			normData[0] = (Object)tab;
			fromListOut.put(tab.getName(), objPosition);
		}
		if (normField == null || filtered) {
			if (tab.isLookup()) {
				lookupTables.add(tab);
			}
			else {
				this.cntrsTables.add(tab);
                // A summary table lacking the chosen level is still usable at level 'H' when it
                // has 'T'; its rows are then truncated to the hour and grouped.
                if (tab.isSummary() && !((SummaryTable)tab).isSupportedSummaryLevel(subReport.getSummaryLevel() + ""))
                {
                    if (subReport.getSummaryLevel() == 'H' && ((SummaryTable)tab).isSupportedSummaryLevel("T"))
                    {
                        // hour level is served from the 'T' level table and summarized in the query
                        needSummarizeTables.add(tab.getName());
                    }
                    else
                    {
                        throw new UDRException("28052",
                            "Selected summary level is not available for the object selection.");
                    }
                }
			}
			fromListIn.add(tab.getName());
			
			// one join can be a bridge to more than one table
			if(otherTables != null) {
				for(int i=0; i<otherTables.size(); i++) {
					fromListIn.add((String)otherTables.get(i));
				}
			}
		}
	}
	
	/*
	 *  If there is no environment table included in fromList, this method adds a join to it:
	 *		- directly from the current table
	 *		- otherwise, for a lookup table, through its related summary table
	 */
	private void addEnvrinmentCheck(Table tab, boolean hasCondition) throws UDRException {
		if (!fromListIn.contains("PS_INEN_ENVIRONMENT")) {
			Join envJoin = tab.getJoin("PS_INEN_ENVIRONMENT");
			if (envJoin != null) {		// current table joins the environment table
				// The environment join is forced into the inner query so the environment filter
				// added in getQueryString can apply; normField is reset so the field itself is not
				// normalized.
				addJoin(envJoin, true, true);
				normField = null;
			}
			else {
				if (tab.isLookup()) {
					Table relatedSummary = ((LookupTable)tab).getRelatedSummaryAlt(subReport);
					if (relatedSummary != null) {
						envJoin = relatedSummary.getJoin("PS_INEN_ENVIRONMENT");
						Join summJoin = relatedSummary.getJoin(tab.getName());
						if (envJoin != null && summJoin != null) {
							addTable(relatedSummary, false, null);
							addJoin(envJoin, true, true);
							addJoin(summJoin, hasCondition, true);
						}
					}
				} 
			}
		}
	}
		
	protected HashMap<Integer, String[]> getSelectFields() {
		// Once any normalized table exists the query has two levels and the outer field list is
		// the visible one.
		if (fromListOut.size() > 0)
			return fieldsOut;
		else return fieldsIn;
	}
	
	public boolean addTimeField(Object[] timeFieldObject) throws UDRException {
		
		DataObject timeFieldObj = (DataObject)timeFieldObject[0];
		objPosition = (Integer)timeFieldObject[1];
		boolean onlyForFilter = objPosition.intValue() >= subReport.getNumberOfSelectedObjects();
		normField = null;
		// A time field alone would give a query with no real data columns.
		if (fieldsIn.size() == 0) // don't put time fields if there are no other fields
			return false;
		
		Alternative alt = timeFieldObj.getAlternative(subReport);
		if (alt == null)
			return false;

		// Without counter tables a lookup's related summary table is joined in only to provide a
		// time column.
		if (cntrsTables.size() == 0) {	// are there counter tables in the query
			//there is none: 
			Iterator<?> it = lookupTables.iterator(); // if there are lookup tables
			while (it.hasNext()) {
				LookupTable tab = (LookupTable)it.next();
				Table relatedSummary = tab.getRelatedSummaryAlt(subReport); // try to use one of them
				if (relatedSummary != null) {
					Join summJoin = relatedSummary.getJoin(tab.getName());
					if (summJoin != null) {
						addTable(relatedSummary, false, null);
						addJoin(summJoin, false, true);
						break;
					}
				}
			}
		}

		Iterator<?> it = cntrsTables.iterator();
		while (it.hasNext()) {
			Table tab = (Table)it.next();

			// two variables contain the time field name for this table:
			// 1. timeField		:	may need GMT correction
			// 2. timeFieldForFilter	:	used when filter on time is applied
			String timeField = tab.getTimeField();
			String timeFieldForFilter = tab.getTimeField();
			// GMT correction: for summary level 'T' or 'H' on summary tables, or GMT history tables
			boolean isGMTOffset = false;
			// This condition is repeated below when adding the offset table; the two must change
			// together.
			if ((subReport.summaryLevel == 'T' 
						|| subReport.summaryLevel == 'H') && tab.isSummary() 
					|| tab.isHistory() && ((HistoryTable)tab).isGMTTime()) {
				timeField = "({pss dbms_specific(mssql, 8, dateadd(hh," + pwGMTOffset + "," + timeField + "))}"
						+ 		" {pss dbms_specific(oracle, 8, " + timeField + "+" + pwGMTOffset + "/24)}"
						+ ")";
				isGMTOffset = true;
			}
			if(timeField != null) {
				String timeFieldDef = alt.getSelectField();
				// tables that need summarizing have their time field truncated to the hour
                if (needSummarizeTables.contains(tab.getName()) && timeFieldDef.equals(timeFldVar))
                {
                    timeFieldDef = "{pss dbms_specific(mssql, 8, CONVERT(DATETIME, CONVERT(VARCHAR, "
                    		+ timeFldVar + ", 10) + ' ' + DATENAME(hour, " + timeFldVar + ") +':00', 10))}"
                    		+" {pss dbms_specific(oracle, 8, TRUNC("+timeFldVar+", 'hh'))}";
                }

				boolean isTimeFieldBasic = false;
				if(timeFieldDef.equals(timeFldVar))
					isTimeFieldBasic = true;
				
				// replace the time field variable with the actual time field of this table
				for (int pos=timeFieldDef.indexOf(timeFldVar); pos != -1; pos=timeFieldDef.indexOf(timeFldVar)) {
					timeFieldDef = timeFieldDef.substring(0, pos) + timeField + timeFieldDef.substring(pos+timeFldVar.length());
				}

				// actual alias
				String alias = "c" + fieldsIn.size();
            	String orgAlias = "\"" + timeFieldObj.getName() + "\"";
            	
            	// The uncorrected name is kept only for a plain time field, so filters compare raw
            	// stored times.
            	if(isGMTOffset && isTimeFieldBasic) {
					fieldsIn.put(objPosition, new String[] {timeFieldDef, alias, orgAlias, timeFieldForFilter});
				} else {
					fieldsIn.put(objPosition, new String[] {timeFieldDef, alias, orgAlias});
				}
				
				fieldsOut.put(objPosition, 
						new String[] { 
						"intab." + alias,
						("c" + fieldsOut.size()),
						orgAlias});
				if (!onlyForFilter)
					groupBy.add(timeFieldDef); // group if not only filter
				
				queryFields.put(timeFieldObj, objPosition);
				
				// the GMT offset comes from the general info table
				if((subReport.summaryLevel == 'T' 
							|| subReport.summaryLevel == 'H') && tab.isSummary() 
						|| tab.isHistory() && ((HistoryTable)tab).isGMTTime()) {
					fromListIn.add(pwGMTOffsetTable);
				}
				
				if (!onlyForFilter)
					onlyForFilterQ = false;
				
				return true;
			}
		}
		return false;
	}

	// fieldObject	= [object that we want to get the field for, position in subreport]
	public boolean addField(Object[] fieldObject) throws UDRException {

		DataObject fieldObj = (DataObject)fieldObject[0];
		if (!fieldObj.isSupportedSummaryLevel(subReport.getSummaryLevel() + ""))
		{
			throw new UDRException("28052",
			"Selected summary level is not available for the object selection.");
		}
        
		objPosition = (Integer)fieldObject[1];
		
		boolean onlyForFilter = objPosition.intValue() >= subReport.getNumberOfSelectedObjects();
		
		normField = null;
		// retrieve all possible alternative's for that field
		ArrayList<?> alts = fieldObj.getAllAlternatives(subReport);
		
		// check if one of them can be resolved
		Iterator<?> altIt = alts.iterator();
		while(altIt.hasNext()) {
			Alternative field = (Alternative) altIt.next();
			
			Table tab = field.getTable(); // table that has this field
			// The first field seeds the query, so its alternative is always taken; later
			// alternatives need an existing table or a join to one.
			if (fieldsIn.size() > 0 	// don't use or find a join if this is the first field
				&& !useTable(tab) // either it is a table we have been using successfully ...
				&& !findJoins(tab, field.getCondition() != null, // ...or there is a join between that table and a table we used
						!onlyForFilter)) {
				continue; // no join, so the alternative can not be resolved
			}
            
			addEnvrinmentCheck(tab, field.getCondition() != null);
			
			String fieldName = field.getSelectField();
			String orgAlias = "\"" + fieldObj.getName() + "\"";
			
			if(normField != null) {
				fieldsOut.put(objPosition, 
							new String[] { 
							fieldName, 
							"c" + fieldsOut.size(),
							orgAlias});
				Object[] normData = normalizedFields.get(objPosition);
				normData[3] = fieldName;
				if (normField.length() > 0) {
					// The normalized field must appear in the inner query so the outer join
					// condition can reference it; the empty alias leaves it as a plain column.
					fieldsIn.put(objPosition, // insert N field for later normalized join though not needed in select
							new String[] {
								normField,
								"",
								""});
				}
				fieldName = normField;
			}
			else {
				String alias = "c" + fieldsIn.size();
				fieldsIn.put(objPosition, 
						new String[] { 
						fieldName, 
						alias,
						orgAlias});
				fieldsOut.put(objPosition, 
						new String[] { 
						"intab." + alias,
						("c" + fieldsOut.size()),
						orgAlias});
			}

			whereClauseIn = addString(whereClauseIn, field.getCondition(), conditionDelimiter);
			// Counters are aggregated, so they are kept out of GROUP BY.
			if (!fieldObj.isCounter() && !onlyForFilter) {
				groupBy.add(fieldName); // group if not counter / not only filter
			}
			addTable(tab, false, field.getOtherTables()); // add to list of tables used
			queryFields.put(fieldObj, objPosition);
			
			if (!onlyForFilter)
				onlyForFilterQ = false;
			
			return true;
		}
		return false;
	}
	
	protected String buildSelectClause(HashMap<Integer, String[]> fields, boolean mainQuery) {
		String selectClause = null;
		
		Object[] positions = fields.keySet().toArray();
    	if (mainQuery)
    		Arrays.sort(positions);
    	
    	HashSet<String> selectedFields = new HashSet<String>();
    	for(int i = 0; i< positions.length; i++) {
    		Integer pos = (Integer)positions[i];
    		// Filter-only positions take part in joins and conditions but never reach the select
    		// list; identical expressions with the same alias are emitted once.
    		if (pos.intValue() < subReport.getNumberOfSelectedObjects()) {
    			String[] selectObj = fields.get(positions[i]);
        		// The main query uses the quoted object name as the visible column title; inner
        		// levels use the c-aliases.
        		String selectField = selectObj[0] + " " + (mainQuery ? selectObj[2] : selectObj[1]);
        		if (!selectedFields.contains(selectField)) {
        			selectClause = addString(selectClause, selectField, listDelimiter);
        			selectedFields.add(selectField);
        		}
        	}
    	}
    	return selectClause;
	}
	
	protected String buildOrderByClause(boolean mainQuery) {
		// Starting from "" makes addString return the first item unchanged, so no leading
		// delimiter appears.
		String orderBy = ""; // this needs to be appended to avoid nulls

    	if (mainQuery && m_orderedObjects != null) {
			Iterator<?> i = m_orderedObjects.iterator();
			while (i.hasNext()) {
				orderBy = addString(orderBy, (String)i.next(), listDelimiter);
			}
			return "\nORDER BY " + orderBy;
    	}
    	return "";
	}
	
	protected String buildFromClause(Set<?> fromList, boolean outerQuery) {
		String fromClause = null;

		Iterator<?> it = fromList.iterator(); // add from tables list to From clause
        while (it.hasNext())
        {
        	String tableName = (String)it.next();
        	int pos = tableName.indexOf(sumLvlVar); // replace the summary level variable in the table name
        	if (pos != -1)
        	{
                    // Tables read at 'T' to serve hour level get 'T' substituted; others get the
                    // report's summary level.
                    if (needSummarizeTables.contains(tableName))
                    {
                        tableName = 
                                    tableName.substring(0, pos) + 
                                    'T' + 
                                    tableName.substring(pos+sumLvlVar.length());
                    }
                    else
                    {
                        tableName = 
                                        tableName.substring(0, pos) + 
                                        subReport.getSummaryLevel() + 
                                        tableName.substring(pos+sumLvlVar.length());
                    }
				
        	}
        	
        	fromClause = addString(fromClause, tableName, listDelimiter);
        }
        return fromClause;
	}
	
	public String getQueryString(boolean mainQuery) {
		String resQuery = null;
        boolean twoLevels = this.fromListOut.size() > 0;
        
        if (twoLevels) {
        	// The inner query is indented four spaces deeper; the indent is restored before
        	// building the outer one, so repeated calls leave it unchanged.
        	indent += "    ";
        }
        	       
    	//-------- get the inside select clause 
        String selectClause = buildSelectClause(fieldsIn, !twoLevels && mainQuery);
    		   	    
    	//-------- get the inside from clause 
        String fromClause = buildFromClause(fromListIn, !twoLevels); 
		
    	//-------- get the order by clause
        String orderClause = buildOrderByClause(!twoLevels && mainQuery);
        
    	//-------- add the environment check at the end of the where clause
        if(fromListIn.contains("PS_INEN_ENVIRONMENT"))
        {
        	// Appended on every call; calling getQueryString twice adds the environment filter
        	// twice.
        	whereClauseIn = addString(whereClauseIn, subReport.getEnvFilter(), conditionDelimiter);
        }
        
        String groupByClause = null;
        Iterator<?> it = groupBy.iterator();
        while(it.hasNext()) { // add group by clause
        	groupByClause = addString(groupByClause, (String)it.next(), listDelimiter);
        }
        
        // in query
        String inQuery = "SELECT " 
        		+ selectClause 
        		+ "\n" + indent + "FROM " 
        		+ fromClause
        		+ ((whereClauseIn != null && whereClauseIn.length() != 0)? "\n" + indent + "WHERE " + whereClauseIn : "")
        		+ (groupBy.size() != 0 ? "\n" + indent + "GROUP BY " + groupByClause : "")
        		+ ((havingClause != null && havingClause.length() != 0) ? "\n" + indent + "HAVING " + havingClause : "")
        		+ orderClause;
        
		if (twoLevels)  {
			//wrap up the inside query and put out aliases into it 
			fromClause = 
					"\n" + indent + "(" + inQuery + ")" + " intab";
			
			//-------- construct the outside stuff
			selectClause = buildSelectClause(this.fieldsOut, mainQuery);
		 		 		        				
			fromClause = addString(fromClause, buildFromClause(this.fromListOut.keySet(), true), ",\n" + indent);
			
			orderClause = buildOrderByClause(mainQuery);

        	indent = indent.substring(0, indent.length() - 4);

			String outQuery = "SELECT " 
	        		+ selectClause 
	        		+ "\n" + indent + "FROM " 
	        		+ fromClause
	        		+ ((whereClauseOut != null && whereClauseOut.length() != 0)? "\n" + indent + "WHERE " + whereClauseOut : "")
	        		+ orderClause;
			resQuery = outQuery;
		} else {  // don't wrap up current query
			resQuery = inQuery;
		}		

        /*
         * Replace the maximum string length variable with the
         * configured value (default 1000).
         */
        for (int mpos = resQuery.indexOf(maxStrLenVar); mpos != -1;
            mpos = resQuery.indexOf(maxStrLenVar))
        {
            resQuery = resQuery.substring(0, mpos) + maxStringLen 
                + resQuery.substring(mpos + maxStrLenVar.length());
        }
		return resQuery;        		
	}
	
	protected boolean containsField(DataObject fieldObj) {
		return queryFields.containsKey(fieldObj);
	}
	
	private void moveNormalizedJoin(Object objPos) throws UDRException {
		Object[] normData = normalizedFields.get(objPos);
		// Only moves the join once; later filters on the same position find it already in the
		// inner query.
		if (!((Boolean)normData[2]).booleanValue()) { // are joins still on the "normalised" side?
			normData[2] = new Boolean(true);
			normField = null;
			addTable((Table)normData[0], false, null);
			addJoin((Join)normData[1], false, false);
			this.groupBy.add(normData[3]);
		}
	}
	
	// cond		:	definition of the filter
	// returns false if the filter contains counters and any non-counter object
	// in it is only for filter; such a filter cannot be applied to this query
	public boolean addCondition(FilterCondition cond) throws UDRException {
		
		ArrayList<?> filteredObjects = cond.getFilteredObjects();
		
		String[] fields = new String[filteredObjects.size()];
		boolean[] isGMTFields = new boolean[filteredObjects.size()];
		
		boolean onlyForFilterFields = false;
		for(int i = 0; i < filteredObjects.size(); i++) {
			DataObject obj = (DataObject)filteredObjects.get(i);
			Object objPos = queryFields.get(obj);

			// A non-counter object that is filter-only does not appear in GROUP BY, so it cannot
			// be used in a HAVING condition.
			if(! (obj.isCounter() || ((Integer)objPos).intValue() < subReport.getNumberOfSelectedObjects()))
				onlyForFilterFields = true;
			
			Object[] objDef = fieldsIn.get(objPos);
			
			// A normalized field is moved into the inner query first, using its outer definition
			// (slot 0 is the real column) as the filter operand.
			if (normalizedFields.containsKey(objPos)) {
				objDef = fieldsOut.get(objPos);
				moveNormalizedJoin(objPos);
			}
			
			if(objDef.length > 3) // if the GMT modified field name exists
			{
				fields[i] = (String) objDef[3];
				isGMTFields[i] = true;
			}
			else
			{
				fields[i] = (String) objDef[0];
				isGMTFields[i] = false;
			}
		}

		String condition = cond.getCondition(fields, isGMTFields); //actual condition that can be used in filter
		
		if(!cond.containsCounter()) {
			whereClauseIn = addString(whereClauseIn, condition, conditionDelimiter);
		} else {
			if(onlyForFilterFields)
				return false;
			
			havingClause = addString(havingClause, condition, conditionDelimiter);
		}
		
		applicableFilters.add(cond);//to note done filter
		return true;
	}
    
	public void addPartialCondition(FilterCondition cond) {
		applicableFilters.add(cond);//to note partial applied filter
	}

	
	public boolean isCartesianProduct() {
		return false;
	}
    
	public void setOrderBy(ArrayList<?> orderedObjects) {
		m_orderedObjects = orderedObjects;
	}
}
