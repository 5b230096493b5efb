/*
 * Shows the SAP clients found by EntrySapDetectSystem as an editable rowset stored under
 * "clients". Like the application-server entry, it only republishes the ComplexParameter built by
 * the detect-system entry. That entry therefore has to run first, and the two share the same scope
 * list.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectRowset;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class EntrySapDetectClients extends CollectionEntryDetectRowset
{
  public EntrySapDetectClients(SetupProcess setupProcess) throws PssInternalException
  { 
    super(setupProcess);
    // These scopes are the same script inputs EntrySapDetectSystem reads.
    addScope("detected-application-server-host-name");
    addScope("app-rout-string");
    addScope("db-system-number");
    addScope("sap-user");
    addScope("sap-encrypted-password");
    addScope("client-id");
    addScope("detected-proxy-id");
  }

  @Override
  protected Element getRowset() throws PssInternalException
  {
    EntrySapDetectSystem detectSystem =
        (EntrySapDetectSystem) getEntries().getFirstEntryByClass(EntrySapDetectSystem.class);
    // This parameter stays null until the detect-system entry has run its script and built it.
    ComplexParameter complexParam = detectSystem.getDetectedClients();
    if (complexParam != null)
    {
      // Detected clients become the defaults, and the rows are moved into a new "rowset" element
      // for display.
      getDefaults().setDefaultValue(complexParam);
      return new Element("rowset").addContent(complexParam.toUiXmlFormat().removeContent());    
    }
    // With no detected clients, the entry offers no rowset.
    return null;
  }
  
  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "clients";
  }

  @Override
  protected boolean isCleanDetectedByDefaultsRequired() throws PssInternalException
  {
    return true;
  }

  @Override
  protected DetectorParametersConnections getConnections() throws PssInternalException
  {
    DetectorParametersConnections connections = new DetectorParametersConnections();
    // Each client row has a number and a language. These columns must match handleClients in
    // EntrySapDetectSystem.
    connections.addImmediateConnection("number");
    connections.addImmediateConnection("lang");
    connections.addComplexConnection("clients");
    return connections;
  }

  @Override
  protected boolean isAllowEditChange() throws PssInternalException
  {
    return true;
  }
}
