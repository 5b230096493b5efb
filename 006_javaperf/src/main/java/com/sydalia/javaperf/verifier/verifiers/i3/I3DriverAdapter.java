/*
 * Runs XML requests against I3 services and exposes each parsed response as a W3C DOM node for the
 * verifiers. The constructor works out the focal point host and port and reports them in a trace.
 * They come either from an I3FPUtils object shared through the verifier context or from parsing
 * i3fp.xml under the I3 home. Each query call parses the request with JDOM, picks a client path by
 * service code, sends it, converts the reply to DOM and stores it for getResultNode. Failures
 * never leave query as exceptions: they become messages in the message context and leave the
 * result null, so callers check for null after every query.
 */
package com.sydalia.javaperf.verifier.verifiers.i3;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.integration.tests.I3Driver;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.xml.xpath.XPathHelper;
import com.sydalia.javaperf.verifier.VerifierContext;
import com.sydalia.javaperf.verifier.diagnostics.ErrorMessage;
import com.sydalia.javaperf.verifier.diagnostics.MessageContext;
import com.sydalia.javaperf.verifier.diagnostics.TraceMessage;
import com.sydalia.javaperf.verifier.utils.I3FPUtils;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.input.SAXBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class I3DriverAdapter extends I3Driver
{
  private VerifierContext verifierContext;

  private String focalPointHost;
  private int focalPointPort;
  private Node resultNode;
  private MessageContext messageContext;
  /**
   * verifierContext must be assigned before readQueryTemplates is called, because the override
   * below does nothing while that field is null; messageContext is assigned only afterwards.
   */
  public I3DriverAdapter(VerifierContext verifierContext, MessageContext messageContext)
    throws Exception
  {
    super();
    this.verifierContext = verifierContext;
    readQueryTemplates();
    this.messageContext = messageContext;

    // A shared I3FPUtils in the context takes precedence and is loaded only if it has not been
    // loaded already, while the fallback path parses the XML file again on every construction.
    I3FPUtils i3fpUtils = (I3FPUtils)verifierContext.get("I3FPUtils");
    if (i3fpUtils == null) 
    {
      // The fallback file is <I3 home>/infra/listener/etc/i3fp.xml, read through its /i3fp/address
      // and /i3fp/port elements; a missing file or a parse error propagates out of the
      // constructor.
      File infraFile = new File(verifierContext.getI3Home(), "infra");
      File listenerFile = new File(infraFile, "listener");
      File etcFile = new File(listenerFile, "etc");
      File i3fpXMLFile = new File(etcFile, "i3fp.xml");
      Node i3fp = parseXML(i3fpXMLFile);
      XPathHelper xpathHelper = XPathHelper.getInstance();
      focalPointHost = xpathHelper.evaluateAsString(i3fp, "string(/i3fp/address)");
      focalPointPort = xpathHelper.evaluateAsInt(i3fp, "number(/i3fp/port)");
    } else {
      if (!i3fpUtils.isFileLoaded())
      {
        i3fpUtils.loadFile();
      }
      focalPointHost = i3fpUtils.getAddress();
      focalPointPort = i3fpUtils.getPort();
    }

    // Host and port are only reported here as a trace; query below does not read these fields.
    TraceMessage trace = new TraceMessage("I3Driver settings");
    trace.put("port", new Integer(focalPointPort));
    trace.put("host", focalPointHost);
    messageContext.add(trace);
  }

  /**
   * Parses with the default JAXP DocumentBuilder after turning off the SAX external general and
   * parameter entity features, so entities declared as external in the file are not loaded.
   */
  private static Document parseXML(File file)
    throws ParserConfigurationException, IOException, SAXException
  {
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
    return documentBuilder.parse(file);
  }

  /**
   * Returns without loading anything while verifierContext is null, which is its state during
   * super() in the constructor; the constructor calls this itself once the field is set.
   */
  protected void readQueryTemplates() 
  {
    if (this.verifierContext == null)
    {
      return;
    }

    super.readQueryTemplates();
  }

  /**
   * Resolves filepath against the I3 home and reads it in 32768-char chunks. On an IOException it
   * records I3DRV001 with the path and the I3 home and returns whatever was read before the
   * failure, which is an empty string if the file could not be opened.
   */
  protected String readFile(String filepath)
  {
    StringWriter contents = new StringWriter();
    FileReader in = null;
    try {
      File file = new File(this.verifierContext.getI3Home(), filepath);
      in = new FileReader(file);
      char[] buffer = new char[32768];
      int n;
      while ((n = in.read(buffer)) > 0)
      {
        contents.write(buffer, 0, n);
      }
    } catch (IOException cause) {
      ErrorMessage error = new ErrorMessage("I3DRV001");
      error.putStackTrace("stacktrace", cause);
      error.put("filepath", filepath);
      error.put("I3_HOME", this.verifierContext.getI3Home());
      this.messageContext.add(error);
    } finally {
      // Close errors are swallowed so they cannot replace the read contents or an error that was
      // already reported.
      if (in != null) try {
          in.close();
        }
        catch (IOException ignored)
        {
        }
    }
    return contents.toString();
  }

  /**
   * Asks the hsql pool to run the predefined GetInstallType request from
   * in_je_predefined_queries.xml, sent under the INDB service code.
   */
  public void queryINDBInstallType()
  {
    StringBuffer query = new StringBuffer("<queries connection-pool=\"hsql\" >");
    query.append("<predefined-request  file-name=\"in_je_predefined_queries.xml\" id=\"1\" name=\"GetInstallType\" section=\"hsql\" /></queries>");

    query(query.toString(), INDB);
  }

  /**
   * queryPulse and queryInsight send the same ping request and differ only in service code.
   */
  public void queryPulse()
  {
    query("<data-request><queries><header></header><sql-query id=\"ping\"/></queries></data-request>", PULSE);
  }
  public void queryInsight()
  {
    query("<data-request><queries><header></header><sql-query id=\"ping\"/></queries></data-request>", INSIGHT);
    }

  /**
   * Same predefined-request form as queryINDBInstallType but naming GetInstanceByTech;
   * INDBVerifier reads INST_ID, INST_NAME, SERV_NAME and MONITORED from the rows it returns.
   */
  public void queryINDB()
  {
    StringBuffer query = new StringBuffer("<queries connection-pool=\"hsql\" >");
    query.append("<predefined-request  file-name=\"in_je_predefined_queries.xml\" id=\"1\" name=\"GetInstanceByTech\" section=\"hsql\" /></queries>");
    query(query.toString(), INDB);
  }

  public void query(String requestXML, String serviceCode)
  {
    // Cleared first so that any failure below leaves getResultNode returning null rather than the
    // previous query's response.
    this.resultNode = null;

    // user.dir points at the I3 home for the duration of the query and is restored afterwards
    String userDir = BootstrapProperties.getInstance().getProperty("user.dir");
    BootstrapProperties.getInstance().setProperty("user.dir", this.verifierContext.getI3Home().getAbsolutePath());
    try
    {
      TraceMessage trace = new TraceMessage("Query");
      trace.put("query", requestXML);
      trace.put("service code", serviceCode);
      this.messageContext.add(trace);

      // Malformed requestXML throws here and ends in the outer catch as I3DRV001.
      org.jdom.Document request = new SAXBuilder().build(new StringReader(requestXML));

      ClientData data = new ClientData(request);

      ClientRequestor requestor = null;
      // INDB requests go through the TP client path; every other service code, including the Pulse
      // and Insight ones, goes through the JE path.
      if (serviceCode.equals(INDB)) {
        requestor = new ClientRequestor(serviceCode, "/product_n_code/TP/FP");
        
        this.messageContext.add(new TraceMessage("Connecting to INDB..."));
      }
      else {
        requestor = new ClientRequestor(serviceCode, "/product_n_code/JE/FP");
        
        this.messageContext.add(new TraceMessage("Connecting to FocalPoint"));
      }
      ClientData response = requestor.sendAndReceive(data);

      // The reply is tried as ready-made XML first; any exception from that is dropped so the raw
      // input stream parse below serves as the fallback.
      org.jdom.Document result = null;
      try
      {
        result = response.getReturnedXml();
      }
      catch (Exception ignored)
      {
      }
      // If the fallback parse also fails, I3DRV002 is recorded with its stack trace, and the null
      // check that follows records a second I3DRV002 without one.
      if (result == null)
        try
        {
          SAXBuilder responseBuilder = new SAXBuilder();
          responseBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
          responseBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          result = responseBuilder.build(response.getReturnedInputStream());
        }
        catch (Throwable t)
        {
          ErrorMessage error = new ErrorMessage("I3DRV002");
          error.putStackTrace("stacktrace", t);
          error.put("result", "null");
          this.messageContext.add(error);
        }

        // This check does not belong to the preceding if and runs on both paths. The serialized
        // result goes into the Query trace already added to the message context, and the JDOM
        // document becomes a W3C DOM Document for the XPath-based verifiers.
        if (result != null) {
          StringBufferWriter sbw = new StringBufferWriter();
          new XMLOutputter().output(result, sbw); 
          trace.put("result", sbw.toString());
          this.resultNode = new DOMOutputter().output(result);
        }
        else {
          ErrorMessage error = new ErrorMessage("I3DRV002");
          error.put("result", "null");
          this.messageContext.add(error);
        }
    } catch (Throwable unexpected) {
      ErrorMessage error = new ErrorMessage("I3DRV001");
      error.putStackTrace("stacktrace", unexpected);
      this.messageContext.add(error);
    } finally {
      BootstrapProperties.getInstance().setProperty("user.dir", userDir);
    }
  }

  /**
   * Holds only the last query's response, because each query call replaces it.
   */
  public Node getResultNode()
  {
    return this.resultNode;
  }

  /**
   * Service codes passed to ClientRequestor; INDB also selects the TP client path in query.
   */
  private static String PULSE = "je-pulse";
  private static String INSIGHT = "je-insight";
  private static String PWH = "je-data-load";
  private static String INDB = "pw-data-retrieve";
  private static final String PING_QUERY = "<data-request><queries><header></header><sql-query id=\"ping\"/></queries></data-request>";
}
