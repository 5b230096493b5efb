package com.sydalia.shared.ddml.views;

import com.sydalia.shared.ddml.DdmlLogger;

import java.util.StringTokenizer;

import org.jdom.Element;

/*
 * A view that is defined entirely by its own view-definition tag.
 */
public class FreeView extends View {


	public FreeView(Element inputView) {
		
		super(inputView);
	}
	
	/*
	 * Following are the parsing methods referred to by the base view class
	 */
	
	/*
	 * Validate input view tag and its attributes
	 * -- Checks the tag name, then reads the view attributes
	 */
	protected void validate(Element view) {
		
		// Tag name is compared case-insensitively; a wrong tag only marks the view invalid, so the
		// attributes below are still read.
		if(!view.getName().equalsIgnoreCase("view-definition")) {
			
			DdmlLogger.println("Error: Encountered invalid tag: <" + 
					view.getName() + ">. Expected: <" + "view-definition" +
					"> tag.");
			valid = false;
		}
		
		// Set before validateEntity so the base check runs in its limited form for a free view.
		limitedValidation = true;
		
		super.validateEntity(view);
		
		// Set the view name, columns, query, check option and version
 		setName(view.getAttributeValue("name"));
 		setViewColumns(view.getAttributeValue("view-columns"));
 		setAsQuery(view.getAttributeValue("as-query"));
 		setCheckOption(view.getAttributeValue("check-option"));
 		setVersion(view.getAttributeValue("version"), 
 				   view.getAttributeValue("version-greater"),
 				   view.getAttributeValue("version-less"),
 				   view.getAttributeValue("version-greater-equal"));
	}
	
	/*
	 * Stores a list of columns
	 */
	protected void setViewColumns(String inputViewColumns) {
		
		if(inputViewColumns != null) {
	
			// Raw attribute text is kept alongside the parsed list, so both describe the same
			// input.
			columnsStringInFile = inputViewColumns;

			// read column names from the delimited text
			StringTokenizer st = new StringTokenizer(inputViewColumns);
			// StringTokenizer splits on whitespace only, so "a b c" yields three columns and an
			// empty attribute yields none.
			while(st.hasMoreTokens()) {
				String columnName = st.nextToken();
				columns.add(columnName);
			}
		}
	}

}
