/*
 * Parses a grouping-rules XML document into one map per instance and hands each map to
 * SmartlinkCollectors. SmartlinkCollectors applies the map to every online collector registered
 * under that instance id and saves a backup copy. parseDocument is shared: SmartlinkCollectors
 * also calls it on the reply it gets when an online collector starts. The caller's output stream
 * receives "ok" or an error text, and exceptions are never rethrown from serverClassFunction.
 */
package com.sydalia.insight.shared.stc;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Receives grouping rules per instance and sets them on the matching collectors.
 */
public class GroupingMessageReceptor implements ServerClassInterface {
    /**
     * Any exception is caught and written back as text rather than propagated, including the one
     * thrown for an unknown instance id. Instances handled before the failing entry keep their new
     * rules, and the HashMap gives no fixed order among instances.
     */
    public void serverClassFunction(ServerClassDataInterface aDataObject) throws Exception {
        try {
            Map rulesMaps = parseDocument(aDataObject.getXml());

            Iterator iterator = rulesMaps.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry next = (Map.Entry) iterator.next();
                SmartlinkCollectors.setCollectorGroupingRules((String) next.getKey(), (Map) next.getValue());
            }
            aDataObject.getOutputStream().write("ok".getBytes());
        } catch (Exception e) {
            aDataObject.getOutputStream()
                    .write(new StringBuffer().append("Couldn't set the grouping rules because of: ")
                    .append(e).toString().getBytes());
        }
    }

    /**
     * Each child of the root is one instance, keyed by its "instance-id" attribute, and holds
     * "row" children. The result maps instance id to a map from grouping-type Integer to a List of
     * GroupingRule. A repeated instance id replaces the earlier map, and an instance with no rows
     * maps to an empty map.
     */
    static Map parseDocument(Document aDocument) throws PssInternalException {
        Map result = new HashMap();

        Element root = aDocument.getRootElement();
        for (Iterator iterator1 = root.getChildren().iterator(); iterator1.hasNext();) {
            Element instance = (Element) iterator1.next();

            Map rulesMap = new HashMap();
            result.put(instance.getAttributeValue("instance-id"), rulesMap);

            for (Iterator iterator2 = instance.getChildren("row").iterator(); iterator2.hasNext();) {
                Element row = (Element) iterator2.next();

                Integer groupingType = translateGroupingType(row.getChildText("GROUPING_TYPE"));
                // The list is created on the first rule of a type, so rules of the same type
                // accumulate in document order.
                if (!rulesMap.containsKey(groupingType)) {
                    rulesMap.put(groupingType, new ArrayList());
                }
                List rules = (List) rulesMap.get(groupingType);

                String groupId = row.getChildText("GROUP_ID");
                String ruleId = row.getChildText("RULE_ID");
                String rule = row.getChildText("RULE_DEFINITION");
                String forSla = row.getChildText("FOR_SLA");
                String forVolume = row.getChildText("FOR_VOLUME");

                String dollarValue = row.getChildText("DOLLAR_VALUE");

                // The flags are true only for the exact text "T"; a missing FOR_VOLUME or FOR_SLA
                // child yields null here and the equals call throws. An absent or empty
                // DOLLAR_VALUE becomes 0, while "12.5" becomes 12.5f.
                rules.add(GroupingRule.newRule(
                        rule,
                        groupId,
                        ruleId,
                        forVolume.equals("T"),
                        forSla.equals("T"),
                        (dollarValue != null && dollarValue.length() > 0) ? Float.parseFloat(dollarValue) : 0));
            }
        }
        return result;
    }

    /**
     * "A" maps to URL, "BT" to PAGE, and any other value to TITLE; a null type throws on equals.
     */
    private static Integer translateGroupingType(String aType) {
        return (aType.equals("A")) ? GroupingCalculator.GROUPING_TYPE_URL
                : (aType.equals("BT")) ? GroupingCalculator.GROUPING_TYPE_PAGE : GroupingCalculator.GROUPING_TYPE_TITLE;
    }
}
