package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.fp.ReportSender;
import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.repgen.RepGenException;
import com.sydalia.fs.repgen.RepGenReport;
import com.sydalia.fs.scheduler.ReportScheduler;
import com.sydalia.fs.util.FileUtils;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PDFSaveUtil;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.fs.util.ReportUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * A predefined report drawn by JasperReports. run reads the rows of the report's query (the
 * "query" parameter, or "query1", "query2", ... for several result sets), lets the report class
 * build its data sources from them, and fills the compiled design named by getDesignName; save
 * writes the filled report as PDF under the report's name.
 */
public class JasperReport implements RepGenReport
{
	/** the compiled designs, NAME.jasper */
	protected static final String designStorage = "products/foresight/etc/reports/jasper_design/";
	/** the generated reports, NAME.pdf */
	protected static final String reportStorage = "distribution/foresight/pdf/";

	/**
	 * These formats are shared by all reports, and their separators follow the default locale. For
	 * example, valueFormat shows 1234.5 as "1,234.5", durationFormat shows 1.5 as "1.5 sec" and
	 * bytesFormat shows 2048.6 as "2,049 KB".
	 */
	public static DecimalFormat pctFormat = new DecimalFormat("0.##");
	public static DecimalFormat valueFormat = new DecimalFormat("#,##0.##");
	public static DecimalFormat smallValueFormat = new DecimalFormat("0.####");
	public static DecimalFormat durationFormat = new DecimalFormat("#,##0.### sec");
	public static DecimalFormat bytesFormat = new DecimalFormat("#,##0 KB");

	/** the fields of the opening page: a line of text and the text beside it */
	protected static final String[] openPageDataSourceFields = { "TEXT", "VALUE" };

	/** the ranking lists: up to three columns of a rank and its entity */
	protected static final String[] rankingDataSourceFields = { "RANK1", "ENTITY1", "RANK2", "ENTITY2", "RANK3", "ENTITY3" };

	protected String repName;
	protected int ctxId;
	protected int repId;
	protected MultiLevelDictionary repDict = new MultiLevelDictionary();
	protected Map<String, Object> repParameters = new HashMap<String, Object>();
	/** the counters of the report, from the comma separated "counters" parameter */
	protected ArrayList<String> m_counters = new ArrayList<String>();
	protected int numOfCounters = 0;
	/** the place of each counter in m_counters */
	protected HashMap<String, Integer> counterIds = new HashMap<String, Integer>();
	/** whether the entities of the report are instances themselves (parameter entity) */
	protected boolean isInstanceRep = false;
	/** the entities that the report names, each {instance id, entity id, instance, entity} */
	protected ArrayList<Object[]> entityMapping = new ArrayList<Object[]>();

	/** the rows of all result sets, each an Object[] */
	protected ArrayList<Object> reportResults = new ArrayList<Object>();
	private ArrayList<ArrayList<String>> resultFields = new ArrayList<ArrayList<String>>();

	protected ReportDataSource mainDataSource = null;
	protected ReportDataSource openPageDataSource = null;

	private JasperPrint print = null;

	public JasperReport(String repName)
	{
		this.repName = repName;
		ctxId = ReportUtil.getCtxId(repName);
		repId = ReportUtil.getReportId(repName);
	}

	public String getName()
	{
		return repName;
	}

	/**
	 * @return PG: a predefined report (the scheduler tells it from UD, user-defined)
	 */
	public String getReportType()
	{
		return "PG";
	}

	public void setCntAggr(char[] aggr)
	{
	}

