package com.sydalia.pw.loader;

import com.sydalia.pw.common.Predicate;
import com.sydalia.pw.common.TableFilterTable;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.loader.LoaderException;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.jdom.Element;

/**
 * The load request that the warehouse sends to a product for one monitored instance: a
 * queries element holding one sql-query (select, source, where, groupby, orderby) for what the
 * product has collected since the warehouse last loaded it. The product's load type (registry
 * products/pw/loader/load-types) picks SIMPLE (one load-info query) or FULL (a query a table).
 */
public abstract class LoadRequest {
	public static final String SIMPLE = "SIMPLE";
	public static final String FULL = "FULL";

	/** Loaded from this time on when the warehouse holds nothing of the instance yet. */
	protected static final Timestamp NO_DATA_TIMESTAMP = new Timestamp(0);

	/**
	 * getQueries returns this element itself, not a copy.
	 */
	protected Element queriesElement = new Element("queries");
	/**
	 * The connection is the caller's; nothing in this class closes it.
	 */
	protected Connection m_conn;
	protected int m_instanceId;
	protected String m_technology;
	protected String m_server;
	protected String m_instanceName;
	protected List<StatisticsTable> m_tables;

	protected LoadRequest(Connection conn, int instanceId, String technology, String server, String instanceName,
			List<StatisticsTable> tables) {
		m_conn = conn;
		m_instanceId = instanceId;
		m_technology = technology;
		m_server = server;
		m_instanceName = instanceName;
		m_tables = tables;
	}

	public static LoadRequest loadRequestFactory(String loadType, Connection conn, int instanceId, String technology,
			String server, String instanceName, List<StatisticsTable> tables) throws LoaderException {
		// Matched ignoring case, so "full" and "Simple" are accepted; anything else, including
		// null, throws.
		if (FULL.equalsIgnoreCase(loadType))
			return new FullLoadRequest(conn, instanceId, technology, server, instanceName, tables);
		if (SIMPLE.equalsIgnoreCase(loadType))
			return new SimpleLoadRequest(conn, instanceId, technology, server, instanceName, tables);
		throw new LoaderException("Unknown load type: " + loadType);
	}

	public abstract void addRequest(List<String> columns, String source, List<Predicate> predicates,
			JobGroup jobGroup) throws LoaderException, PssInternalException;

	public abstract void addCurrRequest(TableFilterTable table, StatisticsTable ddmlTable, String loadType,
			String productCode) throws LoaderException;

	public abstract void addCurrRequest(TableFilterTable table, StatisticsTable ddmlTable, String loadType,
			String productCode, JobGroup jobGroup) throws LoaderException;

	public Element getQueries() {
		return queriesElement;
	}

	/**
	 * Copies each process parameter of the row (one child a parameter) onto the element as an
	 * attribute.
	 */
	public static void addParameteresAttributes(Element paramsRow, Element element) {
		addParameteresAttributes(paramsRow, element, false);
	}

	/**
	 * @param skipKeys true to leave out the row's INSTANCE_ID and USE_DEFAULTS, which are no
	 *        parameters of the process
	 */
	public static void addParameteresAttributes(Element paramsRow, Element element, boolean skipKeys) {
		// A null row adds nothing.
		if (paramsRow == null)
			return;
		for (Element param : XmlUtility.getChildren(paramsRow)) {
			String name = param.getName();
			if (skipKeys && (name.equals("INSTANCE_ID") || name.equals("USE_DEFAULTS")))
				continue;
			// JDOM's setAttribute replaces an attribute of the same name, so for a repeated
			// parameter the last child wins.
			element.setAttribute(name, param.getText());
		}
	}

