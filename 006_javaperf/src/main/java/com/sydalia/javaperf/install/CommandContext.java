/*
 * Named value store that commands read inputs from and write results into.
 */
package com.sydalia.javaperf.install;

import java.util.Map;

public abstract interface CommandContext
{
  public abstract Object getValue(String paramString);

  public abstract void setValue(String paramString, Object paramObject);

  public abstract Map getValues();
}
