/*
 * Shows the application servers found by EntrySapDetectSystem as an editable rowset stored under
 * "app-servers". The entry computes nothing itself. It reuses the ComplexParameter that the
 * detect-system entry built from script results, so that entry must have run first. The scopes
 * listed here are the same inputs the detection script reads.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectRowset;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class EntrySapDetectApplicationServers extends CollectionEntryDetectRowset
{
  public EntrySapDetectApplicationServers(SetupProcess setupProcess) throws PssInternalException
  { 
    super(setupProcess);
    // These parameters mirror the ones EntrySapDetectSystem passes to its detection script, so
    // both entries depend on the same values.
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
    // Assumes an EntrySapDetectSystem is registered in the same entry collection, and reads what
    // its last executeOnServer run left behind.
    EntrySapDetectSystem detectSystem =
        (EntrySapDetectSystem) getEntries().getFirstEntryByClass(EntrySapDetectSystem.class);
    ComplexParameter complexParam = detectSystem.getDetectedApplicationServers();
    if (complexParam != null)
    {
      // The detected servers become the defaults before being shown. The user then starts from the
      // detected values.
      getDefaults().setDefaultValue(complexParam);
      // removeContent detaches the children of the UI-formatted element and moves them under a
      // fresh "rowset" root. The returned element owns those rows.
      return new Element("rowset").addContent(complexParam.toUiXmlFormat().removeContent());    
    }
    // A null return means detection produced no server set, so no rowset is offered.
    return null;
  }
  
  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "app-servers";
  }

  @Override
  protected boolean isCleanDetectedByDefaultsRequired() throws PssInternalException
  {
    // Answers true so the base class clears earlier detected values when defaults are set.
    return true;
  }

  @Override
  protected DetectorParametersConnections getConnections() throws PssInternalException
  {
    DetectorParametersConnections connections = new DetectorParametersConnections();
    // These four columns match the ones handleAppServers in EntrySapDetectSystem uses to build the
    // parameter. If one side changes, the other must change too, or columns stop lining up.
    connections.addImmediateConnection("name");
    connections.addImmediateConnection("host");
    connections.addImmediateConnection("routing-str");
    connections.addImmediateConnection("port");    
    connections.addComplexConnection("app-servers");
    return connections;
  }

  @Override
  protected boolean isAllowEditChange() throws PssInternalException
  {
    return true;
  }
}
