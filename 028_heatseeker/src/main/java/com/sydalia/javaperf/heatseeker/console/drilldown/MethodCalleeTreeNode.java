/*
 * A drill-down tree node for a method reached as a callee: its children are the methods this
 * method invokes, each wrapped again as a callee node, so expanding the tree walks down the call
 * graph. The child list is built on the first request and cached.
 */
package com.sydalia.javaperf.heatseeker.console.drilldown;

import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <code>MethodCalleeTreeNode</code> corresponds to a method called by a caller.
 */
class MethodCalleeTreeNode extends MethodTreeNode
{
  private static final long serialVersionUID = 1L;

  private List sortedChildren = null;

  public MethodCalleeTreeNode(MethodInvocationModel methodInvocationModel, MethodModel method)
  {
    super(methodInvocationModel, method);
  }

  public List getChildren()
  {
    // The list is built only once, so a later change to the shared comparator needs new nodes to
    // take effect.
    if (sortedChildren == null)
    {
      // Sorting a copy leaves the model's own collection in its original order.
      List callees = sort(new ArrayList(((MethodModel)getValue()).getMethodInvocationModels()));
      sortedChildren = new ArrayList();

      Iterator iter = callees.iterator();
      while (iter.hasNext())
      {
        MethodInvocationModel invocation = (MethodInvocationModel)iter.next();
        MethodModel methodModel = invocation.getCalleeModel();

        sortedChildren.add(new MethodCalleeTreeNode(invocation, methodModel));
      }
    }

    return sortedChildren;
  }

  public String getCallerLoggingText()
  {
    return "to Selected Method from Caller";
  }
}
