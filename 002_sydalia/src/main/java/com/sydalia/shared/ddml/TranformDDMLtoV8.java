/*
 * Rewrites a DDML XML file so that the per-level summary tables and views become one object ending
 * in "_S". It reads the document named by args[0] and walks only its top-level table-definition
 * and view-definition elements, changing those of type AVAILABILITY, STATISTICS or ENVIRONMENT. It
 * renames tables, indexes, sources and view queries to the "_S" form, records the old level letter
 * and adds a summary-level column where none exists. It drops the summary-day, summary-week and
 * summary-month children and writes the result pretty-printed to args[1].
 */
package com.sydalia.shared.ddml;

import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * this class is used to transform DDML's to their corresponding v8 version.
 * the idea is to collapse all summary tables into one summary table, moving the 
 * "level" to an actual column.
 *
 */
public class TranformDDMLtoV8 {
	/**
	 * args[0] is the input DDML path and args[1] the output path; elements that are not table or
	 * view definitions are written back unchanged.
	 */
	public static void main(String[] args) throws Exception{
		Element root = new XmlBuilder(args[0]).getRoot();		
		Iterator<Element> elementIter = XmlUtility.getChildren(root).iterator();
		while(elementIter.hasNext()) {
			Element currElement = elementIter.next();
			if(currElement.getName().equalsIgnoreCase("table-definition")) {
				handleTable(currElement);
			} else if(currElement.getName().equalsIgnoreCase("view-definition")) {
				handleView(currElement);
			}
		}
		FileOutputStream fos = new FileOutputStream(new File(args[1]));
		new XMLOutputter(Format.getPrettyFormat()).output(root, fos);
		fos.close();
	}

	/**
	 * The last character of the view name is its level letter. A name such as "V_STAT_D" becomes
	 * "V_STAT_S", so the name must contain an underscore.
	 */
	private static void handleView(Element currElement) {
		Attribute nameAtt = currElement.getAttribute("name");
		String name = nameAtt.getValue();
		String type = currElement.getAttributeValue("type");
		if(type.equalsIgnoreCase("AVAILABILITY") || type.equalsIgnoreCase("STATISTICS") || type.equalsIgnoreCase("ENVIRONMENT")) {
			currElement.removeChild("summary-day");
			currElement.removeChild("summary-week");
			currElement.removeChild("summary-month");
			String newName = name.substring(0, name.lastIndexOf("_"))+"_S";
			nameAtt.setValue(newName);
			String currentSuffix = name.substring(name.length()-1);
			String currentAsQuery = currElement.getAttributeValue("as-query");
			String lookForString = "_" + currentSuffix;
			int patternLocation = -1;
			int currLocation = 0;
			// Each "_D" in the query becomes "_S" only when it is followed by a non-letter/digit
			// or ends the string. For example, "FROM T_D WHERE" becomes "FROM T_S WHERE", while
			// "_DAY" is left alone. The replacement has the same length, so currLocation stays
			// aligned after each change.
			while(currLocation < currentAsQuery.length() && ((patternLocation = currentAsQuery.indexOf(lookForString,currLocation)) >= 0)) {
				if(patternLocation+lookForString.length() < currentAsQuery.length()) {
					char nextChar = currentAsQuery.charAt(patternLocation+lookForString.length());
					if(!Character.isLetterOrDigit(nextChar)) {
						currentAsQuery = currentAsQuery.substring(0,patternLocation+"_".length()) + "S" +
						currentAsQuery.substring(patternLocation+lookForString.length());
					}
				} else {
					currentAsQuery = currentAsQuery.substring(0,patternLocation+"_".length()) + "S";
				}
				currLocation = patternLocation+lookForString.length();
			}
			currElement.setAttribute("as-query", currentAsQuery);
		}
		
	}

