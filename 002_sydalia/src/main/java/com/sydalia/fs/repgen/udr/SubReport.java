/*
 * Turns one XML-defined sub-report into SQL, runs it, and writes the rows into an Excel sheet. The
 * constructor reads the selection, any stored query, the hole-filling rules, the time frame and
 * the sort order. generateQuery groups the selected objects by apptier into Query objects, merges
 * several into a ComplexQuery, and places each filter condition on the query holding its objects.
 * run executes the query into the results list, optionally inserting rows for missing time slots,
 * and update copies those results into the workbook sheet named after the sub-report. run must
 * precede update, and the constructor parses fill rules before the sort order because parseOrder
 * writes into them.
 */
package com.sydalia.fs.repgen.udr;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.SimpleDictionary;
import com.sydalia.fs.repgen.RepGenException;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.ReportLangUtil;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.utils.SequenceGenerator;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jdom.Element;

/**
 * Holds one sub-report's settings and, after run, its result rows; selection lists, positions,
 * filters, summary level and connection fields used here are inherited from UserSelection.
 */
public class SubReport extends UserSelection
{
    /**
     * Prepended to the sub-report name to find its sheet in update, e.g. name Traffic looks up
     * sheet FS-Traffic.
     */
    private static final String prefix = "FS-";
    
    /**
     * Built by generateQuery from the selected objects; apptierQuery reads its time objects, so it
     * must be set before any apptierQuery call.
     */
    SortedObjects sortedObjects = null;
    
    //filter related members
    private HashSet<FilterCondition> notAppliedFilter = new HashSet<FilterCondition>();
    /**
     * Conditions that matched no query in applyFilter and were never applied anywhere;
     * generateQuery also passes this set as the partial set for the combined query, and a
     * non-empty set there fails with 28050.
     */
    private HashSet<FilterCondition> cannotBeAppliedFilter = new HashSet<FilterCondition>();
    
    /**
     * Every time object is added by generateQuery and removed once some apptier query accepts it
     * through addTimeField; leftovers mean error 28051.
     */
    private HashSet<Object []> timeObjectsNoQuery = new HashSet<Object []>();
    
    /**
     * Taken as text from the query element's updated_manually attribute, and only when that
     * element holds a non-empty query.
     */
    private String updatedManually = "false";
    
    private String name = "";
    /**
     * Sub-report id from the XML, or else the next value of the UDR_QUERY_ID sequence.
     */
    private String m_id = null;

    /**
     * Filled by run: element 0 holds the column labels, later elements the data rows in query
     * order plus inserted hole rows; null until run succeeds, which update checks.
     */
    private ArrayList<Object []> results = null;
    
    /**
     * Set from the fill_holes element; turns on insertion of rows for time slots the query did not
     * return.
     */
    private boolean fillHoles = false;
    
    /**
     * Selection positions of the sorted objects up to and including the Timestamp field, in sort
     * order, so the last entry is the time column and the ones before it are the series id
     * columns.
     */
    private ArrayList<Integer> idsPositions = new ArrayList<Integer>();
    /**
     * One entry per selected position: [0] is the rule name (const, next, prev, id or time) and
     * [1] the constant used by const, next and prev.
     */
    private Object fillHolesRules[][] = null;
    /**
     * Id values of the series currently being filled, refreshed by initIds for each row; reset to
     * null at the start of run.
     */
    private Object currentIds[] = null;
    /**
     * Calendar field and step that advance one summary slot; the constructor sets them from
     * summaryLevel, with 15 minutes for level T, one unit of the matching field otherwise, and one
     * day for unlisted levels.
     */
    private int timeField = Calendar.DAY_OF_MONTH;
    private int timeIncrement = 1;
    /**
     * Next time slot expected in the current series; fillHoles moves it forward and resets it to
     * startTime when a series closes.
     */
    private Calendar lastTime = Calendar.getInstance();
    /**
     * Read from PW_PWGI_GENERAL_INFORMATION in the constructor, only when hole filling is on, and
     * consulted by initIds when comparing string ids.
     */
    private boolean isCaseSensitive = true;
    /**
     * Bounds of the filled period, both inclusive, derived by calculateTimeframe and truncated to
     * the start of a summary slot.
     */
    private Calendar startTime = Calendar.getInstance();
    private Calendar endTime = Calendar.getInstance();
    
    /**
     * Data-object id compared against to recognise the Timestamp field in hole-filling and sort
     * checks.
     */
    private final static Integer TimestampObject = new Integer(21);
    private final static String fillConst = "const";
    private final static String fillNext = "next";
    private final static String fillPrev = "prev";
    private final static String fillId = "id";
    private final static String fillTime = "time";
 
    /**
     * Reading order matters: fill rules and timeField must exist before parseOrder runs, since
     * parseOrder marks id and time rules and records idsPositions. An empty selection throws
     * before any query or fill setup.
     */
    public SubReport(Element subReport, String envId) throws UDRException
    {
        super(subReport, envId);
        
        name = subReport.getAttributeValue("name");
        if (subReport.getAttributeValue("id") != null)
        {
            m_id = subReport.getAttributeValue("id");
        }
        else
        {
            try
            {
                // Without an id attribute a fresh id is drawn from the sequence; any failure there
                // becomes an IllegalStateException carrying the original message.
                SequenceGenerator sg = SequenceGenerator.getGenerator("UDR_QUERY_ID");
                m_id = "" + sg.next();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e.getMessage());
            }
        }
        
