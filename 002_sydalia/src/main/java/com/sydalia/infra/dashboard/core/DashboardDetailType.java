/*
 * Defines the eight kinds of dashboard detail as fixed instances of retroweaver's runtime Enum
 * class. Each instance gets a name and an ordinal, and the static block registers the set with
 * Enum so that valueOf can resolve a name to its instance.
 */
package com.sydalia.infra.dashboard.core;

import net.sourceforge.retroweaver.runtime.java.lang.Enum;

public final class DashboardDetailType extends Enum{
	
	public static final DashboardDetailType AGENT=new DashboardDetailType("AGENT", 0);
	public static final DashboardDetailType AGENT_WITH_INSTANCE=new DashboardDetailType("AGENT_WITH_INSTANCE", 1);
	public static final DashboardDetailType PROCESS=new DashboardDetailType("PROCESS", 2);
	public static final DashboardDetailType ACTION_ITEM=new DashboardDetailType("ACTION_ITEM", 3);
	public static final DashboardDetailType LICENSE=new DashboardDetailType("LICENSE", 4);
	public static final DashboardDetailType LICENSE_LIMIT=new DashboardDetailType("LICENSE_LIMIT", 5);
	public static final DashboardDetailType RECOMMEND=new DashboardDetailType("RECOMMEND", 6);
	public static final DashboardDetailType IGNORED=new DashboardDetailType("IGNORED", 7);
	
	/**
	 * Array order matches the ordinals given to the constructors. values() returns a clone, so
	 * callers cannot change this array.
	 */
	private final static DashboardDetailType[] VALUES = {AGENT, AGENT_WITH_INSTANCE, PROCESS, ACTION_ITEM, LICENSE, LICENSE_LIMIT, RECOMMEND, IGNORED};
	static {
	      // Runs after VALUES is set, because static initializers run in textual order; values()
	      // would return an array of nulls if this block came first.
	      Enum.setEnumValues(values(), DashboardDetailType.class);
	   }
	private static final long serialVersionUID = 0L;

	public static DashboardDetailType[] values() {
		return VALUES.clone();
	}

	public static DashboardDetailType valueOf(String name) {
		return (DashboardDetailType) Enum.valueOf(DashboardDetailType.class, name);
	}

	private DashboardDetailType(String name, int ordinal) {
		super(name, ordinal);
	}

}
