package com.sydalia.infra.setup.core.collection;

import java.util.HashSet;
import java.util.Iterator;

import org.jdom.Element;

/**
 * The fields that the GUI asks for in its current request: the texts of the children of the
 * request's "required-fields" element. A request without that element asks for none.
 */
public class RequiredFields
{
  public static final String ELEMENT = "required-fields";

  private HashSet<String> m_fields = new HashSet<String>();

  public void setRequiredFields(Element request)
  {
    // The set is cleared first, so the fields of a previous request never carry over, even when
    // this request has no required-fields.
    m_fields.clear();
    Element fields = request.getChild(ELEMENT);
    if (fields == null)
      return;
    // Each child counts by its trimmed text, whatever its name. Duplicates collapse into one.
    for (Iterator<?> iter = fields.getChildren().iterator(); iter.hasNext();)
      m_fields.add(((Element) iter.next()).getTextTrim());
  }

  public boolean isFieldRequired(String field)
  {
    return m_fields.contains(field);
  }
}
