package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.columns.ColumnsFactory;
import com.sydalia.shared.ddml.columns.StatisticableColumn;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.ddml.views.View;
import com.sydalia.shared.ddml.views.ViewsFactory;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Element;

/**
 * Represents a base line table.
 *  
 */
public class BaselineTable extends Table {

    // baseline table name regular expression
    public final static String baselineTableNameRegExpS = "^(PW)_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,20})_B$";
    /**
     * Environment tables have no instance column, so indexes are then built without the instance
     * id.
     */
    protected boolean useInstanceId = true;

    // a list of the views of the table
    private ArrayList<View> views = null; 

    // Is used to store all baseline tables' IS index names to maintain index's uniqueness
    public static Map<String, Integer> dupIndexNames = new HashMap<String, Integer>();

    /**
     * a constructor of the class.
     * 
     * @param inputTable
     *            a table element object as it appears in the statistics configuration file
     * @param originalTableName
     *            the parent table name
     */
    public BaselineTable(Element inputTable, String originalTableName) {
        super(inputTable);

        // The type attribute must be present, or this call throws a NullPointerException.
        if(inputTable.getAttributeValue("type").equals("ENVIRONMENT")){
            useInstanceId=false;
        }
        // The baseline child element must exist in the table definition, or this throws a
        // NullPointerException.
        setOracleStorageClause(inputTable.getChild("baseline").getAttributeValue("oracle-storage-clause"));
        setOracleAdditionalClause(inputTable.getChild("baseline").getAttributeValue("oracle-additional-clause"));
        
        // remove all undesired datatype columns
        removeOtherColumns();
        
        // A failure to add a column is only logged; construction goes on with whatever columns
        // were added.
        try {
            // add PWBL_BASELINE_ID column
            addColumnElement(m_shortcut + "_PWBL_BASELINE_ID", "INTEGER", 
                             "9", "FALSE");
            
            // add DAY column - the day of the statistics row
            addColumnElement(m_shortcut + "_DAY", "INTEGER", 
                             "9", "FALSE");
            
            // add DAY_TYPE column
            addColumnElement(m_shortcut + "_DAY_TYPE", "VARCHAR", 
                             "1", "FALSE");
        } catch (PssInternalException e) {
            DdmlLogger.println("Exception:" + e.toString());
            e.printStackTrace();
        }

        // remove the timestamp column
        removeTimestampColumn();

        // drop the inherited indexes
        m_indices.clear();

        // generates indexes
        generateIndexes();

        // The views list must exist before any add view call, since addView writes into it.
        views = new ArrayList<View>();

        // add hourly view
        addHourlyView(fixViewName(m_name + "H"));

        // add hourly group view
        addHourlyGroupView(fixViewName(m_name + "G"));

        // add daily view
        addDaylyView(fixViewName(m_name + "D"));

        // add weekly view
        addWeeklyView(fixViewName(m_name + "W"));

        // add monthly view
        addMonthlyView(fixViewName(m_name + "M"));

        // add quarterly view
        addQuarterlyView(fixViewName(m_name + "Q"));

        // The timeslice view is only added when the parent table name ends in T or S.
        if (originalTableName.endsWith("T") || originalTableName.endsWith("S")) {
            // add a view for the TS base line
            addTimesliceView(fixViewName(m_name + "T"));
        }

    }

    /**
     * Extracts all the attributes that are valid for the table.
     * 
     * @return a list of all valid attributes
     */
    protected List<String> getValidAttributesNames() {
        List<String> addValidAttribute = super.getValidAttributesNames();
        addValidAttribute.add("filterable");
        return addValidAttribute;
    }

    /**
     * Remove the first DATE column from the table.
     */
    protected void removeTimestampColumn() {
        StatisticableColumn c;
        for (int i = 0; i < m_columns.size(); i++) {
            c = (StatisticableColumn) m_columns.get(i);
            if (c.getType().equals("DATE")) {
                // Only the first DATE column is removed; the break also avoids skipping an element
                // after removal.
                m_columns.remove(i);
                break;
            }
        }
    }