	/**
	 * Takes the parameters of the run; the dictionary of the report's language goes in as
	 * "reportDictionary", where the scriptlets find it, beside reportId, summaryLevel and
	 * allParams.
	 */
	public void setParameters(Map<String, Object> params)
	{
		// A null map keeps the earlier one. A map that is passed in is written into, so the caller
		// sees the keys added below.
		if (params != null)
			repParameters = params;
		String language = getParameterValue("language");
		if (language != null)
			repDict.setDict(language, DictionaryManager.getTheDictionary());
		repParameters.put("reportDictionary", repDict);
		repParameters.put("reportId", "" + repId);
		repParameters.put("summaryLevel", getParameterValue("summary_level"));
		// the scriptlets read the run's own values (colours, units) from this copy
		repParameters.put("allParams", new HashMap<String, Object>(repParameters));
		isInstanceRep = "instance".equalsIgnoreCase(getParameterValue("entity"));
		m_counters = new ArrayList<String>();
		counterIds = new HashMap<String, Integer>();
		String counters = getParameterValue("counters");
		// Names are trimmed. With "a, b,a", m_counters is [a, b, a] and counterIds maps a to 2 and
		// b to 1, because the later position wins.
		if (counters != null && counters.length() > 0)
		{
			String[] names = counters.split(",");
			for (int i = 0; i < names.length; i++)
			{
				counterIds.put(names[i].trim(), new Integer(i));
				m_counters.add(names[i].trim());
			}
		}
		numOfCounters = m_counters.size();
	}

	/**
	 * @return the parameter as text, null when it is not set
	 */
	protected String getParameterValue(String name)
	{
		Object value = repParameters.get(name);
		return value == null ? null : value.toString();
	}

	public void run(Map<String, Object> parameters) throws RepGenException
	{
		// This call is outside the try, so failures here are neither logged nor followed by
		// releaseResources.
		setParameters(parameters);
		try
		{
			retrieveData();
			buildDataSource();
			// The fill takes only mainDataSource as its source, so the opening page travels as a
			// parameter.
			repParameters.put("openPageDataSource", openPageDataSource);
			print = JasperFillManager.fillReport(designStorage + getDesignName() + ".jasper",
					repParameters, mainDataSource);
		}
		catch (RepGenException e)
		{
			// A RepGenException passes through unchanged; other exceptions are logged and wrapped
			// with their message only.
			throw e;
		}
		catch (Exception e)
		{
			ForesightLogger.log(e, ForesightLogger.SEVERE, "2520215", "Unable to run report: " + repName, new Object[] { repName });
			throw new RepGenException(e.getMessage());
		}
		finally
		{
			// This runs on success and on failure; print is kept for save.
			releaseResources();
		}
	}

	/**
	 * Runs each query of the report. The name table_name, written in the query between comment
	 * marks, is replaced by the parameter's value, which closes and reopens the comment around the
	 * name of the table that the reporter filled.
	 */
	protected void retrieveData() throws Exception
	{
		reportResults = new ArrayList<Object>();
		resultFields = new ArrayList<ArrayList<String>>();
		ArrayList<String> queries = new ArrayList<String>();
		if (getParameterValue("query") != null)
			queries.add(getParameterValue("query"));
		// The numbering stops at the first gap: with query1 and query3 only, query3 never runs.
		for (int n = 1; getParameterValue("query" + n) != null; n++)
			queries.add(getParameterValue("query" + n));
		// With no query no connection is taken and there are no rows.
		if (queries.isEmpty())
			return;
		Connection con = PWUtil.getPWConnection();
		try
		{
			for (int q = 0; q < queries.size(); q++)
			{
				String sql = queries.get(q);
				String table = getParameterValue("table_name");
				if (table != null)
					sql = sql.replace("/*table_name*/", "/*" + table + "*/");
				Statement stmt = con.createStatement();
				try
				{
					ResultSet rs = stmt.executeQuery(sql);
					ResultSetMetaData md = rs.getMetaData();
					ArrayList<String> fields = new ArrayList<String>();
					for (int c = 1; c <= md.getColumnCount(); c++)
						fields.add(md.getColumnLabel(c).toUpperCase());
					resultFields.add(fields);
					while (rs.next())
					{
						Object[] row = new Object[fields.size()];
						for (int c = 0; c < row.length; c++)
							row[c] = rs.getObject(c + 1);
						// The rows of all queries go into one list in query order; resultFields
						// gains one entry per query.
						reportResults.add(row);
					}
				}
				finally
				{
					// Closing the statement also closes its ResultSet, even when the query throws.
					stmt.close();
				}
			}
		}
		finally
		{
			PWUtil.freePWConnection(con);
		}
	}

