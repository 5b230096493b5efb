package com.sydalia.fs.repgen.jasper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

/**
 * Rows of a report held in memory: each row is an Object[] whose columns are named by the fields
 * given at construction. A report design reads the columns by field name; the reports build and
 * sort the rows through data.
 */
public class ReportDataSource implements JRRewindableDataSource
{
	/** the rows, each an Object[] in field order */
	public ArrayList data;

	/**
	 * Names the columns by position: a field's index in this list is its column in every row.
	 */
	private List<String> fields;

	/**
	 * -1 is before the first row, so getRow is only valid once next has returned true.
	 */
	private int current = -1;

	public ReportDataSource(String[] fields)
	{
		// Arrays.asList keeps the caller's array, so later changes to that array rename the
		// fields.
		this(new ArrayList<Object>(), Arrays.asList(fields));
	}

	public ReportDataSource(Object[] rows, String[] fields)
	{
		this(Arrays.asList(rows), Arrays.asList(fields));
	}

	public ReportDataSource(List<?> rows, String[] fields)
	{
		this(rows, Arrays.asList(fields));
	}

	public ReportDataSource(List<?> rows, List<String> fields)
	{
		// Copies the list of rows, so adding rows here leaves the caller's list unchanged; the
		// rows themselves are shared.
		this.data = new ArrayList<Object>(rows);
		this.fields = fields;
	}

	/**
	 * Adds the row at the end; the array itself is kept, so it may still be filled after.
	 */
	public void insert(Object[] row)
	{
		data.add(row);
	}

	public boolean isEmpty()
	{
		return data.isEmpty();
	}

	/**
	 * @return the column of the field, or -1 when the rows have no such field
	 */
	public int getFieldIndx(String fieldName)
	{
		return fields.indexOf(fieldName);
	}

	public boolean next()
	{
		// Stays on the last row once the rows run out, so repeated calls keep returning false.
		if (current + 1 >= data.size())
			return false;
		current++;
		return true;
	}

	/** starts the rows again from the first one */
	public void reset()
	{
		current = -1;
	}

	public void moveFirst() throws JRException
	{
		reset();
	}

	public Object[] getRow()
	{
		return (Object[]) data.get(current);
	}

	public Object getFieldValue(String fieldName)
	{
		int idx = getFieldIndx(fieldName);
		Object[] row = getRow();
		// An unknown field, or a row shorter than the field list, reads as null rather than
		// failing.
		return idx < 0 || idx >= row.length ? null : row[idx];
	}

	public void setFieldValue(String fieldName, Object value)
	{
		// Unlike getFieldValue, an unknown field gives index -1 and throws
		// ArrayIndexOutOfBoundsException.
		getRow()[getFieldIndx(fieldName)] = value;
	}

	public Object getFieldValue(JRField field) throws JRException
	{
		return getFieldValue(field.getName());
	}
}