    /**
     * Remove all undesired datatypes columns from the table.
     */
    protected void removeOtherColumns() {
        StatisticableColumn c;
        for (int i = 0; i < m_columns.size(); i++) {
            c = (StatisticableColumn) m_columns.get(i);
            if (c.getType().equals("OTHER")) {
                m_columns.remove(i);
                // Stepping back after removal keeps the next column, which has moved to this
                // position, from being skipped.
                i--;
            }
        }
    }

    /**
     * Remove the default element from all of the columns of the table.
     */
    protected void removeDefaultValues() {
        Column c;

        for (int i = 0; i < m_columns.size(); i++) {
            c = m_columns.get(i);

            // keep the default value of TIMESTAMP columns
            if (!c.getDataType().equals("TIMESTAMP")) {
                // Columns typed TIMESTAMP keep their default value; all others lose it.
                c.setDefault(null);
            }
        }
    }

    /**
     * Adds the view for timeslice.
     * 
     * @param name
     *            the name of the view
     */
    protected void addTimesliceView(String name) {

        // build basic properties of the view
        Element view = new Element("view-definition");
        view.setAttribute("name", name);
        StringBuffer view_header = new StringBuffer();

        // build columns attribute
        StatisticableColumn c;
        for (int i = 0; i < m_columns.size(); i++) {
            c = (StatisticableColumn) m_columns.get(i);

            // copy columns header as they are - no processing
            view_header.append(c.getName()).append(" ");
        }

        view.setAttribute("view-columns", view_header.toString());
        StringBuffer select_header = new StringBuffer("SELECT ");

        // build underlying query
        for (int i = 0; i < m_columns.size(); i++) {
            // The separator is written before every column but the first, so the list never starts
            // or ends with a comma.
            if (i > 0) select_header.append(",\n");
            c = (StatisticableColumn) m_columns.get(i);

            String type = c.getType();
            String colName = c.getName();
            if (type.equals("SUM")
                    && !colName.equals(m_shortcut + "_MINUTES_COUNT_SUM")) {
                // Sums are divided by a quarter of the minute count, which yields the per 15
                // minute value; the minute count column itself is left undivided so it can act as
                // the divisor.
                select_header.append(colName).append("/ ({pss cast(float,").append(m_shortcut).append("_MINUTES_COUNT_SUM )}/15)");
            } else {
                select_header.append(colName).append(" ");
            }
        }

        select_header.append(" FROM ").append(m_name).append(" ");

        view.setAttribute("as-query", select_header.toString());

        // set the type of the view
        view.setAttribute("type", "INTERNAL");

        // add the view
        addView(view);
    }


    
    /**
     * Adds the view for hourly.
     * 
     * @param name
     *            the name of the view
     */
    @SuppressWarnings("static-access")
    protected void addHourlyView(String name) {

        // build basic properties of the view
        Element view = new Element("view-definition");
        view.setAttribute("name", name);
        StringBuffer view_header = new StringBuffer();

        // build columns attribute
        StatisticableColumn c;
        for (int i = 0; i < m_columns.size(); i++) {
            c = (StatisticableColumn) m_columns.get(i);

            // copy columns header as they are - no processing
            view_header.append(c.getName()).append(" ");
        }

        view.setAttribute("view-columns", view_header.toString());
        StringBuffer select_header = new StringBuffer("SELECT ");

        // build underlying query
        for (int i = 0; i < m_columns.size(); i++) {
            if (i > 0) select_header.append(",\n");
            c = (StatisticableColumn) m_columns.get(i);

            String type = c.getType();
            String colName = c.getName();
            if (type.equals("SUM")
                    && !colName.equals(m_shortcut + "_MINUTES_COUNT_SUM")) {
                // Dividing by minutes over 60 yields the per hour value of each sum.
                select_header.append(colName).append("/ ({pss cast(float,").append(m_shortcut).append("_MINUTES_COUNT_SUM)} /60)");
            } else {
                select_header.append(colName).append(" ");
            }
        }

        select_header.append(" FROM ").append(m_name).append(" ");

        view.setAttribute("as-query", select_header.toString());

        // set the type of the view
        view.setAttribute("type", "INTERNAL");

        // add the view
        addView(view);

    }