	/**
	 * @param resultSet the result set, from 1
	 * @return the names of its columns
	 */
	protected ArrayList<String> getResultDataSourceFields(int resultSet)
	{
		// A number past the last result set gives the last one, so 3 with two sets gives set 2.
		// Numbers below 1, or any number when there are no sets, throw.
		return resultFields.get(Math.min(resultSet, resultFields.size()) - 1);
	}

	/**
	 * Starts the opening page with the report's environment; report classes add their lines and
	 * build mainDataSource.
	 */
	protected void buildDataSource() throws RepGenException
	{
		openPageDataSource = new ReportDataSource(openPageDataSourceFields);
		// The environment is always the first line; VALUE stays null.
		openPageDataSource.insert(new Object[] { getParameterValue("environment"), null });
		// All rows come without field names; report classes replace this source.
		mainDataSource = new ReportDataSource(reportResults, new String[0]);
	}

	protected void addToOpenPageDataSource(String line)
	{
		openPageDataSource.insert(new Object[] { line, null });
	}

	/**
	 * Adds the lines that are set; with newParagraph the first of them starts a new paragraph,
	 * marked by an empty line before it.
	 */
	protected void addToOpenPageDataSource(String[] lines, boolean newParagraph)
	{
		if (newParagraph)
			addToOpenPageDataSource("");
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i] != null)
				addToOpenPageDataSource(lines[i]);
		}
	}

	/**
	 * @return the period of the report as text: the last N days, weeks or months, or else the
	 * value of the period parameter
	 */
	protected String periodParameter(String periodParamName, String lastNParamName, String lastNTypeParamName)
	{
		String lastN = getParameterValue(lastNParamName);
		if (lastN == null || lastN.length() == 0)
			return " " + getParameterValue(periodParamName);
		String type = getParameterValue(lastNTypeParamName);
		if (type == null)
			type = "Days";
		// Only "1" makes the type singular: lastN 1 with Days looks up "${Day}", while lastN 3
		// with Weeks gives " 3 " followed by the translation of "${Weeks}".
		if (lastN.equals("1") && type.endsWith("s"))
			type = type.substring(0, type.length() - 1);
		return " " + lastN + " " + repDict.get("${" + type + "}", repParameters, null);
	}

	/**
	 * Keeps an entity that the report names; the report's rows carry the returned id.
	 *
	 * @return the entity's id in entityMapping
	 */
	protected int createEntityMapping(Object instanceId, Object entityId, String instanceName, String entityName)
	{
		entityMapping.add(new Object[] { instanceId, entityId, instanceName, entityName });
		// Ids are positions from 0, in the order the entities are added.
		return entityMapping.size() - 1;
	}

	protected String formatInstanceName(String instanceName)
	{
		return formatInstanceName(repDict, instanceName);
	}

	/**
	 * @return the name with its dictionary keys translated; null stays null
	 */
	public static String formatInstanceName(MultiLevelDictionary dict, String instanceName)
	{
		return instanceName == null ? null : dict.get(instanceName, null, null);
	}

	protected String getDesignName()
	{
		// A subclass named X fills designStorage + "X.jasper".
		return getClass().getSimpleName();
	}

	/**
	 * Drops what the fill needed: the filled report keeps its charts itself.
	 */
	protected void releaseResources()
	{
		// The keys match the reportId parameter: repId as text.
		JasperPdfExporter.reportChartsMap.remove("" + repId);
		JasperPdfExporter.reportMapsMap.remove("" + repId);
		// A later run rebuilds reportResults in retrieveData.
		reportResults = null;
		mainDataSource = null;
	}

	public void save(String name) throws RepGenException
	{
		// A null name saves under the report's own name.
		String pdfName = reportStorage + (name == null ? repName : name) + ".pdf";
		try
		{
			// Thrown inside the try and rethrown unchanged by the first catch.
			if (print == null)
				throw new RepGenException("report " + repName + " was not run");
			new File(reportStorage).mkdirs();
			JasperPDFExportManager.exportReportToPdfFile(print, pdfName, getParameterValue("language"));
			// The status is set after the PDF is written and before it is sent, so a failed send
			// still follows the status update.
			ReportScheduler.getInstance().updateReportGetStatus("" + repId, "" + ctxId, "end-copy");
			new ReportSender(ctxId, repId, ".pdf").reportSend(pdfName);
			// The extra copy happens only when the flag is set, after sending; a failure of the
			// copy is wrapped like the others.
			if (PDFSaveUtil.getPDFSaveFlag())
				FileUtils.newFileUtils().copyFile(new File(pdfName), new File(PDFSaveUtil.getPDFFileName(ctxId, repId, repDict)), true);
		}
		catch (RepGenException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			ForesightLogger.log(e, ForesightLogger.SEVERE, "2520219", "Unable to save report: " + repName, new Object[] { repName });
			throw new RepGenException(e.getMessage());
		}
	}

	public void saveAs(String newName) throws RepGenException
	{
		saveAs(repName, newName);
	}

	/**
	 * Copies the generated report, when there is one, under the new name.
	 */
	public static void saveAs(String repName, String newRepName) throws RepGenException
	{
		File pdf = new File(reportStorage + repName + ".pdf");
		// When the report has no PDF nothing is copied and nothing is thrown.
		if (!pdf.exists())
			return;
		try
		{
			FileUtils.newFileUtils().copyFile(pdf, new File(reportStorage + newRepName + ".pdf"), true);
		}
		catch (Exception e)
		{
			// Unlike save, this failure is not logged.
			throw new RepGenException(e.getMessage());
		}
	}

	/**
	 * Deletes the generated report; a missing file is skipped.
	 */
	public static void delete(String repName)
	{
		File f = new File(reportStorage + repName + ".pdf");
		if (f.exists())
			f.delete();
	}

	/**
	 * Orders rows (Object[]) by the given columns in turn; nulls come first, and descending
	 * order reverses the whole comparison.
	 */
	public static class SortComparator implements Comparator<Object>
	{
		private int[] columns;
		private boolean ascending;

		public SortComparator(int column)
		{
			this(new int[] { column }, true);
		}

		public SortComparator(int column, boolean ascending)
		{
			this(new int[] { column }, ascending);
		}

		public SortComparator(int[] columns)
		{
			this(columns, true);
		}

		public SortComparator(int[] columns, boolean ascending)
		{
			this.columns = columns;
			this.ascending = ascending;
		}

		@SuppressWarnings("unchecked")
		public int compare(Object o1, Object o2)
		{
			Object[] r1 = (Object[]) o1;
			Object[] r2 = (Object[]) o2;
			for (int i = 0; i < columns.length; i++)
			{
				Object v1 = r1[columns[i]];
				Object v2 = r2[columns[i]];
				// Values of one column must be Comparable with each other, or the cast and
				// compareTo throw. With columns {2, 0}, ties on column 2 are broken by column 0.
				// Descending puts nulls last.
				int c = v1 == null ? (v2 == null ? 0 : -1) : (v2 == null ? 1 : ((Comparable<Object>) v1).compareTo(v2));
				if (c != 0)
					return ascending ? c : -c;
			}
			return 0;
		}
	}

	/**
	 * Orders names (Strings) alphabetically, ignoring case.
	 */
	public static class SortIgnoreCaseComparator implements Comparator<Object>
	{
		public int compare(Object o1, Object o2)
		{
			// A null name throws NullPointerException.
			return ((String) o1).compareToIgnoreCase((String) o2);
		}
	}
}
