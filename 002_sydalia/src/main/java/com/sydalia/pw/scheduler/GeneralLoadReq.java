package com.sydalia.pw.scheduler;

import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.loader.LoadHandler;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * A one-shot task that sends a load request to one installation and records the result in a job
 * history. The reply goes either to LoadHandler or to a plain error check of the rowsets.
 */
public class GeneralLoadReq extends DisposableTask{
    
    private Logger logger = LogService.loadLogger("com.sydalia.pw.scheduler", null, "PW", 
            "FP", null, null, false, null,InstanceServersController.getInstance());
    
    private final int installId;
    private final int m_instanceId;
    private Element m_params = null;        //The xml with the parameters to send
    private long jhId = (long)0;            //the id that was assigned to the request in the job_history table
    private boolean isAllEndedOk = false;   //shows if all the ImportParmas ended ok
    private JobGroup m_localJobGroup = null;
    private final Connection m_conn;
    private final String m_loaderMessageCode; 
    private final boolean m_sendToLoader;
    private int m_timeout = -1;
    
    public GeneralLoadReq (Connection conn, String loaderMessageCode ,String installationId
            ,String instanceId,String className, boolean sendToLoader, Element rowElement,
            JobGroup jobGroup, int alarmId, String threadGroup, int timeout) throws Exception{
        
        super(alarmId, threadGroup, null);
        
        // Both ids must be numeric strings, or the constructor throws NumberFormatException.
        installId =Integer.parseInt(installationId);
        m_instanceId = Integer.parseInt(instanceId);
        m_conn =conn;
        m_localJobGroup = jobGroup;
        m_sendToLoader = sendToLoader;
        m_loaderMessageCode = loaderMessageCode; 
        m_timeout  = timeout;
        
        
        // The parameters class is built by reflection; it must have a public (int alarmId)
        // constructor and be a GeneralLoadParams. "NO_CLASS" or null sends an empty <Empty/>
        // element.
        if(className != null && !className.equals("NO_CLASS")) {
            Class<?> paramsClass = Class.forName(className);
            Object[] funcParams = { new Integer(alarmId) };
            Class<?>[] paramTypes = { int.class };
            Constructor<?> cons = paramsClass.getConstructor(paramTypes);
            Object neededInstance = cons.newInstance(funcParams);
            GeneralLoadParams paramsInstance = (GeneralLoadParams)neededInstance;
            m_params = paramsInstance.getParameters(conn, rowElement);
        }  
    }


    /**
     * Failures are only logged here; the job history already records them as failed.
     */
    public void runTask(){
        try {
            sendRequests(m_params,installId);
        } 
        catch (Exception e) {
            logger.log(Level.SEVERE,"2000029",null,null,e);
        }
        
        
    }
    
    /**
     * sends a request to a loader of some product 
     * @param params the xml that holds the request parmeters (="null" if no params needed)
     * @param installationId the installation to send the request to
     * @throws SQLException
     * @throws PssInternalException
     */
    private void sendRequests(Element params, int installationId)
        throws SQLException,PssInternalException{
       
        ClientData data = null;
        Document doc = null;
        String errorMsg = new String();
        
        if(params==null){
            params = new Element("Empty");
        }
        doc = new Document(params);
        data = new ClientData(doc);
        JobHistory jh = m_localJobGroup.getNewJobHistory(m_instanceId,
                "PRODUCT REQUEST",
                "LOAD");
        jhId = jh.getJobId(); 
        try{
                logger.fine("sending request to install: " + installationId + " in alaram " 
                        + m_alarmId + "~The process parameters: "+ 
                        (new XMLOutputter().outputString(params)));
                ClientRequestor requestor = new ClientRequestor(m_loaderMessageCode
                        , "/install_id/" + installationId);

                requestor.setDirect(true);
                if (m_timeout > -1){
                    requestor.setTimeout(m_timeout);
                    ((ConnectionTimestamp)m_conn).setCheckTime(m_timeout/3600000);
                }
                ClientData resp = requestor.sendAndReceive(data);
                LoadHandler handler = null;
                // With the loader, the result and job id come from LoadHandler, and jhId is
                // replaced by its worst job history id. errorMsg stays empty, so a failure gets
                // the generic message.
                if (m_sendToLoader){
                    String productCode = null;                    
                    try{
                        productCode = Scheduler.getAlarmProductCode(m_alarmId);
                    } catch (Exception ex){
                        logger.log(Level.WARNING,"2000030",null,null,ex);
                        productCode = null;
                    }
                    handler = new LoadHandler(resp.getReturnedInputStream(),
                             new ByteArrayOutputStream(), m_instanceId, 
                             productCode, null, "", m_localJobGroup,false); 
                    jhId = handler.getWorstJobHistoryId();
                    isAllEndedOk= handler.isAllEndedOk();
                }
                else{
                    errorMsg = checkResultSet(resp);
                    // Success means checkResultSet found no error.
                    isAllEndedOk = (errorMsg == null);                        
                }
               
                if (isAllEndedOk){
                   jh.finishJob();
                }
                else{
                    if (errorMsg == null || errorMsg.equals(""))
                        jh.updateJobFailed("Process failed check the process log for errors.");
        		    else
        		        jh.updateJobFailed(errorMsg);
                }
                
                resp.getReturnedInputStream().close();
                logger.finer("alarm: " + m_alarmId + " on install: " + installationId + 
                    " ended with: isAllEndedOk=" + isAllEndedOk + " ,jhId=" + jhId + 
                    " ,error: " + errorMsg);
        }
        catch (Exception e){
            // The failure is committed on the shared connection so the job-history row persists
            // even though the exception is rethrown.
            jh.updateJobFailed(e.getMessage());
            
        	isAllEndedOk = false;
            m_conn.commit();
            throw new InfraException(e,"send failed");
        }
    }

    
    