    /**
     * Adds the view for hourly Group.
     * 
     * @param name
     *            the name of the view
     */
    @SuppressWarnings("static-access")
    protected void addHourlyGroupView(String name) {

        // build basic properties of the view
        Element view = new Element("view-definition");
        view.setAttribute("name", name);
        StringBuffer view_header = new StringBuffer();

        // build columns attribute
        StatisticableColumn c;
        for (int i = 0; i < m_columns.size(); i++) {
            c = (StatisticableColumn) m_columns.get(i);

            // copy columns header as they are - no processing
            view_header.append(c.getName()).append(" ");
        }

        view.setAttribute("view-columns", view_header.toString());
        StringBuffer select_header = new StringBuffer("SELECT ");

        // build underlying query
        for (int i = 0; i < m_columns.size(); i++) {
            if (i > 0) select_header.append(",\n");
            c = (StatisticableColumn) m_columns.get(i);

            String type = c.getType();
            String colName = c.getName();
            if (type.equals("SUM")
                    && !colName.equals(m_shortcut + "_MINUTES_COUNT_SUM")) {
                // Dividing by minutes over 240 yields the value per four hour group.
                select_header.append(colName).append("/ ({pss cast(float,").append(m_shortcut).append("_MINUTES_COUNT_SUM)} /240)");
            } else {
                select_header.append(colName).append(" ");
            }
        }

        select_header.append(" FROM ").append(m_name).append(" ");

        view.setAttribute("as-query", select_header.toString());

        // set the type of the view
        view.setAttribute("type", "INTERNAL");

        // add the view
        addView(view);

    }
    
    /**
     * Adds the daily view.
     * 
     * @param name
     *            the name of the view
     */
    protected void addDaylyView(String name) {

        // build the base properties of the view
        Element view = new Element("view-definition");
        view.setAttribute("name", name);
        StringBuffer view_header = new StringBuffer();

        StringBuffer select_header = new StringBuffer("SELECT ");

        // build the underlying query and columns
        StatisticableColumn c;
        for (int i = 0; i < m_columns.size(); i++) {
            if (i>0) select_header.append(",\n");

            c = (StatisticableColumn) m_columns.get(i);

            // copy column name as-is
            view_header.append(c.getName()).append(" ");

            // copy columns as-is
            select_header.append(c.getName()).append(" ");

        }

        view.setAttribute("view-columns", view_header.toString());

        select_header.append(" FROM ").append(m_name).append(" ");

        view.setAttribute("as-query", select_header.toString());

        // set the type of the view
        view.setAttribute("type", "INTERNAL");

        // add the view
        addView(view);

    }
    
    /**
     * Adds the weekly view.
     * 
     * @param name
     *            the name of the view
     */
    protected void addWeeklyView(String name) {

        // build the base properties of the view
        Element view = new Element("view-definition");
        view.setAttribute("name", name);
        StringBuffer view_header = new StringBuffer();

        StringBuffer select_header = new StringBuffer("SELECT ");
        
        String group_header = " GROUP BY "; 
        
        boolean group_added = false;

        // build the underlying query and columns
        StatisticableColumn c;
        for (int i = 0; i < m_columns.size(); i++) {
            c = (StatisticableColumn) m_columns.get(i);

            // copy column name as-is
            view_header.append(c.getName()).append(" ");

            if (i > 0) select_header.append(",\n");
            
            String type = c.getType();
            String colName = c.getName();
            if (type.equals("SUM")
                    && !colName.equals(m_shortcut + "_MINUTES_COUNT_SUM")) {
                // Averages and the other non summed kinds are averaged over the rows, while every
                // column without an aggregate type must be listed in GROUP BY for the query to be
                // valid.
                select_header.append("SUM(").append(colName).append(") ");
            } else if (type.equals("AVG") ||
                    type.equals("CONTINUED") ||
                    type.equals("NOT_ENDED")) {
                select_header.append("AVG(").append(colName).append(") ");
            } else if (type.equals("MIN")) {
                select_header.append("MIN(").append(colName).append(") ");
            } else if (type.equals("MAX")) {
                select_header.append("MAX(").append(colName).append(") ");
            } else {
                // copy columns as-is and group by them
                select_header.append(colName).append(" ");
                // A comma is added only after the first grouped column so the GROUP BY list has no
                // leading comma; if no column is grouped, the query ends with an empty GROUP BY.
                if (group_added) group_header += ",";
                group_header += colName + " ";
                group_added = true;
            }
            
        }

        view.setAttribute("view-columns", view_header.toString());

        for(int i=0; i < m_columns.size(); i++) {
        }

        select_header.append(" FROM ").append(m_name).append(" ").append(group_header);

        view.setAttribute("as-query", select_header.toString());

        // set the type of the view
        view.setAttribute("type", "INTERNAL");

        // add the view
        addView(view);

    }
    
