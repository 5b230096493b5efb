package com.sydalia.shared.ddml.columns;

/**
 * A column that statistics are kept on; its statistics type (such as "DATE" or "OTHER") comes
 * from its statistics definition.
 */
public interface StatisticableColumn {

	public String getName();

	public String getType();

	public void setNullable(boolean nullable);
}
