package com.sydalia.infra.update.core.filter;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * \brief root of filters hierarchy. container of update filters. servers of this filter are an intersect of the servers of the filters.
 */
public class UpdateFilterRoot extends UpdateFilterIntersect
{
  /**
   * The manifest must hold a child with this name. Inherits intersect, so servers must match every
   * child filter.
   */
  public static final String TYPE_ROOT = "server-filter";
  
  
  public Element toXml() throws PssInternalException
  {
    return super.toXml(TYPE_ROOT);
  }
}