    /**
     * Adds the monthly view.
     * 
     * @param name
     *            the name of the view
     */
    protected void addMonthlyView(String name) {

        // build the base properties of the view
        Element view = new Element("view-definition");
        view.setAttribute("name", name);
        StringBuffer view_header = new StringBuffer();

        StringBuffer select_header = new StringBuffer("SELECT ");
        StringBuffer group_header = new StringBuffer(" GROUP BY ");        
        
        StringBuffer where_clause = new StringBuffer(" WHERE ");
        
        boolean group_added = false;

        // build the underlying query and columns
        StatisticableColumn c;
        for (int i = 0; i < m_columns.size(); i++) {
            c = (StatisticableColumn) m_columns.get(i);

            // copy column name as-is
            view_header.append(c.getName()).append(" ");

            if (i > 0) select_header.append(",\n");
            
            String type = c.getType();
            String colName = c.getName();
            if (type.equals("SUM")
                    && !colName.equals(m_shortcut + "_MINUTES_COUNT_SUM")) {
                // Each daily sum is multiplied by PWMO_NUMBER, the value joined from the months
                // table for the matching weekday, to weigh it when it adds up to a month.
                select_header.append("SUM(").append(colName).append("*PWMO_NUMBER) ");
            } else if (type.equals("AVG") ||
                    type.equals("CONTINUED") ||
                    type.equals("NOT_ENDED")) {
                // Averaged values are turned back into totals by multiplying by the number of
                // hours recorded, minutes divided by 60.
                select_header
                    .append("SUM(").append(colName)
                    .append("*PWMO_NUMBER*").append(m_shortcut).append("_MINUTES_COUNT_SUM")
                    .append("/60) ");
            } else if (type.equals("MIN")) {
                select_header.append("MIN(").append(colName).append(") ");
            } else if (type.equals("MAX")) {
                select_header.append("MAX(").append(colName).append(") ");
            } else {
                // copy columns as-is and group by them
                select_header.append(colName).append(" ");
                if (group_added) group_header.append(",");
                group_header.append(colName).append(" ");
                group_added = true;
            }
        }

        // The join condition matches each baseline day to its weekday row in the months table, so
        // every month row picks up the baseline of the same day kind.
        where_clause.append(m_shortcut).append("_DAY = PWMO_WEEKDAY ");

        // The extra timestamp column is appended after the loop, so it is always the last column
        // of the view, and its expression is repeated in GROUP BY.
        view_header.append(m_shortcut + "_TIMESTAMP ");       
        // timestamp column built from the year and the month
        select_header.append(", {pss to_date({pss concat({pss to_char(PWMO_YEAR)},'-', {pss to_char(PWMO_MONTH)} ,'-01')},'YYYY-MM-DD HH24:MI:SS')} ");
        group_header.append(", {pss to_date({pss concat({pss to_char(PWMO_YEAR)},'-', {pss to_char(PWMO_MONTH)} ,'-01')},'YYYY-MM-DD HH24:MI:SS')} ");

        view.setAttribute("view-columns", view_header.toString());

        select_header.append(" FROM ").append(m_name).append(",PW_PWMO_MONTHS ").append(where_clause).append(group_header);

        view.setAttribute("as-query", select_header.toString());

        // set the type of the view
        view.setAttribute("type", "INTERNAL");

        // add the view
        addView(view);

    }
    
