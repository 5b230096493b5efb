/*
 * Events-type table whose setName installs a required "PW_" name pattern and an exclusion pattern
 * before the inherited name check.
 */
package com.sydalia.shared.ddml.tables;

import org.jdom.Element;

public class EventsTable extends NonStatisticsTable {
	private final static String eventsTableNameRegExpS = "^(PW)_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,22})$";
	/**
	 * Matches names whose last part is "_" plus one of H, T, D, W, M, B or a literal '|', for
	 * example "PW_AB12_LOAD_H".
	 */
	private final static String excludeEventsTableNameRegExpS = "^PW_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,20})_[H|T|D|W|M|B]$"; 
	
	public EventsTable(Element inputTable) {
		super(inputTable);
	}

	protected void setName(String inputName) {
		// Both patterns must be set before super.setName, which reads them.
		tableNameRegExpS = eventsTableNameRegExpS;
		excludeTableNameRegExpS = excludeEventsTableNameRegExpS;
		super.setName(inputName);
	}

	public String getTableType() {
		return "EVENTS";
	}
	
	@Override
	protected String getTableTypeElementName() {
		return "events-fg-name";
	}	
}
