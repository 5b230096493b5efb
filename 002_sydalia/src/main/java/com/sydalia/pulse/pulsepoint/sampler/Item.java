package com.sydalia.pulse.pulsepoint.sampler;

import java.util.ArrayList;

/**
 * item implementation:<br>
 * item includes a value which is the collected
 * metric value, alert which is a description
 * for the current metric value (green/yellow/red)
 * and a list of strings which are the item names,
 * for example: virtual customer name, tablespace name etc.
 * <br>
 * This class does not uses rLog.
 */
public class Item {

	/**
	 * Replaced by a copy in the constructor, so later changes to the caller's list do not affect
	 * this item.
	 */
	private ArrayList<String> m_itemNamesArrayList = new ArrayList<String>();
	/**
	 * metric value.
	 */
	public double value;
	/**
	 * alert value.
	 */
	public int alert;


	/**
	 * c'tor
	 * @param itemNamesArrayList Array List with all items name.
	 * @param valueParameter metric value.
	 * @param alertParameter alert value.
	 */
	public Item(ArrayList<String> itemNamesArrayList, double valueParameter, int alertParameter) {

		// Copied so later changes to the caller's list do not alter this item; a null list throws.
		m_itemNamesArrayList = (ArrayList<String>)itemNamesArrayList.clone();
		value = valueParameter;
		alert = alertParameter;

	}

	/**
	 * Update the value propety in the Item
	 * @param newValue
	 */
	public void setValue(double newValue){

		value= newValue;
	}
	/**
	 * Update the alert proprety in the Item
	 * @param newAlert
	 */
	public void setAlert(int newAlert){

		alert = newAlert;
	}
	/**
	 * Get the item alert
	 *
	 * @return alert as integer
	 */
	public int getAlert() {

		return alert;
	}
	/**
	 * Get the item value
	 *
	 * @return value as double value
	 */
	public double getValue() {

		return value;
	}

	/**
	 * Generate Item XML string:
	 * <item alert=Red/Yellow/Green value=<>>
	 *  <item-name>virtual customer name<item-name>
	 *  <item-name2>tablespace name<item-name2>
	 * </item>
	 *
	 * @return Item XML string
	 */
	public String toString() {

		// Alert and value are written as raw numbers, and number-of-item-names lets the reader
		// know how many name elements follow.
		String header =
			"<item alert=\""
				+ Integer.toString(alert)
				+ "\" value=\""
				+ Double.toString(value)
				+ "\" number-of-item-names=\""
				+ m_itemNamesArrayList.size()
				+ "\">";
		String footer = "</item>";
		String body = "";

		// The first name is written as item-name, later ones as item-name2, item-name3 and so on.
		// Example: three names give item-name, item-name2, item-name3. CDATA keeps names with
		// markup characters intact.
		for (int i = 0; i < m_itemNamesArrayList.size(); i++) {
			if (i == 0)
				body += "<item-name><![CDATA[" + m_itemNamesArrayList.get(i) + "]]></item-name>";
			else
				body += "<item-name" + (i + 1) + "><![CDATA[" + m_itemNamesArrayList.get(i) + "]]></item-name" + (i + 1) + ">";

		}

		return header + body + footer;
	}

}