    /**
     * Adds the quarterly view.
     * 
     * @param name
     *            the name of the view
     */
    protected void addQuarterlyView(String name) {

        // build the base properties of the view
        Element view = new Element("view-definition");
        view.setAttribute("name", name);
        StringBuffer view_header = new StringBuffer();

        StringBuffer select_header = new StringBuffer("SELECT ");
      
        StringBuffer group_header = new StringBuffer(" GROUP BY "); 
        String where_clause = " WHERE ";   
        
        boolean group_added = false;

        // build the underlying query and columns
        StatisticableColumn c;
        for (int i = 0; i < m_columns.size(); i++) {
            c = (StatisticableColumn) m_columns.get(i);

            // copy column name as-is
            view_header.append(c.getName()).append(" ");

            if (i > 0) select_header.append(",\n");
            
            String type = c.getType();
            String colName = c.getName();
            if (type.equals("SUM")
                    && !colName.equals(m_shortcut + "_MINUTES_COUNT_SUM")) {
                select_header.append("SUM(").append(colName).append("*PWMO_NUMBER) ");
            } else if (type.equals("AVG") ||
                    type.equals("CONTINUED") ||
                    type.equals("NOT_ENDED")) {
                select_header
                    .append("SUM(").append(colName)
                    .append("*PWMO_NUMBER*").append(m_shortcut).append("_MINUTES_COUNT_SUM")
                    .append("/60").append(") ");
            } else if (type.equals("MIN")) {
                select_header.append("MIN(").append(colName).append(") ");
            } else if (type.equals("MAX")) {
                select_header.append("MAX(").append(colName).append(") ");
            } else {
                // copy columns as-is and group by them
                select_header.append(colName).append(" ");
                if (group_added) group_header.append(",");
                group_header.append(colName).append(" ");
                group_added = true;
            }
        }

        where_clause += (m_shortcut + "_DAY = PWMO_WEEKDAY ");

        view_header.append(m_shortcut + "_TIMESTAMP ");
        // timestamp column built from the year and the first month of the quarter
        select_header.append(", {pss to_date({pss concat({pss to_char(PWMO_YEAR)},'-', {pss to_char({pss trunc((PWMO_MONTH-1)/3,0)}*3+1)} ,'-01')},'YYYY-MM-DD HH24:MI:SS')} ");
        group_header.append(", {pss to_date({pss concat({pss to_char(PWMO_YEAR)},'-', {pss to_char({pss trunc((PWMO_MONTH-1)/3,0)}*3+1)} ,'-01')},'YYYY-MM-DD HH24:MI:SS')} ");

        view.setAttribute("view-columns", view_header.toString());

        select_header.append(" FROM ").append(m_name).append(",PW_PWMO_MONTHS ").append(where_clause).append(group_header);

        view.setAttribute("as-query", select_header.toString());

        // set the type of the view
        view.setAttribute("type", "INTERNAL");

        // add the view
        addView(view);

    }

    /**
     * Adds a view to the table by a given view element.
     * 
     * @param viewElement
     *            a view element to add
     */
    protected void addView(Element viewElement) {

        View v = ViewsFactory.createView(viewElement);

        // An invalid or missing view marks the whole table invalid, yet a valid view not matching
        // the DBMS is simply not added.
        if (v == null || !v.isValid()) {
            valid = false;
        }

        if (v != null) {
            // add the view only if its type fits the DBMS
            if (v.validateDmbsSpesificViewType())
                views.add(v);
        }
    }

    // names longer than 30 characters lose the character at position 28
    protected String fixViewName(String name) {
        if (name.length() > 30) {
            String prefix = name.substring(0, 28);
            String postfix = name.substring(29);
            return prefix + postfix;

        }
        return name;
    }

