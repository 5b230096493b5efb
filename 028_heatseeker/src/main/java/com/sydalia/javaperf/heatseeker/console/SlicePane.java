/*
 * Panel that shows the host and port of a slice model in a titled "Collection Details" box of
 * read-only fields. The constructor lays out one label-and-field row per item. setSliceModel fills
 * the fields from the model, or clears them when given null.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.heatseeker.model.SliceModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Content-pane that shows slice information.
 */
class SlicePane extends JPanel
{
	private static final long serialVersionUID = 1L;

/**
   * Constructs a SlicePane.
   *
   * @param inConsole the console with which this pane is associated.
   */
  SlicePane(Console inConsole)
  {
    super();
    console = inConsole;
    setLayout(new GridBagLayout());
    GridBagConstraints cons = new GridBagConstraints();
    JPanel collectionDetailsPane = new JPanel();
    collectionDetailsPane.setLayout(new GridBagLayout());
    collectionDetailsPane.setBorder(BorderFactory.createTitledBorder(
      BorderFactory.createEtchedBorder(), "Collection Details"));
    // The details box spans the full width and stretches horizontally with the panel, but keeps
    // its preferred height.
    Utilities.reset(cons);
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.fill = GridBagConstraints.HORIZONTAL;
    cons.weightx = 1.0;
    add(collectionDetailsPane, cons);
    // Each row puts an east-anchored label in the first cell and then a field whose REMAINDER
    // width ends the row, so the next label starts a new row.
    Utilities.reset(cons);
    cons.anchor = GridBagConstraints.EAST;
    collectionDetailsPane.add(new JLabel("Host Name:"), cons);
    // The field is disabled, so it only displays text. Its column count of 64 sets its preferred
    // width, as 5 and 12 do for the port and timestamp fields.
    hostNameField = new JTextField();
    hostNameField.setFont(UIManager.getInstance().getCourierFont());
    hostNameField.setColumns(64);
    hostNameField.setEnabled(false);
    Utilities.reset(cons);
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.anchor = GridBagConstraints.WEST;
    cons.weightx = 1.0;
    collectionDetailsPane.add(hostNameField, cons);
    Utilities.reset(cons);
    cons.anchor = GridBagConstraints.EAST;
    collectionDetailsPane.add(new JLabel("Port:"), cons);
    portField = new JTextField();
    portField.setFont(UIManager.getInstance().getCourierFont());
    portField.setColumns(5);
    portField.setEnabled(false);
    Utilities.reset(cons);
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.anchor = GridBagConstraints.WEST;
    cons.weightx = 1.0;
    collectionDetailsPane.add(portField, cons);
    Utilities.reset(cons);
    cons.anchor = GridBagConstraints.EAST;
    collectionDetailsPane.add(new JLabel("Collected At:"), cons);
    timestampField = new JTextField();
    timestampField.setFont(UIManager.getInstance().getCourierFont());
    timestampField.setColumns(12);
    timestampField.setEnabled(false);
    Utilities.reset(cons);
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.anchor = GridBagConstraints.WEST;
    cons.weightx = 1.0;
    collectionDetailsPane.add(timestampField, cons);
  }
  
  /**
   * @return the slice model being shown.
   */
  public SliceModel getSliceModel()
  {
    return sliceModel;
  }
  
  /**
   * Sets the slice model to show information for.
   *
   * @param sliceMdl the model to show, or null to clear the fields.
   */
  public void setSliceModel(SliceModel sliceMdl)
  {
    sliceModel = sliceMdl;
    // A null model clears the host and port with empty strings.
    if (sliceModel == null)
    {
      setHostName("");
      setPort("");
    }
    else
    {
      setHostName(sliceModel.getHostName());
      // The int port goes through the overload that turns it into decimal text.
      setPort(sliceModel.getPort());
    }
  }
  
  // private methods
  
  private void setHostName(String hostName)
  {
    hostNameField.setText(hostName);
  }
  
  private void setPort(String port)
  {
    portField.setText(port);
  }
  
  private void setPort(int port)
  {
    setPort(Integer.toString(port));
  }
  
  // instance variables
  private Console console;
  /**
   * The model last passed to setSliceModel and returned by getSliceModel; may be null.
   */
  private SliceModel sliceModel;
  private JTextField hostNameField;
  private JTextField portField;
  private JTextField timestampField;
}
