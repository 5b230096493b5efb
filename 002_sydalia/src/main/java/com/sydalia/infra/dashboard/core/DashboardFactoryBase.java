package com.sydalia.infra.dashboard.core;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * Makes the dashboard items of one kind from the data shared by all factories.
 */
public interface DashboardFactoryBase {
	/**
	 * Gets the calculation that all factories share; the list holds only this factory's items.
	 */
	public LinkedList<DashboardItemBase> produce(DashboardCalculation data) throws PssInternalException;
}
