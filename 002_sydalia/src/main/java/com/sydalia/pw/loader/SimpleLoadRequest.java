/*
 * Issues one query against the LOAD INFO source for a whole load instead of one per table. The
 * first addCurrRequest call builds the constant predicates and appends a single sql-query element
 * with id 500 that selects every column, and later calls on the same object add nothing. The
 * timestamp filter uses the value getMinTimestamp computes over all tables of the request for the
 * given product code. The other filters match this object's technology, server, instance name and
 * instance id.
 */
package com.sydalia.pw.loader;

import com.sydalia.pw.common.FirstArgument;
import com.sydalia.pw.common.Predicate;
import com.sydalia.pw.common.SecondArgument;
import com.sydalia.pw.common.TableFilterTable;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.loader.LoaderException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Simple Load Request queries the load info only once, on the first table,
 * instead of adding a request for each table.
 */ 

public class SimpleLoadRequest extends LoadRequest {
	/**
	 * Column names in LOAD INFO carry no table shortcut, unlike the per-table columns
	 * FullLoadRequest builds.
	 */
	public static final String INSTANCE_ID = "INSTANCE_ID";
	public static final String TIMESTAMP = "TIMESTAMP";
	public static final String LOAD_INFO = "LOAD INFO";
	public static final String ASTERISK = "*";

	/**
	 * Set once per object and cleared before the predicates are built, so if that step throws,
	 * later calls still add nothing.
	 */
	protected boolean firstTime = true;
	public SimpleLoadRequest(Connection conn, int instanceId, String technology, String server, String instanceName, List<StatisticsTable> tables) {
		super(conn, instanceId, technology, server, instanceName, tables);
    }

    public void addRequest(List<Predicate> predicates, JobGroup jobGroup) {

        Element queryElement = new Element("sql-query").setAttribute("id", "500");
        setMetaData(queryElement, jobGroup);
        List<String> columnsList = new ArrayList<String>(1);
          columnsList.add(ASTERISK);
          setSelect(queryElement, columnsList);
          setSource(queryElement, LOAD_INFO);
          setWhere(queryElement, predicates);
        queriesElement.addContent(queryElement);
    }
	/**
	 * Columns and source are ignored because the query always selects all columns from LOAD INFO.
	 */
	public void addRequest(List<String> columns, String source, List<Predicate> predicates, JobGroup jobGroup) {
		addRequest(predicates, jobGroup);
	}
	public void addCurrRequest(TableFilterTable table, StatisticsTable ddmlTable, String loadType, String productCode) throws LoaderException {
        addCurrRequest(table, ddmlTable, loadType, productCode, null);
	}
	public void addCurrRequest(TableFilterTable table, StatisticsTable ddmlTable, String loadType, String productCode, JobGroup jobGroup) throws LoaderException {
		if (firstTime){
			firstTime = false;
			try {
        		List<Predicate> pred = getConstPredicateList(m_conn, ddmlTable, loadType, productCode);
                // Null columns and source are passed because the four-argument addRequest discards
                // them.
                addRequest(null, null, pred, jobGroup);
			} catch (PssInternalException px) {
				throw new LoaderException("Unable to get predicate list for table: " + ddmlTable.getName(), px);
			}
		}
	}
    protected List<Predicate> getConstPredicateList(Connection conn, StatisticsTable table, String loadType, String productCode) throws LoaderException {
        List<Predicate> list = new ArrayList<Predicate>();
        String timestamp = null;
        try {
         	 FirstArgument timestampArg = new FirstArgument();
             FirstArgument technologyArg = new FirstArgument();
             FirstArgument serverArg = new FirstArgument();
             FirstArgument instanceNameArg = new FirstArgument();
             FirstArgument instanceIdArg = new FirstArgument();
         	
        	// The value comes from all of m_tables rather than the table argument, so a single GT
        	// filter serves every table in the load.
        	timestamp = getMinTimestamp(conn, m_tables, productCode);

        	timestampArg.setColumn(TIMESTAMP);
        	instanceIdArg.setColumn(INSTANCE_ID);
        	instanceNameArg.setColumn("INSTANCE_NAME");
        	technologyArg.setColumn("TECHNOLOGY");
        	serverArg.setColumn("SERVER");
            
            SecondArgument timestampValue = new SecondArgument();
            timestampValue.setValue(timestamp);
    		list.add(new Predicate(timestampArg, "GT" , timestampValue, "AND"));
            SecondArgument technologyValue = new SecondArgument();
            technologyValue.setValue(m_technology);
            list.add(new Predicate(technologyArg, "EQ", technologyValue, "AND"));
         	SecondArgument serverValue = new SecondArgument();
            serverValue.setValue(m_server);
            list.add(new Predicate(serverArg,"EQ", serverValue, "AND"));
            SecondArgument instanceNameValue = new SecondArgument();
            instanceNameValue.setValue(m_instanceName);
            list.add(new Predicate(instanceNameArg,"EQ", instanceNameValue, "AND"));
            SecondArgument instanceIdValue = new SecondArgument();
            instanceIdValue.setValue(String.valueOf(m_instanceId));
            // The last predicate has a null connector because nothing follows it. The int id is
            // sent as text, so 7 becomes "7".
            list.add(new Predicate(instanceIdArg,"EQ", instanceIdValue, null));
		} catch (PssInternalException e) {
			throw new LoaderException( e.getMessage() ,e);
		}
        return list;
    }
}
