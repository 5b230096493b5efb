/*
 * Replaces, per role and application tier, the list of reports assigned to that role, taken from a
 * nested roles element in the request. Each child of roles is a role, each child of a role is a
 * tier, and the id attributes under that tier's all element become the list passed to
 * ReportLister.insertRoleList. Tiers are handled in document order, and the first permission or
 * insert failure returns at once, leaving earlier updates in place.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.shared.ReportLister;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class SetRoleReports extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        String id = request.getAttributeValue("id");
        String language = request.getAttributeValue("lang");
        String envId = request.getAttributeValue("env_id"); // - ID of the environment (if apptier is CA)
        
        // roles
        Element roles = request.getChild("roles");
        List<Element> rolesChildren = XmlUtility.getChildren(roles);

        String errorCode = "0";

        Element response = new Element("rowset");
        response.setAttribute("id", id);

        ReportLister rl = new ReportLister(language);

        for (Element role : rolesChildren)
        {
            String roleName = role.getName();
            // XML element names cannot start with a digit, so ids arrive behind one leading
            // character, e.g. a role named _5 gives 5; this parse is outside the try, so a
            // non-numeric name throws NumberFormatException out of the method.
            roleName = roleName.substring(1); // strip the one-character prefix from the name
            int roleInt = Integer.parseInt(roleName);

            List<Element> appChildren = XmlUtility.getChildren(role);

            for (Element apptier : appChildren)
            {
                ArrayList<String> list = new ArrayList<String>();
                String appId = apptier.getName();
                
                // The _CA tier is checked against CROSSAPPTIER_ID, but its list is stored under
                // the env_id attribute, which must then be numeric.
                if (!appId.equals("_CA"))
                    appId = appId.substring(1); // strip the one-character prefix from the name
                else
                    appId = envId;

                if (!checkContextPermission(userId, apptier.getName().equals("_CA") ? CROSSAPPTIER_ID : appId, envId, response))
                    return response;

                Element roleElem = apptier.getChild("all");
                List<Element> reportChildren = XmlUtility.getChildren(roleElem);

                for (Element report : reportChildren)
                {
                    list.add(report.getAttributeValue("id"));
                }

                try
                {
                    // Parsing appId inside the try means a non-numeric tier id, or a missing
                    // env_id for _CA, is reported as 28010.
                    rl.insertRoleList(Integer.parseInt(appId), roleInt, list);
                } catch (Exception exp)
                {
                    ForesightLogger.log(ForesightLogger.SEVERE, "2520046",
                            "Error while trying to update the report list of the role.");
                    errorCode = "28010"; // error while trying to update the Role
                    Element error = buildErrorElement(errorCode, null, null);
                    response.addContent(error);
                    return response;
                }
            }
        }

        // Reached only when every tier was stored, so the code is 0.
        response.addContent(buildErrorElement(errorCode, null, null));

        return response;
    }
}