	/**
	 * The last character of the table name is its summary level. For example, "PW_STATS_H" gets
	 * first-summary-level "H" and becomes "PW_STATS_S". A name already ending in "S" keeps its
	 * name and gets no first-summary-level attribute.
	 */
	private static void handleTable(Element currElement) {
		Attribute nameAtt = currElement.getAttribute("name");
		String name = nameAtt.getValue();
		String type = currElement.getAttributeValue("type");
		if(type.equalsIgnoreCase("AVAILABILITY") || type.equalsIgnoreCase("STATISTICS") || type.equalsIgnoreCase("ENVIRONMENT")) {
			currElement.removeAttribute("filterable");
			String summaryLevel = name.substring(name.length()-1);
			String newName = name;
			if(!summaryLevel.equals("S")) {
				currElement.setAttribute("first-summary-level", summaryLevel);
				newName = name.substring(0, name.lastIndexOf("_"))+"_S";
				nameAtt.setValue(newName);
			}
			List<Element> columns = XmlUtility.getChildren(currElement, "column-definition");
			boolean hasSummaryLevelCol = false;
			Iterator<Element> colIter = columns.iterator();
			// Stops at the first column whose name ends in SUMMARY_LEVEL, so a table that already
			// has one gets no second column.
			while(hasSummaryLevelCol == false && colIter.hasNext()) {
				Element currCol = colIter.next();
				if(currCol.getAttributeValue("name").endsWith("SUMMARY_LEVEL")) {
					hasSummaryLevelCol = true;
				}
			}
			if(!hasSummaryLevelCol) {
				addSummaryCol(currElement,name,summaryLevel);
			}
			List<Element> indexes = XmlUtility.getChildren(currElement, "index-definition");
			Iterator<Element> indexIter = indexes.iterator();
			while(indexIter.hasNext()) {
				Element currIndex = indexIter.next();
				Attribute indexNameAtt = currIndex.getAttribute("name");
				String indexName = indexNameAtt.getValue();
				currIndex.removeAttribute("last-level");
				// Every index of the table is renamed by replacing the text after its last
				// underscore with "S", for example "IX_STATS_D" becomes "IX_STATS_S".
				indexNameAtt.setValue(indexName.substring(0, indexName.lastIndexOf("_"))+"_S");
			}
			Attribute sourceAtt = currElement.getAttribute("source");
			if(sourceAtt != null) {
				String sourceValue = sourceAtt.getValue();
				// The source is renamed only when it ends in one of these level letters; any other
				// source value is kept.
				if(sourceValue.endsWith("T") || sourceValue.endsWith("H")
						|| sourceValue.endsWith("D") || sourceValue.endsWith("W") || sourceValue.endsWith("M")) {
					sourceAtt.setValue(sourceValue.substring(0,sourceValue.lastIndexOf("_"))+"_S");
				}
			}
			currElement.removeChild("summary-day");
			currElement.removeChild("summary-week");
			currElement.removeChild("summary-month");
		}
	}

	/**
	 * Puts the new column after the existing columns. Everything that follows the first
	 * column-definition and is not itself a column-definition, including text nodes and indexes,
	 * is collected, then moved after the new column.
	 */
	private static void addSummaryCol(Element currElement, String name, String summaryLevel) {
		Iterator<Content> i = currElement.getContent().iterator();
		ArrayList<Content> al = new ArrayList<Content>();
		boolean startCol = false;

		// collect the content following the first column definition so it can be
		// moved after the new summary level column
		while (i.hasNext()) {
			Content cn = i.next();
			String elName = null;

			if (cn instanceof Element){
				elName = ((Element)cn).getName();
			}
			else {
				elName = " ";			
			}

			if ( (!elName.equals("column-definition")) && startCol) 
			{
				al.add(cn);
			}

			if (elName.equals("column-definition") && (!startCol)) {
				startCol = true;
			}
		}

		Element summaryLevelCol = new Element("column-definition");
		// Takes name characters 3 to 7, so the name needs at least 8 characters. "PW_STATS_D"
		// gives the column "STATSSUMMARY_LEVEL".
		summaryLevelCol.setAttribute("name" , name.substring(3, 8)+"SUMMARY_LEVEL");
		summaryLevelCol
		.setAttribute("data-type", "INTEGER");
		summaryLevelCol
		.setAttribute("data-length", "2");
		summaryLevelCol
		.setAttribute("null", "FALSE");
		summaryLevelCol
		.setAttribute("type", "IDENTIFIER");
		// The default is the integer StatisticsTable.getLevelEnum returns for the table's original
		// level letter.
		summaryLevelCol
		.setAttribute("default", Integer.toString(StatisticsTable.getLevelEnum(summaryLevel)));
		currElement.addContent(summaryLevelCol);

		i = al.iterator();

		while (i.hasNext()) {
			Content cn = i.next();
			// JDOM content may have only one parent, so each node is detached before it is
			// appended again at the end.
			cn.detach();
			currElement.addContent(cn);

		}
	}

}
