/*
 * Answers a copy-report request with the translated name of one report. getResponse sets the
 * context from the request's apptier and env attributes, checks the user's permission for that
 * apptier or environment, and loads the report through ReportLister using the file name built from
 * the context and report id. The response holds report_name and an error element, and each failure
 * returns only an error element with its own code.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.repgen.RepGenException;
import com.sydalia.fs.shared.Report;
import com.sydalia.fs.shared.ReportLister;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import org.jdom.Element;

/**
 * Description: Performs the getReportCopy operation and returns the response in the form of an xml.
 */
public class GetReportCopyRequest extends AbstractRequester {
	
	protected  MultiLevelDictionary repDict = null;
	
	public Element getResponse(Element request, String userId) throws PssInternalException {
        String id = request.getAttributeValue("id");
        String envId= request.getAttributeValue("env_id");
        String apptierId= request.getAttributeValue("apptier");
        
        // Must run before isApptierMode and m_contextId are used below.
        setContextId(apptierId, envId);

        //Get the parameters.
        Element params = request.getChild("params");

        String reportId = params.getChild("report_id").getText();
        String language = params.getChild("lang").getText();

        ForesightLogger.log(ForesightLogger.DEBUG,
                "2520003",
                "Getting a copied report parameters", 
                null);

        //Build the dictionary for translation.
        repDict = new MultiLevelDictionary();
        // Dictionary built from the request's lang value.
        repDict.setDict( language, DictionaryManager.getTheDictionary() );

        String errorCode = "0";	
        Element response = new Element("response");
        response.setAttribute("id", id);
        try{
            //check permission
            if (isApptierMode()) {
                // The permission checks signal denial by throwing PssInternalException, which maps
                // to error 28059.
                hasPermissionByApptier(userId, apptierId, getPermission()); 
            } else {
                hasPermissionByEnvironment(userId, envId, getPermission());
            }
        }
        catch(PssInternalException exp){
        ForesightLogger.log(exp,
                ForesightLogger.CONFIG,
                "2520048",
                "User does not have permission to perform this operation.");
    	
            errorCode = "28059";
            Element error = buildErrorElement(errorCode,null,null);
            response.addContent(error);

            return response;
        }

        //Get the report information from the Report Warehouse.
        Report rep = null;
        try{
        	ReportLister rl = new ReportLister(language);
	        //Create the Report Object.
	        rep = rl.getReport(ReportUtil.reportFileName(m_contextId, reportId));
	        
	        // A missing report is turned into a RepGenException so it shares the 28986 error path.
	        if (rep==null) {
	        	throw new RepGenException( ForesightLogger.getMSGTranslation("2510247") );
	        }
	        
        } catch(RepGenException exp){
        	
            ForesightLogger.log(exp,
            		ForesightLogger.SEVERE,
                    "2510247",
                    "The report may deleted or got roles permissns.");
    	
                errorCode = "28986";
                Element error = buildErrorElement(errorCode,null,null);
                response.addContent(error);

                return response;
        } catch(Exception exp){
    	
        // Any other failure returns error 28019 without logging.
        errorCode = "28019";
        Element error = buildErrorElement(errorCode,null,null);
        response.addContent(error);

        return response;
        }

        Element report_name = new Element("report_name");
        // getTranName supplies the report's translated name.
        report_name.setText(rep.getTranName());
        response.addContent(report_name);
        
        response.addContent(buildErrorElement(errorCode,null,null));
        return response;
	}

    @Override
    protected Permission getPermission() {
        // Needs full monitor control, a stronger permission than the view-only requests in this
        // package.
        return UserPermissionsManager.MONITOR_FULL_CONTROL;
    }
}
