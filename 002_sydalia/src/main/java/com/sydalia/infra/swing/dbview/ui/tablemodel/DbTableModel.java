/*
 * Holds a read-only grid of strings parsed from an XML element and serves it to a Swing JTable, as
 * both model and cell renderer, and to an Excel export. load must run first: it takes column
 * titles from the child elements of the first row element, then turns every row element into a map
 * from title to text. Column order comes only from the first row, and getValueAt and the export
 * both look cells up by title, so a row missing an element gives null for that cell.
 */
package com.sydalia.infra.swing.dbview.ui.tablemodel;

import com.sydalia.infra.inventory.ExcelWrapper;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.awt.Component;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jdom.Element;

public class DbTableModel  implements TableModel, TableCellRenderer {
	/**
	 * One map per row element, keyed by the fixed-up element name; null until load runs, which
	 * getRowCount reports as zero rows.
	 */
	ArrayList<Hashtable<String, String>> m_data;
	ArrayList<String> m_columns;
	private static Class stringClass;
	
	/**
	 * Columns are loaded before data and both lists are replaced, so a second load discards the
	 * earlier grid; with no row element there are zero columns and zero rows.
	 */
	public void load(Element xmlData) throws Exception {
		m_columns = new ArrayList<String>();
		loadColumns(xmlData);
		m_data = new ArrayList<Hashtable<String, String>>();
		loadData(xmlData);
	}
	private void loadData(Element xmlData) {
		for (Element row : XmlUtility.getChildren(xmlData, "row")) {			
			m_data.add(getRowData(row));
		}
	}
	
	/**
	 * Returns false and writes nothing when load has never run. Otherwise the sheet named data
	 * gets the column titles in row 0 and the nth data row in row n, so three rows fill sheet rows
	 * 0 to 3; failures creating the workbook or writing the file are rethrown as InfraException.
	 */
	public boolean exportToExcel(String outFileName) throws Exception {
		if (m_columns != null && m_data != null) {
			
			HSSFWorkbook workBook;
			try {
				workBook = new HSSFWorkbook();
			} catch (Exception e) {
				throw new InfraException(e, "failed usign inventory template file");
			}
			HSSFSheet sheet = workBook.createSheet("data");
			// A short, so row indices stay in range only while there are at most 32767 data rows.
			short rowNumber = 0;
			sheet.createRow(rowNumber);
			ExcelWrapper.createRow(sheet, rowNumber, m_columns.toArray(new String[] {}));
			
			for (Hashtable<String, String> rowData : m_data) {
				rowNumber++;
				addDataToExcel(rowData, sheet, rowNumber);
			}
			
			try {
				FileOutputStream out = new EnhancedFile(outFileName).getOuputStream();
				workBook.write(out);
				out.close();
			} catch (Exception e) {
				throw new InfraException(e, "failed writing inventory report file");
			}
			return true;
		}
		return false;
	}
	
	private void addDataToExcel(Hashtable<String, String> rowData, HSSFSheet sheet, short rowNumber) {
		
		int i;
		ArrayList<String> data = new ArrayList<String>();
		for (i = 0; i < m_columns.size(); i++) {
			// Cells follow m_columns order; an element absent from this row adds null here.
			data.add(rowData.get(getColumnName(i)));
		}
		ExcelWrapper.createRow(sheet, rowNumber, data.toArray(new String[] {}));
   	}
	
		
	private Hashtable<String, String> getRowData(Element row) {
		Hashtable<String, String> rowData = new Hashtable<String, String>();
		for (Element child :  XmlUtility.getChildren(row)) {
			// A repeated element name in one row overwrites the earlier value, so the last one
			// wins.
			rowData.put(fixName(child.getName()), child.getText());
		}
		return rowData;
	}
	private void loadColumns(Element xmlData) {
		Element firstRow = xmlData.getChild("row");
		if (firstRow == null) {
			return;
		}
		for (Element child :  XmlUtility.getChildren(firstRow)) {
			// Only the first row defines columns: an element that first appears in a later row is
			// still stored in that row's map but is never shown or exported, and a name repeated
			// in the first row becomes two columns showing the same value.
			m_columns.add(fixName(child.getName()));
		}
	}
	// Turns an XML element name into a column title: underscores to spaces, first letter upper-case
	private String fixName(String name) {
		name = new EnhancedString(name).replaceAll("_", " ");
		name = new StringBuffer().append(EnhancedString.upper("" + name.charAt(0))).append(name.substring(1)).toString();
		return name;
	}
	/**
	 * No listeners are kept and no events are fired; the model is read-only, as isCellEditable and
	 * the empty setValueAt show.
	 */
	public void addTableModelListener(TableModelListener l) {
	}

	/**
	 * Every column reports String; the class, taken from the component type of an empty String
	 * array, is cached in a static field on first use.
	 */
	public Class<?> getColumnClass(int columnIndex) {
		Class type = stringClass;
        if (type == null) {
            type = (stringClass = (new String[0]).getClass().getComponentType());
        }
        return type;
	}

	public int getColumnCount() {
		if (m_columns == null) {
			return 0;
		}
		return m_columns.size();
	}

	public String getColumnName(int columnIndex) {
		return m_columns.get(columnIndex);
	}

	public int getRowCount() {
		if (m_data == null) {
			return 0;
		}
		return m_data.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// Only an index past the end is caught; before load m_data is null, but getRowCount is
		// then zero so the table asks for no cells.
		if (rowIndex >= m_data.size()) {
			return null;
		}
		return m_data.get(rowIndex).get(getColumnName(columnIndex));
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	public void removeTableModelListener(TableModelListener l) {
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// A new renderer per cell, whose tooltip carries the full value text so a clipped cell can
		// be read by hovering; a null value gets no tooltip.
		DefaultTableCellRenderer r = new DefaultTableCellRenderer();
		r.setToolTipText(value == null ? null : value.toString());
		return r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}


}
