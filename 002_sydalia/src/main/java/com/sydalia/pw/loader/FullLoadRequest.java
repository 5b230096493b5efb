/*
 * Builds, for each statistics table, one sql-query element that selects the table's handled
 * columns and keeps only rows for this object's technology, server, instance name and instance id
 * that are newer than a timestamp. It groups by the selected columns of type IDENTIFIER and orders
 * by the table's timestamp and instance-id columns. addCurrRequest is the entry point: it derives
 * the constant predicates through getConstPredicateList and passes them to addRequest. addRequest
 * assembles the element with the inherited set* helpers and appends it to the inherited
 * queriesElement. Each call appends one more query, so that element collects one query per table
 * requested.
 */
package com.sydalia.pw.loader;

import com.sydalia.pw.common.FirstArgument;
import com.sydalia.pw.common.Predicate;
import com.sydalia.pw.common.SecondArgument;
import com.sydalia.pw.common.TableFilterTable;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.columns.StatisticableColumn;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.loader.LoaderException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Full Load Request queries each table's handled columns, grouped by its
 * identifier columns and ordered by timestamp and instance id.
 */ 

public class FullLoadRequest extends LoadRequest {

    FullLoadRequest(Connection conn, int instanceId, String technology, String server, String instanceName, List<StatisticsTable> tables) {
        super(conn, instanceId, technology, server, instanceName, tables);
        // Add object-origin attributes to queries element
        queriesElement.setAttribute("host", server);
        queriesElement.setAttribute("instance", instanceName);
    }

    public void addRequest(List<String> columns, String source, List<Predicate> predicates, JobGroup jobGroup) throws LoaderException, PssInternalException {

        // The query id is the source table name, so two requests for the same table produce two
        // elements with the same id.
        Element queryElement = new Element("sql-query").setAttribute("id", source);
        setMetaData(queryElement, jobGroup);
        setSelect(queryElement, columns);
        setSource(queryElement, source);
        setWhere(queryElement, predicates);

        //group by and order by
        DdmlFilesReader dreader = null;
        try {
            dreader = DdmlFilesReader.getInstance("pw");
        } catch (PssInternalException ex) {
            throw new LoaderException(ex.getMessage());
        }

        // The DDML definition of the source supplies both the column types used for grouping and
        // the shortcut used to name the ordering columns.
        Table sourceTable = dreader.getTable(source, true);

        List<String> groupColumns = new ArrayList<String>();
        for (int i = 0; i < columns.size(); i++) {
            Column curCol = sourceTable.getColumn(columns.get(i));
            // Every requested column is cast to StatisticableColumn, so a column of another kind
            // fails here with ClassCastException. Only columns whose type is IDENTIFIER are
            // grouped, kept in request order.
            if (((StatisticableColumn)curCol).getType().equals("IDENTIFIER")) {
                groupColumns.add(curCol.getName());
            }
        }
        setGroupBy(queryElement, groupColumns);

        String prefix = sourceTable.getShortcut();
        List<String> orderByColumns = new ArrayList<String>();
        // Ordering columns are named from the table shortcut. For example, shortcut ABC gives
        // ABC_TIMESTAMP then ABC_PWII_INSTANCE_ID, so rows sort by time first and then by
        // instance.
        orderByColumns.add(prefix + "_TIMESTAMP");
        orderByColumns.add(prefix + "_PWII_INSTANCE_ID");
        setOrderBy(queryElement, orderByColumns);

        // The query is appended only after every step above succeeded, so a failure in this method
        // leaves queriesElement unchanged.
        queriesElement.addContent(queryElement);
    }

	public void addCurrRequest(TableFilterTable table, StatisticsTable ddmlTable, String loadType, String productCode) throws LoaderException {
        addCurrRequest(table, ddmlTable, loadType, productCode, null);
	}
    public void addCurrRequest(TableFilterTable table, StatisticsTable ddmlTable, String loadType, String productCode, JobGroup jobGroup) throws LoaderException {
        try {
            List<Predicate> pred = getConstPredicateList(m_conn, ddmlTable, loadType, productCode);
            addRequest(table.getHandledColumnsNames(), table.getTableName(), pred, jobGroup);
		} catch (Exception e) {
            throw new LoaderException(e.getMessage(), e);
		}
	}

    protected List<Predicate> getConstPredicateList(Connection conn, StatisticsTable table, String loadType, String productCode) throws LoaderException {
        List<Predicate> list = new ArrayList<Predicate>();
        String shortCut = table.getShortcut();
        String timestamp = null;
        try {
             FirstArgument timestampArg = new FirstArgument();
             FirstArgument technologyArg = new FirstArgument();
             FirstArgument serverArg = new FirstArgument();
             FirstArgument instanceNameArg = new FirstArgument();
             FirstArgument instanceIdArg = new FirstArgument();
            
            
             // The GT predicate below keeps only rows whose timestamp is strictly greater than the
             // value read here from this same table.
             timestamp = getMaxTimestampFromTable(conn, table);

             timestampArg.setColumn(shortCut + "_TIMESTAMP");
             instanceIdArg.setColumn(shortCut + "_PWII_INSTANCE_ID");
             instanceNameArg.setColumn("INSTANCE_NAME");
             technologyArg.setColumn("TECHNOLOGY");
             serverArg.setColumn("SERVER");
             
             SecondArgument timestampValue = new SecondArgument();
             timestampValue.setValue(timestamp);
             list.add(new Predicate(timestampArg, "GT", timestampValue, "AND"));
             SecondArgument technologyValue = new SecondArgument();
             technologyValue.setValue(m_technology);
             list.add(new Predicate(technologyArg, "EQ", technologyValue, "AND"));
             SecondArgument serverValue = new SecondArgument();
             serverValue.setValue(m_server);
             list.add(new Predicate(serverArg, "EQ", serverValue, "AND"));
             SecondArgument instanceNameValue = new SecondArgument();
             instanceNameValue.setValue(m_instanceName);
             list.add(new Predicate(instanceNameArg, "EQ", instanceNameValue, "AND"));
             SecondArgument instanceIdValue = new SecondArgument();
             // The int instance id is sent as text, so 42 becomes "42". This last predicate has a
             // null connector because nothing follows it, while the four before it are joined with
             // AND.
             instanceIdValue.setValue(String.valueOf(m_instanceId));
             list.add(new Predicate(instanceIdArg, "EQ", instanceIdValue, null));
		} catch (PssInternalException e) {
            throw new LoaderException(e.getMessage());
		}
        return list;
    }
}
