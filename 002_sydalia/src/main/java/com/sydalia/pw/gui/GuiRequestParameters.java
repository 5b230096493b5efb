package com.sydalia.pw.gui;

import org.jdom.Element;

/**
 * A request of the GUI, kept by its id and description until its response is built.
 */
public class GuiRequestParameters
{
  private String m_id;
  private String m_desc;

  public GuiRequestParameters(String id, String desc)
  {
    m_id = id;
    m_desc = desc;
  }

  public String getId()
  {
    return m_id;
  }

  /**
   * @return the response element of the request, carrying its id and description
   */
  public Element buildResponse()
  {
    Element response = new Element("response").setAttribute("id", m_id);
    if (m_desc != null)
      response.setAttribute("desc", m_desc);
    return response;
  }
}
