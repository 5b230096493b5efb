/*
 * A drill-down tree node for a method reached as a caller: its children are the methods that
 * invoke it, each built as a caller node from the invocation's caller model, so expanding the tree
 * walks up the call graph. The child list is built on the first request and cached.
 */
package com.sydalia.javaperf.heatseeker.console.drilldown;

import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <code>MethodCallerTreeNode</code> corresponds to a method that called the caller.
 */
class MethodCallerTreeNode extends MethodTreeNode
{
  private static final long serialVersionUID = 1L;

  private List sortedChildren = null;

  public MethodCallerTreeNode(MethodInvocationModel methodInvocationModel, MethodModel method)
  {
    super(methodInvocationModel, method);
  }

  public List getChildren()
  {
    if (sortedChildren == null)
    {
      // Sorting a copy leaves the model's caller collection in its original order.
      List callers = sort(new ArrayList(((MethodModel)getValue()).getCallerMethodInvocationModels()));
      sortedChildren = new ArrayList();

      Iterator iter = callers.iterator();
      while (iter.hasNext())
      {
        Object o = iter.next();
        // Entries that are not invocations are printed to standard output and left out of the
        // children.
        if (o instanceof MethodInvocationModel)
        {
          MethodInvocationModel methodInvocationModel = (MethodInvocationModel)o;
          sortedChildren.add(new MethodCallerTreeNode(methodInvocationModel, methodInvocationModel.getCallerModel()));
        }
        else
        {
          System.out.println(o + "isn't a MethodModel");
        }
      }
    }

    return sortedChildren;
  }

  public String getCallerLoggingText()
  {
    return "from Selected Method to Callee";
  }
}
