/*
 * Builds the column headers of one sub report of a saved report. The saved report is opened, and
 * the sub report element whose NAME matches the request's id is found. Its ORDER children give the
 * sort order and its SELECTION children give the selected objects. Each selected object becomes a
 * row whose SORT and ASCENDING values are found by looking up the object id among the ordered ids.
 * When the object carries no tool tip, getToolTip builds one from the object's tree in the request
 * language.
 */
package com.sydalia.fs.view.server.UDR;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.repgen.udr.DataObject;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;

import org.jdom.Element;

/**
 * GetHeaders request: the selected objects of one sub report of a saved report (subreport element
 * with rep_id and the sub report's name in id, as GetFilter takes it), one row each in the form
 * that Execute reads back: NODE_ID, NODE_NAME, TOOL_TIP, SORT and ASCENDING (102 ascending).
 */
public class UDRHeadersRequest extends UDRSubReportRequest
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        // Without a lang attribute, tool tips are translated into English.
        String language = request.getAttributeValue(LANGUAGE);
        if (language == null)
            language = "en";
        String envId = request.getAttributeValue(ENVID);
        Element response = new Element("rowset");
        String apptierId = request.getAttributeValue(APPTIERID);
        // Without an apptier attribute the request is checked against the cross-apptier context.
        if (!checkRequestPermission(userId, request, apptierId == null ? CROSSAPPTIER_ID : apptierId, response))
            return response;
        Element subReport = request.getChild(UDR_SUBREPORT);
        String repId = subReport.getAttributeValue(REP_ID);
        String subId = subReport.getAttributeValue(ID);
        try
        {
            for (Element sub : openReport(m_contextId, repId).getSubReportsElements())
            {
                // A missing id attribute throws here and ends in GET_EDIT_ERROR; if no sub report
                // matches, there are no rows but still NO_ERROR.
                if (!subId.equals(sub.getAttributeValue(NAME)))
                    continue;
                ArrayList<String> ascending = new ArrayList<String>();
                ArrayList<String> sorted = new ArrayList<String>();
                // sorted and ascending are filled in step, so the same index gives an ordered
                // object's id and its order direction.
                for (Element object : XmlUtility.getChildren(sub.getChild(ORDER)))
                {
                    sorted.add(object.getAttributeValue(ID));
                    ascending.add(object.getAttributeValue(ORDER));
                }
                for (Element object : XmlUtility.getChildren(sub.getChild(SELECTION)))
                {
                    String nodeId = object.getAttributeValue(ID);
                    String nodeName = object.getAttributeValue(NAME);
                    String toolTip = object.getAttributeValue(TOOL_TIP);
                    // Example: the order holds A "asc" and B "desc", and the selection is A, B, C.
                    // A gets SORT TRUE and ASCENDING 102, B gets TRUE and 103, and C is absent
                    // (index -1), so it gets FALSE and 103.
                    int sort = sorted.indexOf(nodeId);
                    Element row = new Element(ROW);
                    row.addContent(new Element("NODE_ID").setText(nodeId));
                    row.addContent(new Element("NODE_NAME").setText(nodeName));
                    row.addContent(new Element("TOOL_TIP").setText(toolTip != null ? toolTip : getToolTip(envId, language, nodeId, nodeName)));
                    row.addContent(new Element("SORT").setText(sort >= 0 ? TRUE : FALSE));
                    row.addContent(new Element("ASCENDING").setText(sort >= 0 && "asc".equals(ascending.get(sort)) ? "102" : "103"));
                    response.addContent(row);
                }
                // Only the first matching sub report is used.
                break;
            }
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520002",
                    "Error while trying to get information for report: " + repId, new Object[] { repId });
            response.addContent(buildErrorElement(GET_EDIT_ERROR, new String[] { REP_ID }, new String[] { repId }));
            return response;
        }
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }

    /**
     * The tool tip of an object of the objects tree: the translated name of its tree before its
     * name; the name alone for an object that the tree does not hold.
     */
    public static String getToolTip(String envId, String language, String objectId, String objectName) throws Exception
    {
        // objectId must be a decimal integer; otherwise Integer.valueOf throws, and getResponse
        // answers with its error element.
        DataObject obj = DataObject.getDataObject(Integer.valueOf(objectId));
        if (obj == null)
            return objectName;
        MultiLevelDictionary dict = new MultiLevelDictionary();
        dict.setDict(language, DictionaryManager.getTheDictionary());
        String tree = dict.getTranslatedStr(obj.treeName());
        // An empty translation falls back to the tree's own name, so tree "T" and object "N" give
        // "T - N".
        return (tree.length() == 0 ? obj.treeName() : tree) + " - " + objectName;
    }
}
