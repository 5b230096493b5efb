/*
 * Tuxedo version code whose natural order follows the order of its code values, with resource keys
 * prefixed TUXEDO_VERSION_.
 */
package com.sydalia.insight.setup.components.types.versions;

import com.sydalia.shared.util.collection.Code;

public class TuxedoVersion extends Code implements Comparable<TuxedoVersion>
{
	public TuxedoVersion(String code)
    {
	    super(code);
    }

	public int compareTo(TuxedoVersion o)
    {
		return this.getCode().compareTo(o.getCode());
    }

	protected String getResourceTextPrefix()
    {
		return "TUXEDO_VERSION_";
    }
	
}