        if (selectedObjects.size() == 0)
        {
            throw new IllegalArgumentException("No objects selected");
        }
        
        Element queryElem = subReport.getChild("query");
        
        if (queryElem != null)
        {
            // Stored query text is returned as-is by generateQuery; empty text is turned back into
            // null so a query is generated from the selection instead.
            generatedQueryStr = queryElem.getTextTrim();
            
            if (generatedQueryStr.length() > 0)
            {
            	String manual = queryElem.getAttributeValue("updated_manually");
            	if (manual != null)
            	{
            		updatedManually = manual;
            	}
            }
            else
            {
            	generatedQueryStr = null;
            }
        }
        
        Element fillHolesEl = subReport.getChild("fill_holes");
        // A fill_holes element must carry a fill attribute; its value is compared directly, so a
        // missing one throws NullPointerException.
        if (fillHolesEl != null && fillHolesEl.getAttributeValue("fill").equals("true"))
        {
            fillHoles = true;
            // Defaults: numeric objects fill with a constant 0.0, all others with a constant null,
            // until an object element below overrides them.
            fillHolesRules = new Object[numberOfSelectedObjects][];
            for (int i = 0; i < numberOfSelectedObjects; i++)
            {
                DataObject obj = selectedObjectList.get(i);
                if (obj.isNumberDataType())
                {
                    fillHolesRules[i] = new Object[]{fillConst, new Double(0)};
                }
                else
                {
                    fillHolesRules[i] = new Object[]{fillConst, null};
                }
            }
            List<Element> fillList = XmlUtility.getChildren(fillHolesEl, "object");
            Iterator<Element> it = fillList.iterator();
            while (it.hasNext())
            {
                Element fillObj = it.next();
                String fill = fillObj.getAttributeValue("fill");
                // Object elements with no fill value keep the default rule.
                if (fill == null || fill.length() == 0)
                {
                    continue;
                }
                Integer id = new Integer(Integer.parseInt(fillObj.getAttributeValue("id")));
                DataObject obj = DataObject.getDataObject(id);
                if (obj == null)
                {
                    throw new IllegalArgumentException("Object with id " + id + " not found");
                }
                if (!selectedObjectPositions.containsKey(id))
                {
                    throw new IllegalArgumentException("Object " + obj.getName() + " is not in the selection list");
                }
                // Rule names are accepted in any letter case and stored as written; an explicit
                // rule resets the constant to null unless a const attribute is given, parsed as a
                // double for numeric objects, e.g. const="5" gives 5.0.
                if (fill.equalsIgnoreCase(fillConst) || 
                        fill.equalsIgnoreCase(fillNext) || fill.equalsIgnoreCase(fillPrev))
                {
                    int pos = (selectedObjectPositions.get(id)).intValue();
                    fillHolesRules[pos][0] = fill;
                    fillHolesRules[pos][1] = null;
                    String constant = fillObj.getAttributeValue(fillConst);
                    if (constant != null && constant.length() != 0)
                    {
                        if (obj.isNumberDataType())
                        {
                            fillHolesRules[pos][1] = new Double(Double.parseDouble(constant));
                        }
                        else
                        {
                            fillHolesRules[pos][1] = constant; 
                        }
                    }
                }
                else
                {
                    throw new IllegalArgumentException("Wrong format");
                }
            }

            // Maps the summary level to the step used when walking time slots.
            switch (summaryLevel)
            {
                case 'D':
                    timeField = Calendar.DAY_OF_MONTH;
                    break;
                case 'W':
                    timeField = Calendar.WEEK_OF_YEAR;
                    break;
                case 'M':
                    timeField = Calendar.MONTH;
                    break;
                case 'H':
                    timeField = Calendar.HOUR_OF_DAY;
                    break;
                case 'T':
                    timeField = Calendar.MINUTE;
                    timeIncrement = 15;
                    break;
            }

            try
            {
                cm = ConnectionManager.getInstance();
                connection = cm.getConnection(connPool, true);
                statement = connection.createStatement();
                // One row is read: column 1 is the GMT difference passed to calculateTimeframe,
                // and column 2 equal to T sets isCaseSensitive.
                ResultSet res = statement.executeQuery(
                    "select PWGI_GMT_DIFFERENCE, {pss decode ('a', 'A', 'F', 'T')} from PW_PWGI_GENERAL_INFORMATION");
                res.next();
                int gmtOffset = res.getInt(1);
                isCaseSensitive = (res.getString(2)).equals("T");
                res.close();
                statement.close();
                cm.freeConnection(connPool, connection);
                cm.release();
                // Clearing connection after freeing it keeps the catch block from freeing it a
                // second time.
                connection = null;

                // calculateTimeframe needs timeField and timeIncrement from the switch above for
                // its final shift.
                calculateTimeframe(fillHolesEl.getChild("timeframe"), gmtOffset);
            }
            catch (Exception e)
            {
                // On any failure in this block, including a bad timeframe, the statement and any
                // still-held connection are released and the exception is not rethrown.
                try
                {
                    if (statement != null)
                    {
                        statement.close();
                    }
                }
                catch (SQLException sExp)
                {
                    // do nothing
                }
                if (connection != null)
                {
                    cm.freeConnection(connPool, connection);
                    cm.release();
                }
            }            
        }
        
