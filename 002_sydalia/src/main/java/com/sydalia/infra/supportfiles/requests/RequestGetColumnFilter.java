package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.supportfiles.HandlerSupportProgress;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * <?xml version="1.0" encoding="UTF-8" ?>
 * <input>
 *   <handler id="library" action="initialize" />
 *   <request type="get-column-list" display-name="Get Column Filter for Servers List" />
 * </input>
 *
 * Generate a filter for Servers table on server (main) page.
 */

public class RequestGetColumnFilter
implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE = "get-column-list";

  public void doWork(Element inputElement, Element outputElement)
  throws Throwable
  {
    // Check support permission
    HandlerSupportProgress.checkSupportPermission(inputElement);

    // Get UI User Language Map from Input
    UiLanguage language = new UiLanguage(inputElement);

    // Print servers versions as XML to a buffer
    final DynamicBufferOutputStream printBuffer = new DynamicBufferOutputStream();
    // The servers-versions table is printed to XML in memory and parsed back, so the filter is
    // built from the same XML the servers page shows.
    ServersVersions versions = UpdatesCache.getServersVersions(false);
    // Written as UTF-8 so that XmlBuilder reads the same encoding back.
    versions.print(language, inputElement, new EnhancedOutputStream(printBuffer).getUtf8PrintStream());
    Element input = new XmlBuilder(printBuffer.getResultInputStream()).getRoot();

    XmlUtility util = new XmlUtility();
    // The column filter is derived from the printed servers XML together with the request's own
    // input element.
    Element filter = util.getFilter(input, inputElement);

    // Add Column Filter element to output
    outputElement.addContent(filter);
  }

  public InputStream getReturnedStream()
  throws Throwable
  {
    // The response is carried only in outputElement; there is no extra stream.
    return null;
  }

}
