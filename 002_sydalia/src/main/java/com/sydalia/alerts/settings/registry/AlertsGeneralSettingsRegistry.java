package com.sydalia.alerts.settings.registry;

/**
 * The general alerts settings of the GUI, under the same names that the alerts focal reads
 * (gui-settings/historical-time-period, gui-settings/max-rows-to-retrieve).
 */
public class AlertsGeneralSettingsRegistry
{
	/*-- Registry paths --*/
	public static final String GENERAL_SETTINGS = "alerts-settings/gui-settings/";
	public static final String HISTORICAL_TIME_PERIOD = "historical-time-period";
	public static final String MAX_ROWS_TO_RETRIEVE = "max-rows-to-retrieve";

	private String historicalTimePeriod;
	private String maxRowsToRetrieve;

	public AlertsGeneralSettingsRegistry()
	{
		// The values are read once, here; the getters return these copies and never re-read the
		// registry.
		historicalTimePeriod = AlertsRegistry.getValue(GENERAL_SETTINGS + HISTORICAL_TIME_PERIOD);
		maxRowsToRetrieve = AlertsRegistry.getValue(GENERAL_SETTINGS + MAX_ROWS_TO_RETRIEVE);
	}

	/** get the historical time period, in hours */
	public String getHistoricalTimePeriod()
	{
		return historicalTimePeriod;
	}

	public void setHistoricalTimePeriod(String value)
	{
		historicalTimePeriod = value;
		AlertsRegistry.setValue(GENERAL_SETTINGS + HISTORICAL_TIME_PERIOD, value);
	}

	public String getMaxRowsToRetrieve()
	{
		return maxRowsToRetrieve;
	}

	public void setMaxRowsToRetrieve(String value)
	{
		maxRowsToRetrieve = value;
		AlertsRegistry.setValue(GENERAL_SETTINGS + MAX_ROWS_TO_RETRIEVE, value);
	}

	/**
	 * @return true if one of the values differs from the stored one
	 */
	public boolean isDifferentFrom(String newHistoricalTimePeriod, String newMaxRowsToRetrieve)
	{
		// The new values must not be null. A stored null always counts as different. The
		// comparison is exact, so "24" and " 24" differ.
		return !newHistoricalTimePeriod.equals(getHistoricalTimePeriod()) || !newMaxRowsToRetrieve.equals(getMaxRowsToRetrieve());
	}
}
