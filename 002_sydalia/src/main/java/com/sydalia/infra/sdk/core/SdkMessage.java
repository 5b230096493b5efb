package com.sydalia.infra.sdk.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A message that a product publishes for an SDK technology; performing it does what the message asks,
 * on the given proxy or, with none, on all proxies.
 */
public abstract class SdkMessage
{
	/**
	 * A null dbproxy must be taken to mean every proxy.
	 */
	public abstract void perform(TechnologyCode technologyCode, String productCode, DbProxy dbproxy) throws PssInternalException;
}
