/*
 * Shows the methods of a stack slice as a tree and ties the tree's selection to the console's
 * logging actions. setSliceModel builds a root SliceTreeNode whose descendants are sorted by one
 * static comparator. The Sort By combo box changes that comparator's sort id and order and
 * rebuilds the tree. valueChanged reads the single selected method node, tells the console which
 * method or caller/callee pair is selected, and enables or disables the logging actions. The
 * enable and disable methods send a conditional change for the first selected node through the
 * console, and the callbacks write the reported state back onto the matching model objects.
 */
package com.sydalia.javaperf.heatseeker.console.drilldown;

import com.sydalia.javaperf.heatseeker.console.Console;
import com.sydalia.javaperf.heatseeker.console.ConsolePane;
import com.sydalia.javaperf.heatseeker.console.DataObject;
import com.sydalia.javaperf.heatseeker.console.MethodInvocationCalleeComparator;
import com.sydalia.javaperf.heatseeker.console.Utilities;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.model.SliceModel;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.InstrumentationSet;
import com.sydalia.javaperf.runtime.RuntimeAgent;
import com.sydalia.javaperf.runtime.instrumentation.Callee;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * <code>MethodDrillDownPane</code> presents methods called by a stack slice
 * in a tree oriented UI.
 */
public class MethodDrillDownPane extends ConsolePane implements ActionListener, TreeSelectionListener
{
  private static final long serialVersionUID = 1L;

  /**
   * Kept so that a sort change can rebuild the tree from the same slice.
   */
  private SliceModel sliceModel;
  private TreeModel treeModel;
  private JTree methodTree;

  private JComboBox sort;

  private SliceTreeNode sliceNode;

// --------------------------------------------------------------------------------------------------
// - SortItem
// --------------------------------------------------------------------------------------------------

  class SortItem
  {
    /**
     * Text shown in the combo box; sortId and sortOrder are copied into the shared comparator when
     * this item is chosen.
     */
    public String text;
    public int sortId;
    public int sortOrder;

    public SortItem(String text, int sortId, int sortOrder)
    {
      this.text = text;
      this.sortId = sortId;
      this.sortOrder = sortOrder;
    }

    public String toString()
    {
      return text;
    }
  }

// --------------------------------------------------------------------------------------------------
// - MethodDrillDownPane -
// --------------------------------------------------------------------------------------------------

  protected static MethodInvocationCalleeComparator methodComparator = new MethodInvocationCalleeComparator(
                                                                              null,
                                                                              16,
                                                                              -1);

  /**
   * Refreshed on every selection change; it is null when nothing is selected, as
   * JTree.getSelectionPaths returns.
   */
  public TreePath[] selectedPaths;

  /**
   * Creates a <code>MethodDrillDownPane</code>
   * @param console the <code>Console</code> running in the UI
   */
  public MethodDrillDownPane(Console console)
  {
    super(console);

    setLayout(new BorderLayout());

    // A placeholder model until setSliceModel installs a tree for a slice.
    treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("No methods have been loaded/collected"));

    methodTree =
      new JTree(treeModel)
      {
        private static final long serialVersionUID = 1L;

        public String getToolTipText(MouseEvent mouseEvent)
        {
          // A null event gives no tooltip, while a point over no node, or over a node that is not
          // an ObjectTreeNode, gives an empty string.
          if (mouseEvent == null)
          {
            return null;
          }

          TreePath path = methodTree.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
          if (path != null)
          {
            Object component = path.getLastPathComponent();
            if (component != null && component instanceof ObjectTreeNode)
            {
              ObjectTreeNode node = (ObjectTreeNode)component;
              return node.getTooltipText();
            }
          }

          return "";
        }
      };

    // The tree shows tooltips only once it is registered with the tooltip manager; the ten-second
    // dismiss delay is set on the shared manager, so it applies to every component in the
    // application.
    ToolTipManager.sharedInstance().registerComponent(methodTree);
    ToolTipManager.sharedInstance().setDismissDelay(10000);

    // Several nodes can be selected, but the logging actions act only on the first selected path.
    methodTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    methodTree.addTreeSelectionListener(this);