    /**
     * Generates the indexes for the table.
     */
    protected void generateIndexes() {
        String indName = "";
        String colsIndex = "";
        int i;
        for (i = 0; i < m_columns.size(); i++) {
            int indexDataLength = 0;
            Column cTemp = m_columns.get(i);
            // Columns without a data length count as length 0 and therefore always pass the 900
            // byte check.
            if(cTemp.getDataLength()!=null)
                indexDataLength = cTemp.getDataLength().intValue()+11;
            
            StatisticableColumn c = (StatisticableColumn) cTemp;
            String type = c.getType();
            // The column position, not a count of indexes, goes into the index name, zero padded
            // to two digits, e.g. position 7 gives "07".
            String num = "" + i;
            final String name = c.getName();
            // These columns are part of every index key already, so they get no index of their
            // own; the position counter still advances past them.
            if(name.endsWith("PWHG_ID") || name.endsWith("INSTANCE_ID"))
                continue;
            
            // fit the number of columns to two positions
            while (num.length() < 2)
                num = "0" + num;
            if (type.equals("IDENTIFIER")) {
                // identifier columns of base line tables are nullable
                c.setNullable(true);
            }
            
            // On SQL Server an index key is limited to 900 bytes, so an index is skipped when the
            // column length plus 11 reaches it; other DBMSs always try to build the index.
            if(!DdmlFileReader.dbms.equals("mssql") || indexDataLength<900)
            {
                if (type.equals("IDENTIFIER")) {
                    colsIndex = m_shortcut + "_PWII_INSTANCE_ID ASC " + name + " ASC "+ m_shortcut + "_PWHG_ID ASC " + m_shortcut + "_DAY ASC "+ m_shortcut + "_DAY_TYPE ASC " ;
                    if(!useInstanceId)
                        colsIndex = name  + " ASC "+ m_shortcut + "_PWHG_ID ASC " + m_shortcut + "_DAY ASC "+ m_shortcut + "_DAY_TYPE ASC " ;  
                    // truncate the column name to fit the index name
                    indName = "IS_" + name.substring(0, Math.min(25, name.length())) + num;
                    
                    // The map is static and shared by every baseline table built in the run, so a
                    // name taken by an earlier table counts as a duplicate here;
                    // resetDupIndexNamesMap clears it between runs.
                    if (dupIndexNames.containsKey(indName))
                    {
                        // index name is already used, change to "IS_"+shortened column name+column number+hex counter (0-F)
                        if ((dupIndexNames.get(indName)).intValue() > 15 )
                        {
                            // Once the counter passes 15 no hex suffix is left, and break ends the
                            // whole loop, so no identifier index is built for this or any later
                            // column; the instance index below is still added.
                            break;
                        }
                        final String _index = indName;
                        // The retry name drops one more character of the column name and appends
                        // the first hex digit of the stored counter, e.g. counter 10 gives "a", so
                        // at most 16 variants per base name exist.
                        indName = "IS_" + name.substring(0, Math.min(24, name.length())) + num + Integer.toHexString(dupIndexNames.get(_index).intValue()).substring(0, 1);
                        
                        if (dupIndexNames.containsKey(indName))
                        {
                            // If the suffixed name is also taken, the base name is restored and
                            // the loop stops, leaving the remaining columns without identifier
                            // indexes.
                            indName=_index;
                            break;
                        }
                        else
                        {
                            // The counter is only advanced when the suffixed name was free, so the
                            // next clash on the same base name tries the next hex digit.
                            dupIndexNames.put(_index, dupIndexNames.get(_index).intValue() + 1);
                        }
                    }
                    else
                    {
                        dupIndexNames.put(indName, (0));
                    }
                    
    
                    addIndex(indName, colsIndex);
                }
            }
            else
            {   
                DdmlLogger.println("Info: The index is not created on "+this.m_name+"("+name+")"+ " because its size exceeded 900 bytes." );
            }
        }

        colsIndex = m_shortcut + "_PWII_INSTANCE_ID ASC " + m_shortcut + "_PWHG_ID ASC " + m_shortcut + "_DAY ASC "+ m_shortcut + "_DAY_TYPE ASC " ;
        if(!useInstanceId)
            colsIndex = m_shortcut + "_PWHG_ID ASC " + m_shortcut + "_DAY ASC "+ m_shortcut + "_DAY_TYPE ASC " ; 

        // add the instance index
        addIndex("IS_" + m_shortcut + "_INSTANCE" + i + "_B",colsIndex );

    }

    /**
     * Add a new index to the table by getting the index name and the columns on which it is built.
     * 
     * @param indName
     * @param columnOrder
     */
    protected void addIndex(String indName, String columnOrder) {

        // build the index element
        Element index = new Element("index-definition");
        index.setAttribute("name", indName);
        index.setAttribute("unique", "FALSE");
        index.setAttribute("primary", "FALSE");
        index.setAttribute("columns-order", columnOrder);
        // Without a table space, indexes go to the "pw" table space.
        if(this.tablespace != null){
            index.setAttribute("tablespace", this.tablespace);       
        }else{
            index.setAttribute("tablespace", "pw");      
        }
        // add the index to the indexes list of the table
        Index ind = IndicesFactory.createIndex(index, this);
        m_indices.add(ind);
        if (!ind.isValid()) {
            valid = false;
        }
    }

