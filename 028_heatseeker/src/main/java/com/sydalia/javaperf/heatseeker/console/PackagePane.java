package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.heatseeker.model.SliceModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Content-pane that shows package information.
 */
class PackagePane extends DataObjectTablePane
{
	private static final long serialVersionUID = 1L;

/**
   * Constructs a PackagePane.
   *
   * @param inConsole the console with which this pane is associated.
   */
  PackagePane(Console inConsole)
  {
    console = inConsole;
    // The result is discarded; the call only ensures the singleton has been created.
    UIManager.getInstance();
    setLayout(new GridBagLayout());
    GridBagConstraints cons = new GridBagConstraints();
    Utilities.reset(cons);
    cons.anchor = GridBagConstraints.WEST;
    add(new JLabel("Classes:"), cons);
    // The field is read-only, and nothing in this class ever writes a count into it.
    countField = new JTextField();
    countField.setEditable(false);
    Utilities.reset(cons);
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.fill = GridBagConstraints.HORIZONTAL;
    cons.weightx = 1.0;
    add(countField, cons);
    // The columns come from the configuration, so column changes belong there and not here.
    DataObjectTable table = createDataObjectTable(
      Configuration.getInstance().getPackageDetailTableColumns());
    Utilities.reset(cons);
    // The table takes all remaining rows and columns and gets all extra space, so it grows with
    // the pane while the label row keeps its height.
    cons.gridheight = GridBagConstraints.REMAINDER;
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.fill = GridBagConstraints.BOTH;
    cons.weightx = 1.0;
    cons.weighty = 1.0;
    add(new JScrollPane(table), cons);
  }
  
  /**
   * Sets the slice model to show information for.
   *
   * @param sliceMdl the model to show, or null to show nothing.
   */
  public void setSliceModel(SliceModel sliceMdl)
  {
    sliceModel = sliceMdl;
    // The package models are copied into a new list, so the table does not hold the model's own
    // collection; null clears the table.
    if (sliceModel != null)
      setDataObjects(new ArrayList(sliceModel.getPackageModels()));
    else
      setDataObjects(null);
  }
  
  /**
   * Selection and activation are accepted but have no effect on this pane.
   */
  public void select(DataObject[] dataObjects)
  {
  }
  
  public void activate(DataObject dataObject)
  {
  }
  
  // instance variables
  private Console console;
  private SliceModel sliceModel;
  private JTextField countField;
}
