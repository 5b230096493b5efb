package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class Indicator extends Task {
    public String samplerName = "sampler name not initialized";
    public JKMNode parentNode;

    public int alert = -123;
    public double value;
    public double warning;
    public double critical;
    public boolean isReversedThreshold = false;

    public boolean isList = false;
    Hashtable<String, String> paramHash = new Hashtable<>();

    // itemListVec of Item Objects
    public Vector<Item> itemListVec = new Vector<>();

    String currResultTable[][] = null;
    String prevResultTable[][] = null;

    private String processingType = "NONE";
    private ArrayList<Integer> itemColumnsArrayList = new ArrayList<>();
    private static LogServices m_logger = LogWizard.getLogger("com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT",
            true);

    /**
     * Resolves the formula against the result tables and sets the item list, value and alert.
     * For a list indicator every row of the current result table is solved with the same
     * formula and added as an item; the overall alert is the highest item alert.
     *
     * @param originalFormula the formula to work with
     * @return false on failure, true otherwise
     */
    private boolean getFormulaProcessItemsFromRT(String originalFormula) {
        String newFormula;
        int currentRowIndex, resultTableItemIndex, openBraketIndex, itemValueIndex, closeBraketIndex;
        double solveValue;
        int solveAlert;

        try {
            // Start from the failure markers, so every early exit that does not set its own values
            // reports "no value".
            value = -9999;
            alert = -1;

            // check for null results
            if (currResultTable == null) {
                itemListVec.removeAllElements();

                if (isList)
                    alert = 0;
                else {
                    if (isReversedThreshold) {
                        alert = 0;
                        value = 0;
                        if (m_logger.finerActive()) {
                            m_logger.finer("3520241:" + samplerName + " metric is with reversed threhsolds and the" +
                                    " value is set to 0 by default.");
                        }
                    } else {
                        alert = 0;
                        value = 0;
                    }
                }
                return true;
            } else {

                if (true == isTypeList()) {
                    // this is a list Indicator and the result table is not null
                    itemListVec.removeAllElements();

                    Iterator<Integer> itemsIterator;
                    int itemColumn;
                    ArrayList<String> itemNames = new ArrayList<String>();

                    // for every row in the result table do the algebra
                    // with the same formula
                    final String copyOriginalFormula = originalFormula;
                    for (currentRowIndex = 0; currentRowIndex < currResultTable.length; currentRowIndex++) {
                        // bring it up all over again as this might be a change
                        itemsIterator = itemColumnsArrayList.iterator();
                        itemNames.clear();
                        while (itemsIterator.hasNext()) {
                            itemColumn = itemsIterator.next();
                            itemNames.add(currResultTable[currentRowIndex][itemColumn]);
                        }
                        newFormula = "";
                        // Each row restarts from the unreplaced formula, because the loop body
                        // consumes originalFormula while it rewrites it.
                        originalFormula = copyOriginalFormula;
                        resultTableItemIndex = originalFormula.indexOf("newRT");
                        while (resultTableItemIndex != -1) {
                            // we found a newRT in the executed formula
                            // so lets copy the original formula to the new
                            newFormula = newFormula + originalFormula.substring(0, resultTableItemIndex);
                            // drop the table name and the row index
                            originalFormula = originalFormula.substring(resultTableItemIndex + "newRT".length());
                            // In a list formula the first bracket pair is skipped, not parsed: the
                            // row always comes from the loop, so "newRT[5][2]" reads column 2 of
                            // the current row.
                            openBraketIndex = originalFormula.indexOf("]");
                            if (openBraketIndex == -1) {
                                m_logger.log(2, "3520169", new Object[]{samplerName},
                                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                                alert = -1;
                                value = -9999;
                                itemListVec.removeAllElements();
                                return false;
                            }
                            originalFormula = originalFormula.substring(openBraketIndex + "]".length());

                            // get the column index of the value
                            itemValueIndex = getBraketsNumber(originalFormula);
                            closeBraketIndex = originalFormula.indexOf("]");
                            if (closeBraketIndex == -1) {
                                m_logger.log(2, "3520170", new Object[]{samplerName}, parentNode.nodeInstance,
                                        parentNode.nodeTechnologyId, null);
                                alert = -1;
                                value = -9999;
                                itemListVec.removeAllElements();
                                return false;
                            }
                            originalFormula = originalFormula.substring(closeBraketIndex + "]".length());
                            // replace the reference with the cell value of the current row
                            newFormula = newFormula + currResultTable[currentRowIndex][itemValueIndex];
                            // before the old result table do the new one
                            resultTableItemIndex = originalFormula.indexOf("newRT");
                        }
                        // no more newRT so append the rest of the formula
                        newFormula = newFormula + originalFormula;
                        originalFormula = newFormula;
                        newFormula = "";
                        // next the old result table
                        // check that there is a previous result table in the first place!!!
                        resultTableItemIndex = originalFormula.indexOf("oldRT");
                        if (resultTableItemIndex != -1) {
                            // The first sample has no previous table, so a formula using oldRT
                            // gives the "no value" result (-9999, alert -1) but still returns
                            // true, not a failure.
                            if (null == prevResultTable && resultTableItemIndex != -1) {
                                value = -9999;
                                alert = -1;
                                itemListVec.removeAllElements();
                                return true;
                            }

                            while (resultTableItemIndex != -1) {
                                // we have an old result table
                                newFormula = newFormula + originalFormula.substring(0, resultTableItemIndex);

                                // drop the table name and the row index
                                originalFormula = originalFormula.substring(resultTableItemIndex + "oldRT".length());
                                openBraketIndex = originalFormula.indexOf("]");
                                if (openBraketIndex == -1) {
                                    m_logger.log(2, "3520171", new Object[]{samplerName}, parentNode.nodeInstance,
                                            parentNode.nodeTechnologyId, null);
                                    alert = -1;
                                    value = -9999;
                                    itemListVec.removeAllElements();
                                    return false;
                                }
                                originalFormula = originalFormula.substring(openBraketIndex + "]".length());
                                itemValueIndex = getBraketsNumber(originalFormula);
                                closeBraketIndex = originalFormula.indexOf("]");
                                if (closeBraketIndex == -1) {
                                    m_logger.log(2, "3520172", new Object[]{samplerName}, parentNode.nodeInstance,
                                            parentNode.nodeTechnologyId, null);
                                    alert = -1;
                                    value = -9999;
                                    itemListVec.removeAllElements();
                                    return false;
                                }
                                originalFormula = originalFormula.substring(closeBraketIndex + "]".length());
                                if (null != prevResultTable) {
                                    // A list row reads only row 0 of the previous table, whatever
                                    // row the formula names; a column past its width becomes 0.
                                    if (prevResultTable[0].length > itemValueIndex) {
                                        newFormula = newFormula + prevResultTable[0][itemValueIndex];
                                    } else {
                                        newFormula = newFormula + Integer.toString(0);
                                    }
                                }
                                resultTableItemIndex = originalFormula.indexOf("oldRT");
                            }
                        } else {
                            // there is no oldRT in the formula
                            // so set the previous resultTable to null
                            prevResultTable = null;
                        }
                        // concatenating  the finish of the original formula
                        newFormula = newFormula + originalFormula;

                        // now calculate the item Value and Alert
                        solveValue = KmMath.solve(newFormula);

                        solveAlert = alertStatus(solveValue, warning, critical);

                        // add the item to the item vector
                        final Item item = new Item(itemNames, solveValue, solveAlert);
                        itemListVec.addElement(item);

                        // now set the overall alert to the higest item alert
                        if (solveAlert > alert)
                            alert = solveAlert;
                    }
                    // The algorithm may lower alerts already set above; its result does not change
                    // the return value, which is true either way.
                    if (Util.alertByAlgorithm) {
                        if (false == caculateAlertsByAlgorithm())
                            return true;
                    }
                    return true;
                } // END IF LIST
                else {
                    newFormula = "";
                    // replace every newRT[row][column] reference with the current value
                    resultTableItemIndex = originalFormula.indexOf("newRT");
                    while (resultTableItemIndex != -1) {
                        newFormula = newFormula + originalFormula.substring(0, resultTableItemIndex);
                        originalFormula = originalFormula.substring(resultTableItemIndex + "newRT".length());
                        // A single value formula keeps the row index, so "newRT[0][3]" is replaced
                        // with cell 0,3 of the current table.
                        currentRowIndex = getBraketsNumber(originalFormula);
                        closeBraketIndex = originalFormula.indexOf("]");
                        if (closeBraketIndex == -1) {
                            m_logger.log(2, "3520173", new Object[]{samplerName}, parentNode.nodeInstance,
                                    parentNode.nodeTechnologyId, null);
                            alert = -1;
                            value = -9999;
                            itemListVec.removeAllElements();
                            return false;
                        }
                        originalFormula = originalFormula.substring(closeBraketIndex + "]".length());
                        itemValueIndex = getBraketsNumber(originalFormula);
                        closeBraketIndex = originalFormula.indexOf("]");
                        if (closeBraketIndex == -1) {
                            m_logger.log(2, "3520174", new Object[]{samplerName}, parentNode.nodeInstance,
                                    parentNode.nodeTechnologyId, null);
                            alert = -1;
                            value = -9999;
                            itemListVec.removeAllElements();
                            return false;
                        }
                        originalFormula = originalFormula.substring(closeBraketIndex + "]".length());
                        // now replace with the item value
                        newFormula = newFormula + currResultTable[currentRowIndex][itemValueIndex];
                        resultTableItemIndex = originalFormula.indexOf("newRT");
                    }// end of replacing item value

                    // no more newRT so append the rest of the formula
                    newFormula = newFormula + originalFormula;

                    originalFormula = newFormula;
                    newFormula = "";
                    // next the old result table
                    // check that there is a previous result table in the first place!!!
                    resultTableItemIndex = originalFormula.indexOf("oldRT");
                    if (resultTableItemIndex != -1) {
                        // The first sample has no previous table, so an oldRT formula yields -9999
                        // with alert -1 and returns true, not a failure.
                        if ((null == prevResultTable) && (resultTableItemIndex != -1)) {
                            value = -9999;
                            alert = -1;
                            itemListVec.removeAllElements();
                            return true;
                        }

                        while (resultTableItemIndex != -1) {
                            // we have an old result table
                            newFormula = newFormula + originalFormula.substring(0, resultTableItemIndex);

                            // drop the table name
                            originalFormula = originalFormula.substring(resultTableItemIndex + "oldRT".length());
                            currentRowIndex = getBraketsNumber(originalFormula);
                            closeBraketIndex = originalFormula.indexOf("]");
                            if (closeBraketIndex == -1) {
                                m_logger.log(2, "3520175", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                                alert = -1;
                                value = -9999;
                                itemListVec.removeAllElements();
                                return false;
                            }
                            originalFormula = originalFormula.substring(closeBraketIndex + "]".length());
                            itemValueIndex = getBraketsNumber(originalFormula);
                            closeBraketIndex = originalFormula.indexOf("]");
                            if (closeBraketIndex == -1) {
                                m_logger.log(2, "3520176", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                                alert = -1;
                                value = -9999;
                                itemListVec.removeAllElements();
                                return false;
                            }
                            originalFormula = originalFormula.substring(closeBraketIndex + "]".length());
                            // Indexes are checked against neither table size; a bad index throws
                            // and is handled by the catch.
                            newFormula = newFormula + prevResultTable[currentRowIndex][itemValueIndex];

                            resultTableItemIndex = originalFormula.indexOf("oldRT");
                        }
                    } else {
                        // there is no oldRT in the formula
                        // so set the previous resultTable to null
                        prevResultTable = null;
                    }

                    newFormula = newFormula + originalFormula;

                    // The alert is derived from the solved value using the warning and critical
                    // thresholds.
                    value = KmMath.solve(newFormula);
                    alert = alertStatus(value, warning, critical);

                    return true;
                }
            } // end of else new RT is not null
        } // end of try
        catch (Exception e) {
            // Any error in parsing or solving clears the items and sets the failure marker values
            // -9999 and -1.
            m_logger.log(2, "3520177", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
            alert = -1;
            value = -9999;
            itemListVec.removeAllElements();
            return false;
        }
    }

    private boolean caculateAlertsByAlgorithm() {
        try {
            // Only the COMBINED processing type is adjusted; any other type keeps the per-item
            // alerts.
            if (!processingType.equalsIgnoreCase("COMBINED"))
                return true;int numberOfItems = 0;
            Enumeration<Item> items;
            Item item;
            numberOfItems = itemListVec.size();
            if (0 == numberOfItems)
                return true;
            // Integer division: with 3 items the bound is 33, and with more than 100 items it is
            // 0.
            final int maxBound = 100 / numberOfItems;
            // When an even share of 100 reaches the critical threshold, no item counts as alerting
            // and all alerts drop to 0.
            if (maxBound >= this.critical) {
                // the bound reaches the critical threshold: every alert is OK
                items = itemListVec.elements();
                while (items.hasMoreElements()) {
                    item = items.nextElement();
                    item.alert = 0;
                }
                alert = 0;
            } else if (maxBound >= warning) {
                // run over all the items, and set warning to be OK
                alert = 0;
                items = itemListVec.elements();
                while (items.hasMoreElements()) {
                    item = items.nextElement();
                    if (item.alert == 1)
                        item.alert = 0;
                    if (item.alert > 0)
                        alert = 2;
                }
            }
            return true;
        } catch (Exception e) {
            m_logger.log(2, "3520178", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
            return false;
        }
    }

    /**
     * Returns the number between the first "[" and the first "]" of srcStr, as in "[12]rest" ->
     * 12. With no "[" it returns null, and unboxing that into an int throws, which the caller's
     * catch turns into a failure.
     */
    private Integer getBraketsNumber(final String srcStr) {
        int bracketsIndex = 0;
        String strBuffer;
        bracketsIndex = srcStr.indexOf("[");
        if (bracketsIndex == -1) {
            m_logger.log(2, "3520180", new Object[]{samplerName, srcStr}, parentNode.nodeInstance,
                    parentNode.nodeTechnologyId, null);
            return null;
        } else {
            int closeBraket = srcStr.indexOf("]");
            if (bracketsIndex == -1) {
                m_logger.log(2, "3520179", new Object[]{samplerName, srcStr}, parentNode.nodeInstance,
                        parentNode.nodeTechnologyId, null);
            }
            // substring throws when "]" is missing or comes before "[", and new Integer throws on
            // non-digits; callers rely on their catch for both.
            strBuffer = srcStr.substring(bracketsIndex + 1, closeBraket);
            return new Integer(strBuffer);
        }
    }

    /**
     * Every parameter name in the formula is replaced by its value before the table references are
     * resolved. Hashtable order is not fixed, so one name inside another can give different
     * results.
     */
    private boolean getCombinedProcessItemsFromRT() {
        String formula = getFormula();
        Enumeration<String> paramList = null;
        paramList = paramHash.keys();
        while (paramList.hasMoreElements()) {
            String param = paramList.nextElement();
            formula = replace(formula, param, paramHash.get(param));
        }

        if (false == getFormulaProcessItemsFromRT(formula))
            return false;
        return true;
    }

    // replaces the substring with the replace string in the srcStr string
    private String replace(final String srcStr, final String substring, final String replace) {
        String copy_srcStr;
        copy_srcStr = srcStr;
        String duplicStr = "";

        // replace paramname with paramValue
        int duplicIndex = copy_srcStr.indexOf(substring);

        while (duplicIndex != -1) {
            duplicStr = duplicStr + copy_srcStr.substring(0, duplicIndex) + replace;
            copy_srcStr = copy_srcStr.substring(duplicIndex + substring.length());
            duplicIndex = copy_srcStr.indexOf(substring);
        }
        duplicStr = duplicStr + copy_srcStr;
        return duplicStr;
    }

    /**
     * Processes the result table values directly, without a formula.
     * return value is true if everything went alright
     */
    private boolean getNoProcessItemsFromRT() {
        try {
            value = -9999;
            alert = -1;

            // check for null results
            if (currResultTable == null) {
                itemListVec.removeAllElements();

                if (isList) {
                    alert = 0;
                } else {
                    if (isReversedThreshold) {
                        alert = 0;
                        value = 0;
                        if (m_logger.finerActive()) {
                            m_logger.finer("3520242:" + samplerName + " metric is with reversed threhsolds and the" +
                                    " value is set to 0 by default.");
                        }
                    } else {
                        alert = 0;
                        value = 0;
                    }
                }
                return true;
            } // RT was null
            else {
                if (true == isTypeList()) {
                    // this is a list Indicator and the result table is not null
                    itemListVec.removeAllElements();
                    Iterator<Integer> itemsIterator;
                    int itemColumn;
                    ArrayList<String> itemNames = new ArrayList<String>();
                    for (int itemIndex = 0; itemIndex < currResultTable.length; itemIndex++) {
                        itemsIterator = itemColumnsArrayList.iterator();
                        itemNames.clear();
                        while (itemsIterator.hasNext()) {
                            itemColumn = itemsIterator.next();
                            itemNames.add(currResultTable[itemIndex][itemColumn]);
                        }
                        // A list row needs at least 2 columns: column 1 holds the value, and the
                        // other columns can name the item.
                        if (currResultTable[itemIndex].length < 2) {
                            m_logger.log(2, "3520181", new Object[]{samplerName}, parentNode.nodeInstance,
                                    parentNode.nodeTechnologyId, null);
                            alert = -1;
                            value = -9999;
                            itemListVec.removeAllElements();
                            return false;
                        }

                        if (null == currResultTable[itemIndex][1]) {
                            m_logger.log(2, "3520182", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                            alert = -1;
                            value = -9999;
                            itemListVec.removeAllElements();
                            return false;
                        } else {
                            // NaN and infinity parse without error but are rejected, so the catch
                            // reports failure instead of comparing them against thresholds.
                            double currValue = Double.parseDouble(currResultTable[itemIndex][1]);
                            if (Double.isNaN(currValue) || Double.isInfinite(currValue)) {
                                throw new NumberFormatException("Parsed invalid metric Double special value (" + currValue + ")");
                            }
                            final int currAlert = alertStatus(currValue, warning, critical);
                            if (currAlert > alert) {
                                alert = currAlert;
                            }
                            final Item item = new Item(itemNames, currValue, currAlert);
                            itemListVec.addElement(item);
                        }
                    } // for every row
                } // IS LIST
                else { // NOT A LIST -> only the first cell is used
                    // A single value uses only cell 0,0; an empty table throws and is reported as
                    // a failure.
                    value = Double.parseDouble(currResultTable[0][0]);
                    if (Double.isNaN(value) || Double.isInfinite(value)) {
                        throw new NumberFormatException("Parsed invalid metric Double special value (" + value + ")");
                    }
                    alert = alertStatus(value, warning, critical);
                }
                return true;
            } // else not null
        } // try
        catch (Exception e) {
            m_logger.log(2, "3520183", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
            alert = -1;
            value = -9999;
            itemListVec.removeAllElements();
            return false;
        }
    }

    /**
     * The taskable check only logs; whether the indicator is sampled depends only on
     * isEntityCollected, and any error answers true.
     */
    private boolean isIndicatorToBeSampled() {
        try {
            if (!isIndicatorTaskable()) {
                m_logger.log(2, "3520184", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
            }
            if (isEntityCollected)
                return true;

            m_logger.log(3, "3520185", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
            return false;
        } catch (Exception e) {
            m_logger.log(2, "3520186", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
        }
        return true;
    }

    private boolean isEntityCollected = true;

}