    /**
     * Add a new column element by the column's attribute.
     * 
     * @param colName
     * @param dataType
     * @param dataLength
     * @param isNull
     * @exception PssInternalException
     *                if the column cannot be created
     */
    protected void addColumnElement(String colName, String dataType, String dataLength, String isNull)
            throws PssInternalException {

        Element colElement = new Element("column-definition");
        colElement.setAttribute("name", colName);
        colElement.setAttribute("data-type", dataType);
        colElement.setAttribute("data-length", dataLength);
        colElement.setAttribute("null", isNull);
        // Added columns get the type OTHER, so they are copied unchanged into the views and
        // grouped by in the aggregated ones.
        colElement.setAttribute("type", "OTHER");

        Column col = ColumnsFactory.createColumn(colElement, this);
        if (col != null) {
            m_columns.add(col);
            if (!col.isValid())
                valid = false;
        }
    }

    /**
     * Sets the name of the table.
     * 
     * @param inputName
     *            the name of the table
     */
    protected void setName(String inputName) {
        // set the table name expression to decide its validity
        tableNameRegExpS = baselineTableNameRegExpS;

        super.setName(inputName);

    }

    /**
     * Gets the type of the table.
     * 
     * @return table type
     */
    public String getTableType() {
        return "BASELINE";
    }

    /**
     * Gets the partitioning of the table. BL tables are not partitioned, so the function returns an empty string.
     * 
     * @param dbms
     *            the dbms the table is going to be created for
     * @param version
     *            the version of the DBMS to create the table on.
     * @return an empty string - can not be partitioned
     */
    public String getPartitioning(String dbms, String version, boolean usePartition) {
        return "";
    }

    /**
     * Returns all the columns of the table and their appropriate type.
     * 
     * @return table columns
     */
    public Properties getColumnsType() {
        Properties cols = new Properties();
        for (int colCounter = 0; colCounter < m_columns.size(); colCounter++) {
            // set the property of the current column in the list, the key is the column name and its value is its type
            cols.setProperty(m_columns.get(colCounter).getName(), ((StatisticableColumn) m_columns.get(colCounter))
                    .getType());
        }
        return cols;
    }

