package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.supportfiles.HandlerSupportProgress;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;

import org.jdom.Element;

/**
 * <?xml version="1.0" encoding="UTF-8" ?>
 * <input>
 *   <handler id="library" action="initialize" />
 *   <request type="getServersForSupport"  />
 * </input>
 *
 * Generate a List of Servers (with Installation Groups versions) on server (main) page.
 */
public class RequestGetServersForSupport
implements InterfaceRequestXml
{
  public void doWork(Element inputElement, Element outputElement)
  throws Throwable
  {
    // Check support permission
    HandlerSupportProgress.checkSupportPermission(inputElement);

    // Get UI User Language Map from Input
    UiLanguage language = new UiLanguage(inputElement);

    // Collect server/update pairs with installation details
    ServersVersions versions = UpdatesCache.getServersVersions(false);
    // A null argument is passed to ask for server/update pairs without narrowing them.
    ServerUpdatePairList allPairs = versions.getServerUpdatePairs(null);
    // Installation details must be filled in before printing, or the printed list lacks them.
    allPairs.fillInstallationsDetails();

    // The pairs are printed as UTF-8 XML into memory and parsed back into an element for the
    // response.
    final DynamicBufferOutputStream printBuffer = new DynamicBufferOutputStream();
    allPairs.print(language, inputElement, new EnhancedOutputStream(printBuffer).getUtf8PrintStream());

    Element input = new XmlBuilder(printBuffer.getResultInputStream()).getRoot();

    // Add Servers List element to output
    outputElement.addContent(input);

  }

  public InputStream getReturnedStream()
  throws Exception
  {
    // The output is carried only in outputElement.
    return null;
  }

}
