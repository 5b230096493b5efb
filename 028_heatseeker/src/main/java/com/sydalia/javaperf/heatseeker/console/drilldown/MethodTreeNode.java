/*
 * Base tree node for a method in the drill-down tree, holding the MethodModel as its value and the
 * invocation that led to it, which may be null. It renders the method as a label with work time,
 * average response time and invocation count, and as an HTML tooltip. It sorts children with
 * MethodDrillDownPane's shared comparator. Subclasses decide which related methods become children
 * and supply the wording for the caller-logging menu items.
 */
package com.sydalia.javaperf.heatseeker.console.drilldown;

import com.sydalia.javaperf.heatseeker.console.Configuration;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;

import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Comparator;

/**
 * <code>MethodTreeNode</code> represents a method (as a <code>MethodModel</code>).
 */
public abstract class MethodTreeNode extends SortableChildTreeNode
{
	/**
	 * Null when the node was built without an invocation, in which case the caller and callee
	 * getters return null.
	 */
	protected final MethodInvocationModel methodInvocationModel;

	public MethodTreeNode(MethodInvocationModel methodInvocationModel, MethodModel method)
	{
		super(method);
		
		this.methodInvocationModel = methodInvocationModel;
	}

	public String toString()
	{
		MethodModel methodModel = (MethodModel)getValue();

		// The value is rounded to two places with ties toward zero, so 1.125 shows as 1.12; a
		// label reads like (WT:12ms,RT:1.12ms,INV:5) : p.A.run.
		BigDecimal rt = new BigDecimal(methodModel.getAverageResponseTime());	
		return "(WT:" + methodModel.getWorkTime(true)
		           + "ms,"
		           + "RT:" + rt.setScale(2, BigDecimal.ROUND_HALF_DOWN)
		           + "ms,"
		           + "INV:" + methodModel.getInvocationCount()
		           + ") : "
		           + methodModel.getClassName() + "." + methodModel.getMethodName();
	}

	public Comparator getComparator()
	{
		return MethodDrillDownPane.methodComparator;
	}

	public String getTooltipText()
	{
		MethodModel methodModel = (MethodModel)getValue();

		StringBuffer result = new StringBuffer();
	
		String indent = "&nbsp;&nbsp;&nbsp;&nbsp;";
	 	// Swing renders tooltip text that starts with <html> as HTML, so line breaks and rules are
	 	// written as tags.
	 	result.append("<html>");
	 	result.append(format("General", "b"));
	 	result.append("<br>");
	 	result.append(indent + "Class Name: ");
	  result.append(format(methodModel.getClassName(), "tt"));
	  result.append("<br>");
	  result.append(indent + "Method Name: ");
	  result.append(format(methodModel.getMethodName(), "tt"));
	  result.append("<br>");
	  result.append(indent + "Modifiers: ");
    result.append(format(Modifier.toString(methodModel.getModifiers()), "tt"));

	  result.append("<hr>");
    result.append(format("Metrics", "b"));
    result.append("<br>"); 
    
    result.append(indent + "Work Time: ");
    result.append(methodModel.getWorkTime(true));
    result.append("<br>");
    result.append(indent + "Avg. Response Time:");
    BigDecimal rt = new BigDecimal(methodModel.getAverageResponseTime());
    result.append(rt.setScale(2, BigDecimal.ROUND_HALF_DOWN));
    result.append("<br>");
    result.append(indent + "Invocation Count:");
    result.append(methodModel.getInvocationCount());
    
    // The instrumentation section appears only for administrators and shows the last known flags
    // held by the model.
    if (Configuration.getInstance().isAdministrator())
    {
	    result.append("<hr>");
	    result.append(format("Instrumentation", "b"));
	    result.append("<br>");
	    result.append(indent + "Correlation Enabled (last known):");
	    result.append(format("" + methodModel.isCorrelationEnabled(), "tt"));
	    result.append("<br>");
	    result.append(indent + "Logging Enabled (last known):");
	    result.append(format("" + methodModel.isLoggingEnabled(), "tt"));
    }
    
    result.append("</html>");

	  return result.toString();
	}

	public MethodModel getCalleeModel()
	{
		if (methodInvocationModel == null)
		{
			return null;
		}
		
		return methodInvocationModel.getCalleeModel();
	}

	public MethodModel getCallerModel()
	{
		if (methodInvocationModel == null)
		{
			return null;
		}
		
		return methodInvocationModel.getCallerModel();
	}

	public MethodInvocationModel getMethodInvocationModel()
	{
		return methodInvocationModel;
	}

	/**
	 * Text appended to the console's Enable and Disable Logging for Calls items when this node is
	 * selected.
	 */
	public abstract String getCallerLoggingText();
	
  // Wraps the text in the given HTML tag
  private static String format(String text, String fmt)
  {
    return "<" + fmt + ">" + text + "</" + fmt + ">";
  }
}