    /**
     * A fuction that checks the result set of a send action. Check the error 
     * element to determine if it has an error. 
     * @param resp The response to check.
     * @return String which is an error message or null if no error in resultSet 
     * or problem in ResultSet= if no error null. 
     */
    private String checkResultSet(ClientData resp)
    {
       try
        {
           String errorMsg = null;
            Document xmlDoc = resp.getReturnedXml();
        	if ( xmlDoc == null ) {
        	    InputStream is=resp.getReturnedInputStream();
        	    SAXBuilder builder = new SAXBuilder();
        	    xmlDoc = builder.build(is);
        	}
           
            Element rootElement = xmlDoc.getRootElement();

            // Any root other than <rowsets> counts as an error. The top-level error is checked
            // first, then each rowset in order, and the first non-zero code is returned.
            if (!rootElement.getName().equals("rowsets"))
                return
                    "The root element of the result XML document is not"+
                    " <rowsets>"; 

            errorMsg = checkErrorElement(rootElement);
            if (errorMsg!=null)
                return errorMsg;

            Iterator<Element> rowsets = XmlUtility.getChildren(rootElement, "rowset").iterator();
            while (rowsets.hasNext())
            {
                Element rowsetElement = rowsets.next();
                errorMsg = checkErrorElement(rowsetElement);
                if (errorMsg!=null)
                    return errorMsg;
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"2000032",null,null,e);
            // A parse failure is also reported as an error; a null message is replaced by the
            // exception's description.
            return e.getMessage() != null ? e.getMessage() : e.toString();
		}
        return null;
    }

    /**
     * Returns null if no error in the rowset element
     * @param element The rowset element
     * @return The error message in a string
     */
    private String checkErrorElement( Element element) throws Exception
    {
        
        Element errElement = element.getChild("error");

        // A missing <error> child counts as no error.
        if (errElement == null)
            return null; // no child element

        String code = errElement.getChildText("code");

        if (code == null)
            throw new Exception("No <code> Element in the <code> Element");

        // Only the exact text "0" is success; for example, " 0" with spaces counts as an error.
        if (!code.equals("0"))
        {
            String errorMsg = new String("Error: Code = "+code);
            String desc = errElement.getChildText("description");
            if (desc != null)
                errorMsg = errorMsg+" Description = "+desc;
            return errorMsg;
        }
            
        return null;
    }

    /**
     * Gets the JobHistory id for this run of the Task.
     * @return jobHistory id (long)
     */
    public long getJhId() {
        return jhId;
    }
    /**
     * Fuction that States if all the Import parameters of this task
     * Ended seccessfully.
     * Note: may be called only when the task ended.
     * @return true if all Ended OK. 
     */
    public boolean getAllEndedOk() {
        return isAllEndedOk;
    }
}
