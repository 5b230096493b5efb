package com.sydalia.javaperf.metrics.plugin.extension.sap;

import java.util.ArrayList;

/**
 * Holds the MBeans along with the flag stating they are on the group level
 * 
 */
public class SAPMBeanWrapper {
	
	/**
	 * This is true when the list came from the parent group of the requested metric rather than
	 * from an exact match.
	 */
	public boolean isGroup = false;
	
	/**
	 * This holds the cache's own list, not a copy, so changing it changes the shared cache.
	 */
	public ArrayList list = null;

	/**
	 * @param isGroup
	 * @param list
	 */
	public SAPMBeanWrapper(boolean isGroup, ArrayList list) {
		super();
		this.isGroup = isGroup;
		this.list = list;
	}

	/**
	 * @return the isGroup
	 */
	public boolean isGroup() {
		return isGroup;
	}

	/**
	 * @return the list
	 */
	public ArrayList getList() {
		return list;
	}

	/**
	 * @param isGroup the isGroup to set
	 */
	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	/**
	 * @param list the list to set
	 */
	public void setList(ArrayList list) {
		this.list = list;
	}
	
	

}
