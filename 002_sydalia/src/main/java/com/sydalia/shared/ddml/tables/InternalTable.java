/*
 * Internal-type table that turns on limited validation for some HISTORY tables and all TUNER
 * tables before the inherited validation.
 */
package com.sydalia.shared.ddml.tables;

import org.jdom.Element;

public class InternalTable extends NonStatisticsTable {
	
	public InternalTable(Element inputTable) {
		super(inputTable);
	}
	
    /**
     * Requires the type attribute, which is compared case-insensitively. "PS_ORDERS_LOG" with type
     * HISTORY gets limited validation; "PS_ORDERS" does not.
     */
    protected void validate(Element table) {
        if (table.getAttributeValue("type").equalsIgnoreCase("HISTORY")) {
            String tableName = table.getAttributeValue("name");
            if ((tableName != null) && 
                (tableName.startsWith("PS_OR")) &&
                ((tableName.endsWith("_PREV")) ||
                 (tableName.endsWith("_CONTROL")) ||
                 (tableName.endsWith("_LOG")) ||
                 (tableName.endsWith("_OVER_TIME")))) {
                limitedValidation = true;
            }
        }
        else if (table.getAttributeValue("type").equalsIgnoreCase("TUNER")) {
            limitedValidation = true;
            
        }
        // The flag is set first so that the parent's validation sees it.
        super.validate(table);
    }
    
    
	public String getTableType() {
		return "INTERNAL";
	}
	
	@Override
	protected String getTableTypeElementName() {
		return "internal-fg-name";
	}
}
