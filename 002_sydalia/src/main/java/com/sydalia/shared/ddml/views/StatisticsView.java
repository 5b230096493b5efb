/*
 * Models a statistics view whose name ends in a level letter and which may carry summary-level
 * child views. setName swaps in the statistics name pattern and then records this view in a level
 * table that is indexed like StatisticsTable.SUMMARY_LITERALS. validate passes each child element
 * to handleChild, which builds a SummaryView copy for each summary tag whose name matches. The
 * create and drop DDL cover this view plus every registered summary view at a level above its own.
 */
package com.sydalia.shared.ddml.views;

import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Defines a view that has statistics and its summary-level views.
 *
 */
public class StatisticsView extends View {

	/**
	 * A base part of 1 to 28 characters from the first class, followed by an underscore and one
	 * character from the final class.
	 */
	public static final String statisticsViewNameRegExpS = "^([A-Z|0-9|_]{1,28})_[H|T|D]$";

	/**
	 * One slot per summary literal; each slot holds the view at that level, or null.
	 */
	private View[]	summaryLevelViews;

	/**
	 * Slot index of this view's own level, or -1 when its last letter matches no literal.
	 */
	private int		firstLevel;

	public StatisticsView(Element inputView) {

		super(inputView);
	}

	protected void validate(Element view) {

		super.validate(view);

		List<Element> viewChildren = XmlUtility.getChildren(view);
		Iterator<Element> i = viewChildren.iterator();
		while(i.hasNext()) {
			Element viewChild = i.next();

			handleChild(viewChild, view);
		}
	}

	protected void setName(String inputName) {

		// The pattern is replaced before the base setName runs, and the level table is built only
		// if the view is still valid afterwards.
		viewNameRegExpS = statisticsViewNameRegExpS;
		super.setName(inputName);

		if(valid) {

			initializeSummaryLevels();

			firstLevel = setSummaryLevelView(this);
		}
	}

	private void initializeSummaryLevels() {

		summaryLevelViews = new View[StatisticsTable.SUMMARY_LITERALS.length];

		for(int i = 0; i < summaryLevelViews.length; i++) {
			summaryLevelViews[i] = null;
		}
	}

	private int setSummaryLevelView(View inputView) {

		String levelLiteral = getLevelLiteral(inputView.getName());

		for(int i = 0; i < StatisticsTable.SUMMARY_LITERALS.length; i++) {

			if(StatisticsTable.SUMMARY_LITERALS[i].equalsIgnoreCase(levelLiteral)) {

				// A second view at a level that is already filled is reported and marks this view
				// invalid, but the index is still returned.
				if(summaryLevelViews[i] != null) {

					DdmlLogger.println("Error: Duplicate summary view \"" +
										inputView.getName() + "\".");
					valid = false;
				}
				else {

					summaryLevelViews[i] = inputView;
				}

				return i;
			}
		}

		return -1;
	}

	protected boolean handleChild(Element inputChild, Element view) {

		if(!inputChild.getName().equals("summary-day") &&
		   !inputChild.getName().equals("summary-week") &&
		   !inputChild.getName().equals("summary-month") &&
		   !inputChild.getName().equals("summary-hour")
		   ) {

			return false;
		}

		if(checkSummaryViewName(inputChild.getAttributeValue("name"),
								inputChild.getName())) {

			// The copy is built from the whole parent element, not from the child, so it starts
			// with the base name and query and is then renamed to the child's level.
			SummaryView summaryView = new SummaryView(view);
			summaryView.setSummaryLevel(
				getLevelLiteral(inputChild.getAttributeValue("name")));
			setSummaryLevelView(summaryView);

			return true;
		}

		return false;
	}

	public static String getLevelLiteral(String viewName) {

		// The level is the final character, so "SALES_H" gives "H".
		return viewName.substring(viewName.length() - 1);
	}

	protected boolean checkSummaryViewName(String summaryViewName,
										   String inputTag) {

		if(summaryViewName == null) {

			DdmlLogger.println("Error: Missing name attribute in <" +
								inputTag + "> tag.");
			valid = false;
			return false;
		}

		// Index 0 is never compared. The expected name replaces the base name's trailing literal
		// with the tag's literal, so for a one-character literal L, base SALES_H requires SALES_L.
		for(int i = 1; i < StatisticsTable.SUMMARY_TAGS.length; i++) {

			if(StatisticsTable.SUMMARY_TAGS[i] != null &&
			   StatisticsTable.SUMMARY_TAGS[i].equalsIgnoreCase(inputTag)) {

				if(summaryViewName.equals(
					name.substring(0, (name.length() -
									   StatisticsTable.SUMMARY_LITERALS[i].length())) +
					StatisticsTable.SUMMARY_LITERALS[i])) {

					return true;
				}

				DdmlLogger.println("Error: Summary view name: " + summaryViewName +
									" does not match base view name.");
				valid = false;
				return false;
			}
		}

		DdmlLogger.println("Internal Error: Unknown summary tag: \"" +
							inputTag + "\".");

		valid = false;
		return false;
	}

	public String getDBMSSpecificDDL(String dbms, String version,
			boolean usePartition, String delimiter, String indentation,
			boolean inScript, String installationType) {

		StringBuffer createViewsStrBuf = new StringBuffer();

		// Create the base statistics view first
		createViewsStrBuf.append(super.getDBMSSpecificDDL(dbms, version,
			usePartition, delimiter, indentation, inScript, installationType));

		// Create summary levels higher than firstLevel

		for(int i = firstLevel + 1; i < summaryLevelViews.length; i++) {

			// Starting after firstLevel skips this view's own slot and all lower levels; when
			// firstLevel is -1, every slot is tried.
			if(summaryLevelViews[i] != null) {

				createViewsStrBuf.append(delimiter);
				createViewsStrBuf.append(summaryLevelViews[i].
					getDBMSSpecificDDL(dbms, version, usePartition, delimiter,
					indentation, inScript, installationType));
			}
		}

		return createViewsStrBuf.toString();
	}

	public String getDBMSSpecificDropDDL(String dbms, String version,
			String delimiter, String indentation, boolean inScript, String installationType) {

		StringBuffer sqlText = null;
		
		// On mssql each drop is wrapped in an OBJECT_ID check, so a view that does not exist is
		// skipped; other DBMS get a plain DROP VIEW.
		if(dbms.equalsIgnoreCase("mssql")){			 
			sqlText = new StringBuffer("IF OBJECT_ID('" + name + "') IS NOT NULL DROP VIEW " + name);
		}
		else{
			sqlText = new StringBuffer("DROP VIEW " + name);
		}
		DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);

		for(int i = firstLevel + 1; i < summaryLevelViews.length; i++) {

			if(summaryLevelViews[i] != null) {
				
				if(dbms.equalsIgnoreCase("mssql")){			 
					sqlText.append("IF OBJECT_ID('"+ summaryLevelViews[i].getName() +"') IS NOT NULL DROP VIEW " +summaryLevelViews[i].getName());
				}
				else{
					sqlText.append("DROP VIEW " + summaryLevelViews[i].getName());
			    }
				DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
			}
		}

		return sqlText.toString();
	}
}
