package com.sydalia.javaperf.heatseeker.console;

/**
 * A Comparator for method invocation data objects.
 */
public class MethodInvocationCallerComparator extends DefaultDataObjectComparator
{
  /**
   * Construct a <code>MethodInvocationCallerComparator</code> on the specified
   * column with the specified sort order.
   *
   * @param dataObjectTableHelper the pane that supplies the values, may be null.
   * @param id the id of the value on which to sort.
   * @param order the sort order, multiplied with the comparison result.
   */
  public MethodInvocationCallerComparator(DataObjectTablePane dataObjectTableHelper, int id, int order)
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
    // Identical or equal objects tie before any value lookup, so equal rows never reach the cast
    // to DataObject.
    if (lhs == rhs || lhs != null && lhs.equals(rhs))
      return 0;
    // A null object sorts first regardless of order, because order is not applied to these
    // results.
    if (lhs == null)
      return -1;
    if (rhs == null)
      return 1;
    Object lhsValue;
    Object rhsValue;
    // The pane, when present, supplies the value so that column display logic decides the sort
    // key; without it the object's own value is used.
    if (dataObjectTablePane != null) {
      lhsValue = dataObjectTablePane.getValue((DataObject) lhs, id);
      rhsValue = dataObjectTablePane.getValue((DataObject) rhs, id);
    } else {
      lhsValue = ((DataObject) lhs).getValue(id);
      rhsValue = ((DataObject) rhs).getValue(id);
    }
    // Equal values tie, and null values sort first, again without applying order.
    if (lhsValue == rhsValue || lhsValue != null && lhsValue.equals(rhsValue))
      return 0;
    if (lhsValue == null)
      return -1;
    if (rhsValue == null)
      return 1;
    else if (lhsValue instanceof Comparable)
      return ((Comparable) lhsValue).compareTo(rhsValue) * order;
    else
      return String.valueOf(lhsValue).compareTo(String.valueOf(rhsValue)) * order;
  }
}
