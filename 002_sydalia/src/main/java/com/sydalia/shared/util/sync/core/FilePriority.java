package com.sydalia.shared.util.sync.core;

/**
 * The order in which sync files run: the main file first, then the infra diffs and notifications,
 * then the dimensions, and the products' files last.
 */
public enum FilePriority
{
	/**
	 * Enum order is the run order, and compareTo follows the declaration order. Reordering these
	 * constants changes which files run first.
	 */
	MAIN,
	INFRA_PW_AND_EVENTS_DIFF,
	INFRA_PW_NOTIFY,
	DIM,
	PRODUCTS
}
