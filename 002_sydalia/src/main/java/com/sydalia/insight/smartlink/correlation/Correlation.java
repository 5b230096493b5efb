package com.sydalia.insight.smartlink.correlation;

import com.sydalia.shared.util.collection.Code;

/**
 * How the transactions of an environment are correlated across its tiers: by smartlink transaction
 * coloring (SMT), by the PeopleSoft correlation (PPS), or not at all. The code is what an
 * environment stores as its correlation code.
 */
public class Correlation extends Code
{
	public static final Correlation SMT = new Correlation("SMT");
	public static final Correlation PPS = new Correlation("PPS");
	public static final Correlation NONE = new Correlation("NONE");

	/**
	 * The constructor is private, so SMT, PPS and NONE are the only instances. A stored code
	 * outside these three has no constant here.
	 */
	private Correlation(String code)
	{
		super(code);
	}
}