	protected void setMetaData(Element queryElement, JobGroup jobGroup) {
		Element metaData = new MetaDataBuilder(-1, 0, 0).toElement();
		if (jobGroup != null) {
			Element group = new Element("job-group");
			group.addContent(new Element("process-id").setText(String.valueOf(jobGroup.getAlarmId())));
			group.addContent(new Element("job-group-id").setText(String.valueOf(jobGroup.getId())));
			// The start is sent only when known, as Timestamp.toString text, yyyy-mm-dd
			// hh:mm:ss.fffffffff.
			if (jobGroup.getBeginTimestamp() != null)
				group.addContent(new Element("job-group-start").setText(jobGroup.getBeginTimestamp().toString()));
			metaData.addContent(group);
		}
		queryElement.addContent(metaData);
	}

	protected void setSelect(Element queryElement, List<String> columns) {
		queryElement.addContent(columnsElement("select", "column", columns));
	}

	protected void setSource(Element queryElement, String source) {
		queryElement.addContent(new Element("source").addContent(new Element("object").setAttribute("name", source)));
	}

	protected void setWhere(Element queryElement, List<Predicate> predicates) {
		// An empty predicate list still adds an empty where element.
		Element where = new Element("where");
		for (Predicate predicate : predicates)
			where.addContent(predicate.toElement());
		queryElement.addContent(where);
	}

	protected void setGroupBy(Element queryElement, List<String> columns) {
		// groupby is left out when empty, unlike select and orderby, which are always added.
		if (!columns.isEmpty())
			queryElement.addContent(columnsElement("groupby", "column", columns));
	}

	protected void setOrderBy(Element queryElement, List<String> columns) {
		queryElement.addContent(columnsElement("orderby", "column-order", columns));
	}

	private static Element columnsElement(String name, String columnName, List<String> columns) {
		Element element = new Element(name);
		for (String column : columns)
			element.addContent(new Element(columnName).setAttribute("name", column));
		return element;
	}

	/**
	 * @return the latest time the warehouse holds in the table for this instance, from which the
	 *         product is asked for newer rows
	 */
	protected String getMaxTimestampFromTable(Connection conn, StatisticsTable table) throws PssInternalException {
		String shortcut = table.getShortcut();
		// Only the instance id is bound; the table name and shortcut are joined into the text,
		// giving columns named <shortcut>_TIMESTAMP and <shortcut>_PWII_INSTANCE_ID.
		String sql = "SELECT MAX(" + shortcut + "_TIMESTAMP) FROM " + table.getName() + " WHERE " + shortcut
				+ "_PWII_INSTANCE_ID = ?";
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, m_instanceId);
			ResultSet rs = stmt.executeQuery();
			// MAX over no rows gives one row holding NULL, so an instance with no rows falls back
			// to NO_DATA_TIMESTAMP.
			Timestamp max = rs.next() ? rs.getTimestamp(1) : null;
			// Returned as Timestamp.toString text, which getMinTimestamp parses back with
			// Timestamp.valueOf; NO_DATA_TIMESTAMP prints in the JVM's time zone, as 1970-01-01
			// 00:00:00.0 under UTC.
			return (max == null ? NO_DATA_TIMESTAMP : max).toString();
		} catch (SQLException e) {
			throw new PssInternalException("Unable to get the last loaded time of table " + table.getName(), e);
		} finally {
			// Under JDBC, closing the statement also closes its ResultSet.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					// nothing to do
				}
			}
		}
	}

	/**
	 * @return the earliest of the tables' last loaded times, so that no table misses rows
	 */
	protected String getMinTimestamp(Connection conn, List<StatisticsTable> tables, String productCode)
			throws PssInternalException {
		Timestamp min = null;
		for (StatisticsTable table : tables) {
			Timestamp max = Timestamp.valueOf(getMaxTimestampFromTable(conn, table));
			// Tables last loaded at 10:00 and 09:30 give 09:30, so the older table misses nothing.
			if (min == null || max.before(min))
				min = max;
		}
		// No tables give NO_DATA_TIMESTAMP, a load from the start, as does any table holding no
		// rows for the instance.
		return (min == null ? NO_DATA_TIMESTAMP : min).toString();
	}
}