    /**
     * Creates and returns the DDL of the table in String format.
     * 
     * @param dbms
     *            database type value
     * @param version
     *            the version of the DB to generate the querie for
     * @return the DDL of the table
     */
    public String getDDL(String dbms, String version, boolean usePartition, String delimiter, String indentation,
            boolean inScript, String tableName, boolean externalTable, String installationType) {

        StringBuffer createTablesStrBuf = new StringBuffer();

        // create the table
        createTablesStrBuf.append(super.getDDL(dbms, version, usePartition, delimiter, indentation, inScript,
                tableName, externalTable, installationType));

        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) != null) {
                createTablesStrBuf.append(delimiter); // separate query
                createTablesStrBuf.append(views.get(i).getDBMSSpecificDDL(dbms, version, usePartition,
                        delimiter, indentation, inScript, installationType));
            }
        }

        return createTablesStrBuf.toString();
    }

    /**
     * generates a string of drop statements.
     * 
     * @param dbms
     *            the database type
     * @return The statements string
     */
    public String getDropDDL(String dbms, String version, String delimiter, String indentation, boolean inScript,
            String installationType) {
        StringBuffer sqlText = new StringBuffer();

        // drop the table
        sqlText.append(super.getDropDDL(dbms, version, delimiter, indentation, inScript, installationType));

        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) != null) {
                sqlText.append(delimiter); // separate query
                sqlText.append(views.get(i).getDBMSSpecificDropDDL(dbms, version, delimiter, indentation,
                        inScript, installationType));
            }
        }

        return sqlText.toString();
    }

    /**
     * Returns the name of the fg of type baseline.
     * 
     * @return the fg name
     */
    protected String getTableTypeElementName() {
        return "baseline-fg-name";
    }

    /**
     * Get the upgrade DDL of the same table in the previous phases. The existing indexes of the table are dropped first,
     * then the table and its views are upgraded and the indexes are created again.
     */
    public String getUpgradeDDL(String dbms, String version, boolean usePartition, String delimiter,
            String indentation, boolean inScript, String installationType, boolean externalTable, Table oldTable, ArrayList<Index> indices)
            throws PssInternalException {

        StringBuffer sqlText = new StringBuffer();

        // Drop the indexes on the baseline table; they are recreated below
        sqlText.append(getDropBaselineIndexesString(dbms));
        
        // The drop script must end as its own statement before the table upgrade is appended.
        DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);

        // upgrade the table
        sqlText.append(super.getUpgradeDDL(dbms, version, usePartition, delimiter, indentation, inScript, installationType,
                externalTable, oldTable, indices));

        // upgrade the views in a similar fashion
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) != null) {
                View currentView = views.get(i);
                View oldView = null;
                // the old view is only looked up when the old table is a base line table
                if (oldTable instanceof BaselineTable) {
                    oldView = ((BaselineTable) oldTable).getSameView(currentView);
                }
                sqlText.append(currentView.getDBMSSpecificUpgradeDDL(dbms, version, usePartition, delimiter, indentation,
                        inScript, installationType, oldView));
            }
        }
        // Indexes passed in for this table, matched by name ignoring case, are recreated together
        // with the table's own indexes, since all were dropped at the start.
        ArrayList<Index> baselineTableIndexesVec = getTableIndexes();
        for(int i=0, size=indices.size(); i<size; i++) {
            if(indices.get(i).getMotherTableName().equalsIgnoreCase(m_name)) {
                baselineTableIndexesVec.add(indices.get(i));
            }
        }
        for(Index inx: baselineTableIndexesVec) {
            sqlText.append(inx.getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, null, externalTable, installationType, getTablespaceSize(), true));
        }

        return sqlText.toString();
    }

    public View getSameView(View likeView) {
        for (View view : views) {
            if (view.getName().equals(likeView.getName())) {
                // A view without a DBMS matches any DBMS; otherwise the DBMS must be equal.
                if (((view.getDbms() != null) && view.getDbms().equals(likeView.getDbms())) || (view.getDbms() == null)) {
                    if (isSameDBEntityVersion(likeView)) {
                        return view;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Generates a String for dropping all baseline indexes that exist on this baseline table
     * 
     * @param dbms the dbms we run on
     * @return The sql drop statements 
     */
    public String getDropBaselineIndexesString(String dbms) {
        String statement  = "";
        
        // On SQL Server only indexes whose name contains IS_ and the shortcut are dropped, in one
        // transaction; on other DBMSs every index of the table is dropped.
        if (dbms.equalsIgnoreCase("mssql")) {
                // Get all IS indexes defined on the table
        statement = 
    "begin tran\n"+
    "declare @l_SQL VarChar(1000)\n"+
    "declare objects_cs cursor for\n"+
    "select distinct 'DROP INDEX ' + t.name + '.' + i.name as alter_statement\n"+      
    "from sys.tables t, sys.indexes i\n"+
    "where t.name like '" + m_name + "'\n" +
    "and i.name like '%IS_"+ m_shortcut + "_%'\n" +
    "and t.object_id = i.object_id\n\n"+

    "open objects_cs\n" +
    "fetch objects_cs into @l_SQL\n" +
    "while (@@FETCH_STATUS = 0) begin\n" +
    "exec (@l_SQL)\n"+
    "fetch objects_cs into @l_SQL\n" +
    "end\n" +
    "close objects_cs\n" +
    "deallocate objects_cs\n" +
    "commit\n";

        } else {
            statement = 
"BEGIN \n" +
"FOR ind IN \n" +
"(SELECT index_name FROM user_indexes WHERE table_name = '" + m_name + "')\n" +
"LOOP \n" + 
" execute immediate 'DROP INDEX ' || ind.index_name; \n" +
"END LOOP; \n" +
"END;";
        }
             
        return statement;
    }

    public static void resetDupIndexNamesMap() {
        // A new map is assigned rather than cleared, so any table still holding the old map keeps
        // its entries.
        dupIndexNames = new HashMap<String, Integer>();
    }
}
