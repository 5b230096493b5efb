/*
 * Detects configuration changes by rebuilding a Conf from the stored confSignature element and
 * comparing it with the last known hash. The constructor takes the hash, element and refresh
 * period from a base Conf. getChangedConf checks only once the period has passed,
 * getForcedChangedConf checks at once and returns a Conf only when it changed, and forceGetConf
 * always rebuilds. With a null confSignature every getter returns null.
 */
package com.sydalia.api.sharedutil.configuration;

import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.api.sharedutil.utilities.XMLUtil;

import org.jdom.Element;

public class RefreshableConf {
  
  protected int valueSignature;
  protected Element confSignature;
  protected long lastRefreshed;
  protected long refreshPeriod;
  protected boolean isRefreshable;
  
  public RefreshableConf(Conf base) {
    valueSignature = base.hashCode();
    confSignature = base.confSignature;
    // Defaults to 600000 ms, ten minutes, when refresh-period is absent.
    refreshPeriod = base.getLong("refresh-period",10*60*1000L);
    lastRefreshed = System.currentTimeMillis();
    setIsRefreshable();
  }
  
  public Conf getChangedConf() {
    Conf newConf = null;
    if (System.currentTimeMillis() >= lastRefreshed + refreshPeriod) {
      newConf = getForcedChangedConf();
    }
    return newConf;
  }
  
  public Conf getForcedChangedConf() {
    Conf newConf = null;
    if (isRefreshable) {
      newConf = new Conf(confSignature, valueSignature);
      if (newConf.isChanged()) {
        valueSignature = newConf.hashCode();
        if (Logger.isLoggerLevelEnabled(Logger.FINE)) {
          Logger.trace(Logger.FINE, "get changed conf performed." + XMLUtil.XMLStructureToString(newConf.m_elem));
        }
      }
      else {
        newConf = null;
      }
      // Reset even when nothing changed, so getChangedConf waits a full period before checking
      // again.
      lastRefreshed = System.currentTimeMillis();
    }
    else {
      newConf = null;
    }
    return newConf;
  }
  
  public Conf forceGetConf() {
    Conf newConf = null;
    if (isRefreshable) {
      newConf = new Conf(confSignature);
      lastRefreshed = System.currentTimeMillis();
      valueSignature = newConf.hashCode();
    }
    return newConf;
  }
  
  protected void setIsRefreshable() {
    if (confSignature == null) {
      isRefreshable = false;
    }
    else {
      isRefreshable = true;
    }
  }

}
