package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.insight.shared.tacInfra.TacBase64;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.io.Serializable;

/**
 * Hashing provider that hashes SQL statements in their collapsed form,
 * so that the same statement coming from different execution contexts
 * gets the same hash. The "Additional Sqls" placeholder keeps the standard hash.
 */

public class CollapsedSQLHashingProvider extends HashingProvider implements Serializable 
{
  private static final long serialVersionUID = 1L;

  public static final String ADDITIONAL_SQL = "Additional Sqls";
  private static CollapsedSQLHashingProvider instance = new CollapsedSQLHashingProvider();

  private CollapsedSQLHashingProvider()
  {
    super();
  }

  public static CollapsedSQLHashingProvider getInstance()
  {
    return instance;
  }

  @Override
	public long getHash(String data)
	{
		// The placeholder keeps the standard TacBase64 hash so it stays stable; all other text is
		// hashed in collapsed form. A null data throws NullPointerException.
		if(data.equals(ADDITIONAL_SQL)){
			return TacBase64.getHashCode(data);
		}
		return ConsistentHashValue.getCollapsedHashValue(data);
	}

  @Override
	public String getBase64Hash(String string)
	{
		return TacBase64.TACConvertToBase64(getHash(string));
	}

}
