package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;

/**
 * A Comparator for method invocations that compares their callees.
 */
public class MethodInvocationCalleeComparator extends DefaultDataObjectComparator
{
  /**
   * Construct a <code>MethodInvocationCalleeComparator</code> on the specified
   * column with the specified sort order.
   *
   * @param dataObjectTableHelper the pane that supplies the values, may be null.
   * @param id the id of the value on which to sort.
   * @param order the sort order, multiplied with the comparison result.
   */
  public MethodInvocationCalleeComparator(DataObjectTablePane dataObjectTableHelper, int id, int order)
  {
    super(dataObjectTableHelper, id, order);
  }
  
  /**
   * Compare two objects.
   *
   * @param lhs first of objects to compare
   * @param rhs second of objects to compare
   * @return negative, zero, or positive if first is less than, equal to, or
   *   greater than second.
   */
  public int compare(Object lhs, Object rhs)
  {
    // When both are invocations, their callee models are compared instead, so the column value is
    // taken from the callee and not from the invocation row.
    if (lhs instanceof MethodInvocationModel && rhs instanceof MethodInvocationModel) {
      MethodModel lhsCallee = ((MethodInvocationModel) lhs).getCalleeModel();
      MethodModel rhsCallee = ((MethodInvocationModel) rhs).getCalleeModel();
      return super.compare(lhsCallee, rhsCallee);
    }
    // Any other pair, including a null or mixed pair, falls back to the default comparison of the
    // objects themselves.
    return super.compare(lhs, rhs);
  }
}