        // Parsed last because parseOrder also validates the sort against the hole-filling rules
        // built above.
        Element orderEl = subReport.getChild("order");
        if (orderEl != null)
        {
            orderedObjects = parseOrder(XmlUtility.getChildren(orderEl));
        }
    }

    public String getName()
    {
        return this.name;
    }
    
    public String getId()
    {
        return this.m_id;
    }
    
    public String getUpdatedManually()
    {
        return updatedManually;
    }
    
    public ArrayList<DataObject> getSelectedObjectList()
    {
    	return selectedObjectList;
    }
    
    /**
     * Returns stored query text when present; otherwise sorts the selection, builds one query per
     * apptier, adds a query for generic objects no apptier query took, joins several queries into
     * a ComplexQuery, and resolves pres commands for the pool's database type and version. The
     * result is kept in generatedQueryStr, so later calls return it unchanged.
     */
    public String generateQuery() throws UDRException
    {
        if (generatedQueryStr != null)
        {
            return generatedQueryStr;
        }
        
        sortedObjects = new SortedObjects(selectedObjectList);
        
        boolean timestampIncluded = false;
        Iterator<Object []> it = sortedObjects.timeObjects.iterator();
        while (it.hasNext())
        {
            Object t[] = it.next();
            // With hole filling on, any selected time object other than the Timestamp field is
            // rejected (28053), and the Timestamp field must be among them (28054).
            if (fillHoles && (((Integer)(t[1])).intValue() < numberOfSelectedObjects))
            {
                if (!((DataObject)(t[0])).getId().equals(TimestampObject))
                {
                    throw new UDRException("28053", "Hole filling supports only the Timestamp field. Other time fields cannot be selected.");
                }
                timestampIncluded = true;
            }

            timeObjectsNoQuery.add(t);
            
        }
        
        
        if (fillHoles && !timestampIncluded)
        {
            throw new UDRException("28054", "To enable hole filling, you must select the Timestamp field.");
        }
        
        ArrayList<Query> queries = new ArrayList<Query>();
        Iterator<String> it1 = sortedObjects.apptiers.keySet().iterator();
        
        while (it1.hasNext())
        {
            String apptier = it1.next();
            // Each apptier entry is an array of four lists; slot 3 is replaced by the generic
            // objects, which apptierQuery only adds to queries it already built.
            ArrayList<Object []> apptierObjects [] = sortedObjects.apptiers.get(apptier);
            apptierObjects[3] = sortedObjects.genericObjects;
            Query query = apptierQuery(apptierObjects);
            queries.add(query);
        }
        
        
        // apptierQuery removed every time object some query accepted, so anything left could not
        // be placed.
        if (!timeObjectsNoQuery.isEmpty())
        {
            throw new UDRException("28051", "Cannot evaluate time object. More apptier objects are required.");
        }
        
        Query resultQuery = null;
        
        ArrayList<Object []> genericObjectsNoQuery = new ArrayList<Object []>();
        
        if (!(queries.size() == 0))
        {
            Iterator<Object []> it2 = sortedObjects.genericObjects.iterator();
            while (it2.hasNext())
            {
                boolean found = false;
                Object obj [] = it2.next();
                
                // Entries at positions from numberOfSelectedObjects upward are outside the
                // selected columns and get no standalone query.
                if (((Integer)(obj[1])).intValue() >= numberOfSelectedObjects)
                {
                    continue;
                }
                
                Iterator<Query> q = queries.iterator();
                while (q.hasNext())
                {
                    Query qTmp = q.next();
                    
                    if (qTmp.containsField((DataObject)obj[0]))
                    {
                        found = true;
                        break;
                    }
                }
                
                if (!found)
                {                
                    genericObjectsNoQuery.add(obj);
                }
            }            
        }
        else
        {
            // With no apptier queries all generic objects go into one standalone query, and any
            // time object cannot be evaluated.
            genericObjectsNoQuery = sortedObjects.genericObjects;
            
            if (sortedObjects.timeObjects.size()>0)
            {
                throw new UDRException("28051", "Cannot evaluate time object. More apptier objects are required.");
            }
        }
        
        if (genericObjectsNoQuery.size() > 0)
        {
            // Generic objects no apptier query contains are placed in slot 1 so apptierQuery opens
            // a new query for them.
            ArrayList<Object []> tmp [] = new ArrayList[4];
            tmp[0] = new ArrayList<Object []>(0);
            tmp[1] = genericObjectsNoQuery;
            tmp[2] = new ArrayList<Object []>(0);
            tmp[3] = new ArrayList<Object []>(0);
            
            Query qTmp = apptierQuery(tmp);
            queries.add(qTmp);
        }
        
        if (queries.size() > 0)
        {
            if (queries.size() > 1)
            {
                // Conditions left partly applied inside each apptier query are retried on the
                // combined query; any still covering only some of its objects land in
                // cannotBeAppliedFilter, passed here as the partial set, and fail the build.
                resultQuery = new ComplexQuery(this, queries);
                ArrayList<Query> tmpQList = new ArrayList<Query>();
                tmpQList.add(resultQuery);
                applyFilter(tmpQList, notAppliedFilter, cannotBeAppliedFilter);
                
                if (cannotBeAppliedFilter.size()>0)
                {
                    throw new UDRException("28050", "Filters on objects that are not in the selection list cannot be applied.");
                }
            }
            else
            {
                resultQuery = queries.get(0);
            }
            
            // Only the final query gets the sort order; it also becomes generatedQuery, used by
            // isCartesianProduct.
            resultQuery.setOrderBy(orderedObjects);
            generatedQuery = resultQuery;
            generatedQueryStr = resultQuery.getQueryString(true);
        }
        
        try 
        {
            cm = ConnectionManager.getInstance();
            generatedQueryStr = parser.substitutePresCommands(
                    generatedQueryStr, cm.getPoolType(connPool), cm.getPoolVersion(connPool));
            cm.release();
        } 
        catch (Exception e) 
        {
            throw new IllegalArgumentException("Cannot resolve pres syntax, reason: " + e.getMessage());            
        }
                
        return generatedQueryStr;
    }
    
    /**
     * Builds the query on demand; when the query text came from the XML, generateQuery returns it
     * without creating a Query object, so the answer is false.
     */
    public boolean isCartesianProduct() throws
        UDRException
    {
        if (generatedQuery == null)
        {
            generateQuery();
        }
        
        if (generatedQuery != null)
        {
            return generatedQuery.isCartesianProduct();
        }
        
        return false;
    }
    
    
    /**
     * Objects in slots 0 to 2 join every existing query that accepts them, or start a new query;
     * one no query accepts raises 28985. Slot 3 objects only join existing queries. After slot 1,
     * its objects are also added to every query lacking them. Time objects are then offered to all
     * queries, filters are spread over the queries, and several queries are merged into a
     * ComplexQuery.
     */
    private Query apptierQuery(ArrayList<Object []>[] objects) throws UDRException
    {
        ArrayList<Query> queries = new ArrayList<Query>();
        for (int i = 0; i < 4; i++)
        {
            Iterator<Object []> it = objects[i].iterator();
            while (it.hasNext())
            {
                Object [] obj = it.next();
                boolean found = false;
                Iterator<Query> q = queries.iterator();
                while (q.hasNext())
                {
                    Query qr = q.next();
                    if (qr.addField(obj))
                    {
                        found = true;
                    }
                }
                // A fresh query is opened only when no current query took the object and it is not
                // a generic object from slot 3.
                if (!found && i != 3)
                {
	                    Query qr = new Query(this);
	                    if (qr.addField(obj))
	                    {
	                        queries.add(qr);
	                    }
	                    else
	                    {
	                        // Builds the 28985 message from the object's kind and dictionary name,
	                        // followed by its alternatives numbered from 1, e.g. two alternatives
	                        // give lines starting 1. and 2. with their dependencies.
	                        DictionaryManager udrDictionaryMgr = new DictionaryManager();
	                        SimpleDictionary dict = new SimpleDictionary();
	                        DataObject dataObj = ((DataObject) obj[0]);
	                        dict.setDict(ReportLangUtil.getReportLanguage(), "udrTxtResource.xml", true, udrDictionaryMgr);
	                        String field = null;
	                        if (dataObj.isIdentifier())
	                            field = "Identifier \"" + dict.get(dataObj.getName()) + "\"";
	                        else if (dataObj.isCounter())
	                            field = "Counter \"" + dict.get(dataObj.getName()) + "\"";
	                        else
	                            field = "Time field \"" + dict.get(dataObj.getName()) + "\"";
	                        
	                        Alternative[] alt = dataObj.getAlternatives();
	                        StringBuffer cond = new StringBuffer("");
	                        for (int j = 0; j < alt.length; j++)
	                        {
	                            cond.append("\n");
	                            cond.append(j + 1);
	                            cond.append(". ");
	                            cond.append(alt[j].getDependency());
	                        }
	                        throw new DependedFieldUDRException("28985", field
	                                + " can only be selected under the following conditions:" + cond.toString(),
	                                new String[] { "field", "cond" }, new String[] { field, cond.toString() });
	                    }
                }
            }
            
            // Slot 1 objects are copied into each query built so far, including those opened for
            // slot 0, so all of them share these columns.
            if (i == 1)
            {
                Iterator<Object []> it1 = objects[i].iterator();
                while (it1.hasNext())
                {
                    Object [] obj = it1.next();
                    Iterator<Query> q = queries.iterator();
                    while (q.hasNext())
                    {
                        Query qr = q.next();
                        if (!qr.containsField((DataObject)obj[0]))
                        {
                            qr.addField(obj);
                        }
                    }
                }
            }
        }
        
        // A time object accepted by at least one query here is struck from timeObjectsNoQuery,
        // which generateQuery checks afterwards.
        Iterator<Object []> it = sortedObjects.timeObjects.iterator();
        while (it.hasNext())
        {
            Object obj [] = it.next();
            boolean found = false;
            Iterator<Query> q = queries.iterator();
            while (q.hasNext())
            {
                Query qr = q.next();
                if (qr.addTimeField(obj))
                {
                    found = true;
                }
            }
            if (found)
            {
                if (timeObjectsNoQuery.contains(obj))
                {
                    timeObjectsNoQuery.remove(obj);
                }
            }
        }
        
        
        // Two passes: queryFilter is spread over the separate queries, then conditions they held
        // only partly are retried on the merged result; what is still partial goes to
        // notAppliedFilter for generateQuery.
        HashSet<FilterCondition> apptierNotAppliedFilter = new HashSet<FilterCondition>();
        applyFilter(queries, queryFilter, apptierNotAppliedFilter);
        
        Query resultQuery = null;
        
        if (queries.size() > 1)
        {
            resultQuery = new ComplexQuery(this, queries);
        }
        else
        {
            resultQuery = queries.get(0);
        }
        
        ArrayList<Query> tmpQList = new ArrayList<Query>();
        tmpQList.add(resultQuery);
        applyFilter(tmpQList, apptierNotAppliedFilter, notAppliedFilter);
        
        return resultQuery;
    }
    
    /**
     * For each condition and query, counts how many of the condition's objects the query contains.
     * All: the condition is added, dropped from cannotBeAppliedFilter and flagged once-applied; a
     * refused add throws 28050. Some: it is added as partial and recorded in notAppliedFilters.
     * None: it goes to cannotBeAppliedFilter unless applied earlier. E.g. a condition on A and B
     * over queries holding A and B separately is partial in both and waits for the merged query.
     */
    private void applyFilter(ArrayList<Query> queries, HashSet<FilterCondition> filter, HashSet<FilterCondition> notAppliedFilters) throws 
        UDRException
    {
        
        if (filter == null || filter.size() == 0)
        {
            return;
        }
        
        Iterator<FilterCondition> cit = filter.iterator();
        while (cit.hasNext())
        {
            FilterCondition c = cit.next();
            boolean applied = false;
            
            //We try to apply to each query. If there is no one, we mark
            //the condition for adding to the common part.
            
            ArrayList<DataObject> cObjs = c.getFilteredObjects();
            
            Iterator<Query> qit = queries.iterator();
            
            while(qit.hasNext())
            {
                Query q = qit.next();
                
                int containCnt = 0;
                
                Iterator<DataObject> cobj = cObjs.iterator();
                
                while(cobj.hasNext())
                {
                    DataObject o = cobj.next();
                    
                    if (q.containsField(o))
                    {
                        containCnt++;
                    }
                }
                
                // A condition with no filtered objects counts as fully contained by every query.
                if (containCnt == cObjs.size())
                {
                    applied = q.addCondition(c);
                    if (applied)
                    {
                        cannotBeAppliedFilter.remove(c);
                        c.isOnceApplied = true;
                    }
                    else
                    {
                        throw new UDRException("28050", "Filters on objects that are not in the selection list cannot be applied.");
                    }
                }
                else if (containCnt > 0)
                {
                    notAppliedFilters.add(c);
                    q.addPartialCondition(c);
                }
                else
                {
                    if (!c.isOnceApplied)
                    {
                        cannotBeAppliedFilter.add(c);
                    }
                }
            }
        }
    }

    /**
	 * Executes the query and collects the result rows, filling holes if enabled.
	 * @param parameters
	 * @throws RepGenException
	 */
    public void run(Map<String, Object> parameters) throws RepGenException
    {
        try
        {
            if (generatedQueryStr == null)
            {
                generateQuery();
            }

            // Clearing the ids makes the first data row start a new series in initIds.
            currentIds = null;
            ResultSet res = executeQuery(parameters);
            ResultSetMetaData metaData = res.getMetaData();
            int numberOfCol = metaData.getColumnCount();
            // Fewer columns than selected objects pass this check; columns map to selected objects
            // by index.
            if (numberOfCol > getNumberOfSelectedObjects())
            {
                ForesightLogger.log(ForesightLogger.SEVERE, "-1",
                        "The number of objects in the select query must be equal to the number of selected items.");
                throw new UDRException("28058",
                        "The number of objects in the select query must be equal to the number of selected items.");
            }

            // Row 0 of results holds the column labels, which update only uses to step past the
            // header.
            results = new ArrayList<Object[]>();
            Object row[] = new Object[numberOfCol];
            results.add(row);
            for (int i = 1; i <= numberOfCol; i++)
            {
                row[i-1] = metaData.getColumnLabel(i);
            }
            while (res.next())
            {
                row = new Object[numberOfCol];
                for (int i = 1; i <= numberOfCol; i++)
                {
                    DataObject dobj = selectedObjectList.get(i - 1);
                    // Values are converted by the selected object's type, not the column's:
                    // numbers become Double, time values Timestamp, others String cut to
                    // Query.maxStringLen characters.
                    if (dobj.isNumberDataType())
                    {
                        row[i - 1] = new Double(res.getDouble(i));
                    }
                    else
                    {
                        if (dobj.isTimeDataType())
                        {
                            row[i - 1] = res.getTimestamp(i);
                        }
                        else
                        {
                            row[i - 1] = res.getString(i);
                            if (row[i - 1] != null && ((String) row[i - 1]).length() > Query.maxStringLen)
                            {
                                row[i - 1] = ((String) row[i - 1]).substring(0, (int) Query.maxStringLen);
                            }
                        }
                    }
                    // getDouble returns 0 for SQL NULL, so wasNull restores null for every type.
                    if (res.wasNull())
                    {
                        row[i - 1] = null;
                    }
                }
                // Hole rows are inserted before the fetched row is appended, so they land in time
                // order ahead of it.
                if (fillHoles)
                {
                    fillHoles(row);
                }
                results.add(row);
            }
            // A final call with null pads the last series up to endTime; skipped when no data rows
            // came back.
            if (fillHoles && results.size() > 1)
            {
                fillHoles(null);
            }
            res.close();
            executeQueryCleanup();
        }
        catch (SQLException sqlex)
        {
            // Each failure path cleans up the query first; SQLExceptions become 28057, argument
            // errors 28059, and other non-UDR exceptions RepGenException.
            executeQueryCleanup();
            ForesightLogger.log(sqlex, ForesightLogger.SEVERE, "2510165", "Unable to start report execution.");
            String message = sqlex.getMessage();
            throw new UDRException("28057", "SQL Error:" + message, new String[]
            {"exp"}, new String[]
            {message});
        }
        catch (UDRException uExp)
        {
            executeQueryCleanup();
            ForesightLogger.log(uExp, ForesightLogger.SEVERE, "2510165", "Unable to start report execution.");
            throw uExp;
        }
        catch (IllegalArgumentException iaExp)
        {
            executeQueryCleanup();
            ForesightLogger.log(iaExp, ForesightLogger.SEVERE, "2510165", "Unable to start report execution.");
            throw new UDRException("28059", "To create the report, do not change the type of the selected objects.");
        }
        catch (Exception e)
        {
            executeQueryCleanup();
            ForesightLogger.log(e, ForesightLogger.SEVERE, "2510165", "Unable to start report execution.");
            throw new RepGenException(e.getMessage());
        }
    }

    public ArrayList<Object[]> getResults()
    {
        return results;
    }

	/**
	 * Writes results into sheet FS-name, reusing template rows. Row 0 is not overwritten: each
	 * cell's data format is copied into a new style, or the object's own format when the cell's
	 * format reads -1. Data rows replace cell contents; null values become blank cells. Template
	 * rows beyond the results are removed up to the first index with no row. E.g. header plus
	 * three rows in a five-row template: rows 1 to 3 written, row 4 removed, stop at index 5.
	 */
	public void update(HSSFWorkbook wb) throws RepGenException
	{
		try
		{
			if (results == null)
			{
				throw new RepGenException("Subreport should run before save");
			}

			HSSFSheet sheet = wb.getSheet(prefix + name);

			if (sheet == null)
			{
				throw new RepGenException("Excel report doesn't contain subreport " + name);
			}

			Iterator<Object[]> resI = results.iterator();

			int rowIdx = 0;
			HSSFCellStyle[] rowStyle = new HSSFCellStyle[numberOfSelectedObjects];

			while (true)
			{
				HSSFRow row = sheet.getRow(rowIdx);
				if (row == null)
				{
					if (resI.hasNext())
					{
						try
						{
							row = sheet.createRow(rowIdx);
						}
						catch (Exception exp)
						{
							String message = exp.getMessage();
							// Row creation failing with an out-of-range message ends the copy,
							// leaving rows written so far; any other failure is rethrown.
							if (message.indexOf("outside allowable range") != -1)
							{
								// the sheet cannot hold more rows
								ForesightLogger
										.log(
												exp,
												ForesightLogger.INFO,
												"-1",
												"The number of rows exceeded the max number allowed. No more lines will added to the sheet.");
								return;
							}
							else
							{
								ForesightLogger.log(exp, ForesightLogger.SEVERE, "-1", "Unable to create new row in the report.");
								throw new RepGenException(exp.getMessage());
							}
						}
					}
					else
					{
						break;
					}
				}
				// Once results are used up, each remaining template row is removed.
				if (!resI.hasNext())
				{
					sheet.removeRow(row);
					rowIdx++;
					continue;
				}
				Object[] resultRow = resI.next();
				if (rowIdx == 0)
				{
					for (int i = 0; i < numberOfSelectedObjects; i++)
					{
						HSSFCell cell = row.getCell(i);
						if (cell == null)
						{
							cell = row.createCell(i);
						}
						rowStyle[i] = wb.createCellStyle();
						short format = cell.getCellStyle().getDataFormat();
						if (format == -1)
						{
							format = selectedObjectList.get(i).getFormat();
						}
						rowStyle[i].setDataFormat(format);
					}
					rowIdx++;
					continue;
				}

				for (int i = 0; i < resultRow.length; i++)
				{
					HSSFCell cell = row.getCell(i);

					if (cell == null)
					{
						cell = row.createCell(i);
					}

					if (rowIdx == 0)
					{
						cell.setCellValue(resultRow[i].toString());
					}
					else
					{
						if (resultRow[i] == null)
						{
							cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
						}
						else
						{
							DataObject dobj = selectedObjectList.get(i);

							if (dobj.isNumberDataType())
							{
								cell.setCellValue(((Double) resultRow[i]).doubleValue());
							}
							else
							{
								if (dobj.isTimeDataType())
								{
									cell.setCellValue((Timestamp) resultRow[i]);
								}
								else
								{
									cell.setCellValue(resultRow[i].toString());
								}
							}

							cell.setCellStyle(rowStyle[i]);
						}
					}
				}
				rowIdx++;
			}
		}
		catch (Exception exp)
		{
			throw new RepGenException(exp.getMessage());
		}
	}
	
    /**
     * Turns the order element's children into quoted-name direction strings such as "Node" asc,
     * skipping entries without a direction, and returns null when none remain. With hole filling
     * on, every sorted object before the Timestamp field must be an identifier or instance id
     * (28056), and the Timestamp field must appear sorted ascending (28055); these positions,
     * Timestamp last, go to idsPositions with fill rules id or time. Objects after the Timestamp
     * field are not checked.
     */
    private ArrayList<String> parseOrder(List<Element> orderedList) throws UDRException
    {
        boolean timestampIncluded = false;        
        ArrayList<String> orderedObj = new ArrayList<String>();
        Iterator<Element> it = orderedList.iterator();
        while (it.hasNext())
        {
            Element sortObj = it.next();
            String direction = sortObj.getAttributeValue("order");
            if (direction == null || direction.length() == 0)
            {
                continue;
            }

            // An unknown id, an object outside the selection, or a direction other than asc or
            // desc in any case are all argument errors.
            Integer id = new Integer(Integer.parseInt(sortObj.getAttributeValue("id")));
            DataObject obj = DataObject.getDataObject(id);
            if (obj == null)
            {
                throw new IllegalArgumentException("Object with id " + id + " not found");
            }

            if (!selectedObjectPositions.containsKey(id))
            {
                throw new IllegalArgumentException("Object " + obj.getName() + " is not in the selection list");
            }

            if (direction.equalsIgnoreCase("asc") || 
                    direction.equalsIgnoreCase("desc"))
            {
                orderedObj.add("\"" + obj.getName() + "\" " + direction);
                if (fillHoles && !timestampIncluded)
                {
                    Integer pos = selectedObjectPositions.get(id);
                    idsPositions.add(pos);
                    if (id.equals(TimestampObject))
                    {
                        timestampIncluded = true;
                        fillHolesRules[pos.intValue()][0] = fillTime;
                        if (!direction.equalsIgnoreCase("asc"))
                        {
                            throw new UDRException("28055", "Hole filling requires the Timestamp field to be sorted in ascending order.");
                        }
                    }
                    else
                    {
                        if (obj.isIdentifier() ||
                            obj.isInstanceId())
                        {
                            fillHolesRules[pos.intValue()][0] = fillId;
                        }
                        else
                        {
                            throw new UDRException("28056", "Incorrect sort order. Hole "
                                    + "filling requires a sort order where only identifier fields may precede the Timestamp field.");
                        }
                    }
                }
            }
            else
            {
                throw new IllegalArgumentException("Wrong format");
            }
        }
        
        if (fillHoles && !timestampIncluded)
        {
            throw new UDRException("28055", "Hole filling requires the Timestamp field to be sorted in ascending order.");
        }
                
        if (orderedObj.size() == 0)
        {
            orderedObj = null;
        }
        
        return orderedObj;
    }
	
    
    // Adds rows for the missing time slots before the given row; a null row
    // completes the last series up to the end of the time frame.
    private void fillHoles(Object row[]) 
    {
        // The time column is the last sorted position; earlier positions are series ids. A new
        // series starts on the first data row, or, when there are id columns, whenever initIds
        // sees the ids change.
        int timePos= idsPositions.get(idsPositions.size() - 1).intValue();
        boolean isFirstRow = results.size() == 1; 
        if (idsPositions.size() > 1 && row != null) 
        {
            isFirstRow = initIds(row);
        }
        
        // Closing a series: after at least one data row, slots from lastTime through endTime are
        // appended with each column's constant for const and next, and the last result row's value
        // for prev and id columns; lastTime then restarts at startTime.
        if (isFirstRow || row == null)
        {
            if (results.size() > 1)
            {
                while (!lastTime.after(endTime))
                {
                    Object addRow[] = new Object[results.get(0).length];
                    addRow[timePos] = new Timestamp(lastTime.getTime().getTime());
                    for (int i = 0; i < addRow.length; i++)
                    {
                        if (fillHolesRules[i][0].equals(fillConst) || fillHolesRules[i][0].equals(fillNext))
                        {
                            addRow[i] = fillHolesRules[i][1];
                        }
                        else if (fillHolesRules[i][0].equals(fillPrev) || fillHolesRules[i][0].equals(fillId))
                        {
                            addRow[i] = results.get(results.size() - 1)[i];
                        }
                    }
                    results.add(addRow);
                    lastTime.add(timeField, timeIncrement);
                }
            }
            lastTime.setTime(startTime.getTime());
        }

        if (row == null)
        {
            return;
        }

        // Rows before startTime add no fill rows and leave lastTime unchanged; rows after endTime
        // add none either but still move lastTime.
        Timestamp time = (Timestamp)row[timePos];
        if (time.before(startTime.getTime()))
        {
            return;
        }
        
        // Each slot strictly before the row's time gets a row with the current ids and slot time;
        // const takes the constant, next copies the fetched row, prev takes the constant on a
        // series' first row or the previous result otherwise. E.g. daily level, start day 1, end
        // day 5, first row on day 3: days 1 and 2 are added here, lastTime becomes day 4, and the
        // final null call adds days 4 and 5.
        while ((time.after(lastTime.getTime())) && (!lastTime.after(endTime)))
        {
            Object addRow[] = new Object[row.length];
            for (int i = 0; i < idsPositions.size() - 1; i++)
            {
                addRow[idsPositions.get(i).intValue()] = currentIds[i]; 
            }
            addRow[timePos] = new Timestamp(lastTime.getTime().getTime());
            for (int i = 0; i < row.length; i++)
            {
                if (fillHolesRules[i][0].equals(fillConst))
                {
                    addRow[i] = fillHolesRules[i][1];
                }
                else if (fillHolesRules[i][0].equals(fillNext))
                {
                    addRow[i] = row[i];
                }    
                else if (fillHolesRules[i][0].equals(fillPrev))
                {
                    if (isFirstRow)
                    {
                        addRow[i] = fillHolesRules[i][1];
                    }
                    else
                    {
                        addRow[i] = results.get(results.size() - 1)[i];
                    }
                }
            }
            results.add(addRow);
            lastTime.add(timeField, timeIncrement);
        }
        
        // The next expected slot is one step after this row, so a row at exactly the expected slot
        // adds nothing.
        lastTime.setTime(time);
        lastTime.add(timeField, timeIncrement);
    }
    
    /**
     * Compares the row's id columns with currentIds and stores the row's values. Returns true on
     * the first call, which allocates one entry per id column, or when any id differs; a null on
     * one side only counts as a difference, two nulls do not.
     */
    private boolean initIds(Object row[])
    {
        boolean first = false;
        if (currentIds == null)
        {
            currentIds = new Object[idsPositions.size() - 1];
            first = true;
        }

        for (int i = 0; i < currentIds.length; i++ )
        {
            int pos = idsPositions.get(i).intValue();
            if (currentIds[i] == null || row[pos] == null)
            {
                if (currentIds[i] != row[pos])
                {
                    first = true;
                }
            }
            else if (!currentIds[i].equals(row[pos]) || 
                    (!isCaseSensitive && currentIds[i] instanceof String &&
                     !(((String)(currentIds[i])).equalsIgnoreCase((String)(row[pos]))))) 
            {
                first = true;
            }
            currentIds[i] = row[pos];
        }
        return first;
    }

    /**
     * Sets startTime and endTime from explicit start and end attributes parsed by PsDateFormat, or
     * from a last-N window counted back from now: end moves back lastNStart units and start
     * lastNStart plus lastNLen units. Every failure, including unit and summary-level mismatches,
     * surfaces as Wrong time frame format.
     */
    private void calculateTimeframe(Element timeframeEl, int gmtOffset)
    {
        
        boolean move = false;
        String startTimeStr = timeframeEl.getAttributeValue("start");
        if (startTimeStr != null)
        {
            try
            {
                startTime.setTime(PsDateFormat.parse(startTimeStr));
                endTime.setTime(PsDateFormat.parse(timeframeEl.getAttributeValue("end")));
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("Wrong time frame format");
            }
        }
        else
        {
            try
            {
                char lastNType = timeframeEl.getAttributeValue("lastNType").charAt(0);
                int lastNStart = Integer.parseInt(timeframeEl.getAttributeValue("lastNStart"));
                if (lastNStart == 0)
                {
                    move = true;
                }
                int lastNLen = Integer.parseInt(timeframeEl.getAttributeValue("lastNLen"));

                // Allowed units depend on the summary level: days need T, H or D; weeks anything
                // but M; hours T or H; months any. Other unit letters leave both ends at the
                // current time.
                switch (lastNType)
                {
                    case 'D':
                        if (summaryLevel == 'T' || summaryLevel == 'H' || summaryLevel == 'D')
                        {
                            endTime.add(Calendar.DAY_OF_MONTH, -1 * lastNStart);
                            startTime.add(Calendar.DAY_OF_MONTH, -1 * (lastNStart + lastNLen));
                        }
                        else
                        {
                            throw new IllegalArgumentException("Wrong time frame format");                            
                        }
                        break;
                    case 'W':
                        if (summaryLevel == 'M')
                        {
                            throw new IllegalArgumentException("Wrong time frame format");
                        }
                        endTime.add(Calendar.WEEK_OF_YEAR, -1 * lastNStart);
                        startTime.add(Calendar.WEEK_OF_YEAR, -1 * (lastNStart + lastNLen));
                        break;
                    case 'M':
                        endTime.add(Calendar.MONTH, -1 * lastNStart);
                        startTime.add(Calendar.MONTH, -1 * (lastNStart + lastNLen));
                        break;
                    case 'H':
                        if (summaryLevel == 'T' || summaryLevel == 'H')
                        {
                            endTime.add(Calendar.HOUR_OF_DAY, -1 * lastNStart);
                            startTime.add(Calendar.HOUR_OF_DAY, -1 * (lastNStart + lastNLen));
                        }
                        else
                        {
                            throw new IllegalArgumentException("Wrong time frame format");
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("Wrong time frame format");
            }
        }

        // Both ends are truncated down to the start of their summary slot: quarter hour for T,
        // hour for H, midnight for D, the same or preceding Monday for W, and the first of the
        // month for M.
        startTime.set(Calendar.MILLISECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);

        startTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.SECOND, 0);

        if (summaryLevel == 'T')
        {
            int minutes = startTime.get(Calendar.MINUTE);
            // Integer division rounds down, e.g. minute 37 becomes 30.
            minutes = minutes / 15 * 15;
            startTime.set(Calendar.MINUTE, minutes);
            minutes = endTime.get(Calendar.MINUTE);
            minutes = minutes / 15 * 15;
            endTime.set(Calendar.MINUTE, minutes);
        }
        else
        {
            startTime.set(Calendar.MINUTE, 0);
            endTime.set(Calendar.MINUTE, 0);
            if (summaryLevel != 'H')
            {
                startTime.set(Calendar.HOUR_OF_DAY, 0);
                endTime.set(Calendar.HOUR_OF_DAY, 0);

                if (summaryLevel == 'W')
                {
                    while (startTime.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
                    {
                        startTime.add(Calendar.DAY_OF_MONTH, -1);
                    }
                    while (endTime.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
                    {
                        endTime.add(Calendar.DAY_OF_MONTH, -1);
                    }
                }

                if (summaryLevel == 'M')
                {
                    startTime.set(Calendar.DAY_OF_MONTH, 1);
                    endTime.set(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }

        // With lastNStart 0 both ends step back one slot. E.g. level D, lastNType D, lastNStart 0,
        // lastNLen 7: end becomes yesterday's midnight and start midnight eight days back.
        if (move)
        {
            startTime.add(timeField, -1 * timeIncrement);
            endTime.add(timeField, -1 * timeIncrement);
        }
    }
}
