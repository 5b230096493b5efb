/*
 * Orders data objects by the value of one property ID, fetched through the table pane when one is
 * given, so that the pane's getValue overrides apply, or else straight from the object. Equal
 * values tie, and a null value sorts before any other regardless of direction. Comparable values
 * use compareTo, other values compare by their string form, and that result is multiplied by order
 * (+1 ascending, -1 descending). Pairs of method invocations are first swapped for their caller or
 * indirect caller, so that rows group under them, and ties are broken by caller signature and then
 * callee number.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;

import java.util.Comparator;

public class DefaultDataObjectComparator
    implements Comparator
{
    public DefaultDataObjectComparator(DataObjectTablePane dataObjectTablePane,
                                       int id, int order)
    {
        this.dataObjectTablePane = dataObjectTablePane;
        setSortId(id);
        setSortOrder(order);
    }
        
    public void setSortId(int id)
    {
        this.id = id;
    }

    public int getSortId()
    {
        return id;
    }

    public void setSortOrder(int order)
    {
        this.order = order;
    }
    
    public int compare(Object o1, Object o2)
    {
        if (o1 == o2 || o1 != null && o1.equals(o2)) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return  1;
        
        boolean indirect = false;
        Object  symbol1  = o1;
        Object  symbol2  = o2;
        
        if (o1 instanceof MethodInvocationModel && o2 instanceof MethodInvocationModel)
        {
            indirect = true;
            MethodModel m1 = ((MethodInvocationModel)o1).getCallerModel();
            MethodModel m2 = ((MethodInvocationModel)o2).getCallerModel();
            // Invocations under different callers are compared by their callers' values, so each
            // caller's invocations stay together.
            if (m1 != m2) { o1 = m1; o2 = m2; }
            else
            {
                MethodInvocationModel i1 =
                    ((MethodInvocationModel)o1).getIndirectCallerModel();
                MethodInvocationModel i2 =
                    ((MethodInvocationModel)o2).getIndirectCallerModel();
                // When both share a caller and o1 has no indirect caller but is o2's indirect
                // caller, o1 sorts first so that the parent precedes the child; the next line
                // handles the mirror case.
                if (i1 == null && i2 == symbol1) return -1;
                if (i2 == null && i1 == symbol2) return 1;
                // Differing indirect callers are compared in place of the invocations, but an
                // invocation without one stands for itself.
                if (i1 != i2)
                {
                    if (i1 != null) o1 = i1;
                    if (i2 != null) o2 = i2;
                }
            }
        }

        Object v1;
        Object v2;
            
        if (dataObjectTablePane == null)
        {
            v1 = ((DataObject)o1).getValue(id);
            v2 = ((DataObject)o2).getValue(id);
        }
        else
        {
            v1 = dataObjectTablePane
                    .getValue((DataObject)o1, id);
            v2 = dataObjectTablePane
                    .getValue((DataObject)o2, id);
        }
                                    
        int result;
                                
        if (v1 == v2 || v1 != null && v1.equals(v2))
        {
            result = 0;
        }
        else if (v1 == null)
        {
            // These null results are not multiplied by order, so nulls sort first in both
            // directions.
            result = -1;
        }
        else if (v2 == null)
        {
            result = 1;
        }
        else if (v1 instanceof Comparable)
        {
            // For example, with order -1 and values 3 and 5, compareTo gives a negative number,
            // which becomes positive, so 5 sorts before 3.
            result = ((Comparable)v1).compareTo(v2) * order;
        }
        else
        {
            result = String.valueOf(v1).compareTo(String.valueOf(v2)) * order;
        }

        // Only invocation pairs get a tie-break; other tied objects return 0.
        if (result == 0 && indirect)
        {
            MethodModel m1 = ((MethodInvocationModel)symbol1).getCallerModel();
            MethodModel m2 = ((MethodInvocationModel)symbol2).getCallerModel();
            if (m1 != m2)
            {
                String sig1 = m1.getClassName() + "." +
                              m1.getMethodName()  +
                              m1.getSignature();
                String sig2 = m2.getClassName() + "." +
                              m2.getMethodName()  +
                              m2.getSignature();
                return sig1.compareTo(sig2) * order;
            }
            MethodInvocationModel i1 =
                ((MethodInvocationModel)symbol1).getIndirectCallerModel();
            MethodInvocationModel i2 =
                ((MethodInvocationModel)symbol2).getIndirectCallerModel();
            int bci1;
            int bci2;
            if (i1 != null)
            {
                bci1 = i1.getCallee();
            }
            else bci1 = ((MethodInvocationModel)o1).getCallee();
            if (i2 != null)
            {
                bci2 = i2.getCallee();
            }
            else bci2 = ((MethodInvocationModel)o2).getCallee();
            // Callee numbers give the final order, for example 10 and 4 with order 1 give 6, so
            // the first invocation sorts after the second.
            return (bci1 - bci2) * order;
        }
        return result;
    }

    protected DataObjectTablePane dataObjectTablePane;
    protected int                 id;
    protected int                 order;
}