    add(getControls(), BorderLayout.NORTH);
    add(new JScrollPane(methodTree), BorderLayout.CENTER);
  }

  public void valueChanged(TreeSelectionEvent event)
  {
    // Logging actions are offered only when exactly one method node is selected. With none or
    // several, both flags stay false and dataObject stays null, so the console selection is
    // cleared.
    selectedPaths = methodTree.getSelectionPaths();
    
    boolean calleeLoggingAvailable = false;
    boolean callerLoggingAvailable = false;
    
  	MethodTreeNode methodTreeNode = null;
    DataObject dataObject = null;
    
    if (selectedPaths != null)
    {
	    if(selectedPaths.length == 1)
	    {
	      if(selectedPaths[0].getLastPathComponent() instanceof MethodTreeNode)
	      {
	        methodTreeNode = (MethodTreeNode)selectedPaths[0].getLastPathComponent();
	      }
	      if (methodTreeNode != null)
	      {
	        dataObject = (DataObject)methodTreeNode.getValue();
	      }
	      if (dataObject instanceof MethodModel)
	      {
	      	InstrumentationSet instrumentationSet = (InstrumentationSet)dataObject.getValue(36);
	      	if (instrumentationSet != null)
	      	{
		        // Callee logging is offered only when the method's instrumentation set, read at
		        // key 36, contains a Callee.
		        if (instrumentationSet.contains(new Callee()))
		        {
	            calleeLoggingAvailable = true;
		        }
	      	}
	      }

	      // Caller logging needs only a caller model with a non-null instrumentation set; its
	      // contents are not checked.
	      if (methodTreeNode != null && methodTreeNode.getCallerModel() != null)
	      {
          InstrumentationSet instrumentationSet = (InstrumentationSet)methodTreeNode.getCallerModel().getValue(36);
          if (instrumentationSet != null)
          {
            callerLoggingAvailable = true;
          }
	      }
	    }
    }
    
    // dataObject can be a MethodModel only when methodTreeNode was set, so the node is non-null
    // here. A node with a caller selects the caller/callee pair, and one without a caller selects
    // the method alone.
    if (dataObject instanceof MethodModel)
    {
    	MethodModel caller = methodTreeNode.getCallerModel();
    	
    	if (caller != null)
    	{
    		console.select(methodTreeNode.getCallerModel(), methodTreeNode.getCalleeModel());
    	}
    	else
    	{
    		console.select((MethodModel)dataObject, null);
    	}
    }
    else
    {
    	console.select(null, null);
    }

    console.enableCalleeLogging.setEnabled(calleeLoggingAvailable);
    console.disableCalleeLogging.setEnabled(calleeLoggingAvailable);
    console.enableCallerLogging.setEnabled(callerLoggingAvailable);
    console.disableCallerLogging.setEnabled(callerLoggingAvailable);
    
    // The menu labels keep their previous text when no method node is selected.
    if (methodTreeNode != null)
    {
      console.enableCallerLogging.setText("Enable Logging for Calls " + methodTreeNode.getCallerLoggingText());
      console.disableCallerLogging.setText("Disable Logging for Calls " + methodTreeNode.getCallerLoggingText());
    }
  }

  /**
   * A null slice leaves the current tree model in place. Each call builds a new root, so the
   * cached child lists are rebuilt under the comparator's current sort.
   */
  public synchronized void setSliceModel(SliceModel sliceModel)
  {
    this.sliceModel = sliceModel;

    if (sliceModel != null)
    {
      // The comparator is static and is also returned by every MethodTreeNode's getComparator, so
      // a sort change made in one pane affects every tree.
      sliceNode = new SliceTreeNode(sliceModel, methodComparator.getSortId());
      ObjectTreeModel objectTreeModel = new ObjectTreeModel(sliceNode);
      methodTree.setModel(objectTreeModel);
    }
  }

  private JComponent getControls()
  {
    JPanel result = new JPanel();
    result.setLayout(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();
    Vector sorts = new Vector();
    // The first item carries the comparator's initial sort id 16 and order -1, so the combo box's
    // initial selection matches the starting sort.
    sorts.add(new SortItem("Work Time/Called By",   16, -1));
    sorts.add(new SortItem("Response Time/Calls to",17, -1));
    sorts.add(new SortItem("Class & Method Name",   47, 1));

    Utilities.reset(constraints);
    constraints.anchor = GridBagConstraints.EAST;
    result.add(new JLabel("Sort By:"), constraints);

    sort = new JComboBox(sorts);
    Utilities.reset(constraints);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    result.add(sort, constraints);
    sort.addActionListener(this);

    // Last component
    Utilities.reset(constraints);
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    // The glue takes all the spare width, which keeps the label and combo box at the left.
    constraints.weightx = 1.0;
    result.add(Box.createHorizontalGlue(), constraints);

    return result;
  }

  public void actionPerformed(ActionEvent event)
  {
    // Copies the chosen item into the shared comparator, then rebuilds the tree from the same
    // slice so the new order is shown.
    SortItem sortItem = (SortItem)sort.getSelectedItem();

    methodComparator.setSortId(sortItem.sortId);
    methodComparator.setSortOrder(sortItem.sortOrder);

    setSliceModel(sliceModel);
  }

  // Key made of class name, method name and signature
  private static String getKey(DataObject dataObject)
  {
  	return dataObject.getValue(1) + "."
  	     + dataObject.getValue(2) + dataObject.getValue(3);
  }

  /**
   * Joins the caller key and the callee key with ';', e.g. p.A.run()V;p.B.work(I)V, matching the
   * key the caller callback rebuilds from its six strings.
   */
  private static String getKey(DataObject caller, DataObject callee)
  {
    return caller.getValue(1) + "."
         + caller.getValue(2)+ caller.getValue(3)
         + ";"
         + callee.getValue(1) + "."
         + callee.getValue(2) + callee.getValue(3);
  }

  public void enableCalleeLoggingForSelectedMethods()
  {
    setCalleeLoggingState(true, methodTree.getSelectionPaths());
  }

  public void disableCalleeLoggingForSelectedMethods()
  {
    setCalleeLoggingState(false, methodTree.getSelectionPaths());
  }

  public void setCalleeLoggingState(boolean enabled, TreePath[] methods)
  {
    // Only the first selected path is used, and a node whose value is not a MethodModel is
    // ignored.
    if (methods.length == 0)
    {
      return;
    }

    MethodTreeNode methodTreeNode = (MethodTreeNode)methods[0].getLastPathComponent();
    if (!(methodTreeNode.getValue() instanceof MethodModel))
    {
      return;
    }

    MethodModel methodModel = (MethodModel)methodTreeNode.getValue();

    setCalleeConditionalEnabled(enabled, CalleeConditionalType.LOGGING, new DataObject[] { methodModel });
  }

  public void enableCallerLoggingForSelectedMethods()
  {
    setCallerLoggingState(true, methodTree.getSelectionPaths());
  }

  public void disableCallerLoggingForSelectedMethods()
  {
    setCallerLoggingState(false, methodTree.getSelectionPaths());
  }

  public void setCallerLoggingState(boolean enabled, TreePath[] methods)
  {
    if (methods.length == 0)
    {
      return;
    }

    MethodTreeNode methodTreeNode = (MethodTreeNode)methods[0].getLastPathComponent();
    MethodInvocationModel methodInvocationModel = methodTreeNode.getMethodInvocationModel();

    // A node without an invocation has no caller/callee pair to change, so nothing is sent.
    if (methodInvocationModel == null)
    {
      return;
    }

    // The caller goes first and the callee second, the order setCallerConditionalEnabled expects.
    setCallerConditionalEnabled(enabled, CallerConditionalType.LOGGING, new DataObject[] { methodInvocationModel.getCallerModel(), methodInvocationModel.getCalleeModel() });
  }

  private void setCalleeConditionalEnabled(final boolean enabled, final CalleeConditionalType type, final DataObject[] dataObjects)
  {
    // Maps each object's key to the object so that the callback, which reports only names and a
    // signature, can find the model to update; reported methods missing from the map are ignored.
    final Map map = new HashMap();
    for(int i=0; i < dataObjects.length; i++)
    {
    	DataObject dataObject = dataObjects[i];
      map.put(getKey(dataObject), dataObject);
    }

    console.setConditionalEnabledForTreeView(dataObjects, type, enabled, new RuntimeAgent.SetCalleeConditionalEnabledListener2()
    	{
      	public void receivedMethodData(String className, String methodName, String signature,
      	                               int not, int enabled)
      	{
      		DataObject dataObject = (DataObject)map.get(className + "." + methodName + signature);

      		if (dataObject != null)
      		{
      			if (CalleeConditionalType.CORRELATION.equals(type))
      			{
      				// The flag becomes true when not and enabled sum to zero or when enabled is
      				// non-zero: not=0 with enabled=0 gives true, not=2 with enabled=0 gives false,
      				// and not=0 with enabled=3 gives true. Key 34 is written for CORRELATION and
      				// key 35 for LOGGING.
      				dataObject.setBoolean(34, not + enabled == 0 || enabled != 0);
      			}
      			else if (CalleeConditionalType.LOGGING.equals(type))
      			{
      				dataObject.setBoolean(35, not + enabled == 0 || enabled != 0);
      			}
      		}
      	}
    	});
  }

  private void setCallerConditionalEnabled(final boolean enabled, final CallerConditionalType type, final DataObject[] dataObjects)
  {
    final Map map = new HashMap();

    // The first data object is the caller, the following ones are its callees.
    for(int i=1; i < dataObjects.length; i++)
    {
    	DataObject dataObject = dataObjects[i];
      // With the two-element array from setCallerLoggingState, the map holds one entry, keyed by
      // the caller and the callee together.
      map.put(getKey(dataObjects[0], dataObject), dataObject);
    }

    console.setConditionalEnabledForTreeView(dataObjects, type, enabled, new RuntimeAgent.SetCallerConditionalEnabledListener2()
    	{
    	  public void receivedMethodData(String className, String methodName, String signature,
    	                                 String classNameOfCallee, String methodNameOfCallee, String signatureOfCallee,
    	                                 int not, int enabled)
    	  {
    			DataObject dataObject = (DataObject)map.get(   className + "." + methodName + signature
    		                                               + ";"
    		                                               + classNameOfCallee + "." + methodNameOfCallee + signatureOfCallee);
    			// Only the LOGGING type updates the callee object, using the same rule as the
    			// callee callback.
    			if (dataObject != null && CallerConditionalType.LOGGING.equals(type))
      		{
        		dataObject.setBoolean(35, not + enabled == 0 || enabled != 0);
      		}
    	}
    });
  }
}
