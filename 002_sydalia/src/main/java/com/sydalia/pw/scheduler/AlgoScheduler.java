/*
 * Runs one pass of an algorithm job for the IS product, guarded by checks that stop early without
 * recording anything. runTask first asks a predefined query whether an IS installation exists,
 * then checks the license through LCClient. It then takes a pooled "pw" connection and opens a job
 * history entry from the inherited job group. Finally it sends an "is-algorithm-start" request,
 * reads <rc> and <output> from the reply, and closes the job history as finished or failed before
 * freeing the connection.
 */
package com.sydalia.pw.scheduler;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.license.LCClient;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.util.HashMap;

import org.jdom.Document;

public class AlgoScheduler extends ReusableTask {
	
	 /**
	  * Default return code. An rc that is missing or unreadable in the reply leaves this value,
	  * and the job is then marked failed.
	  */
	 private final static int RC_ERROR = -1;
	
	/**
	 * Builds a task with fixed schedule arguments and calls runTask directly on the calling
	 * thread.
	 */
	public static void main(String[] args) {
	    try{
	        
	        new AlgoScheduler(2, 4, 0, 0, "WEEKS", 1,
	                8, "SmarTune", -1).runTask();    
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	}
	
    public AlgoScheduler(int weekday, int hour, int mintues, int seconds,
            String timeUnits, int numUnits, int alarmId, String threadGroup, int timeout)
    {
        super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId, 
                threadGroup, timeout);
    }
    
    public void runTask() {
        
        Logger logger = LogService.loadLogger("com.sydalia.pw.scheduler", 
                null, "PW", "FP", null, null, 
                false, null,InstanceServersController.getInstance());
        
	    // check that the IS product is installed
        HashMap<String,String> param = new HashMap<String,String>();
        param.put("installation_code","FP");
        param.put("product_code","IS");
        Document doc = null;
        
        try {
            QueriesBuilder qb = new QueriesBuilder
                ("hsql",true);
            // Asks for the existence flag of the installation matching installation_code FP and
            // product_code IS. If the query fails, the task ends before any connection is taken.
            qb.addPreDefinedRequest("1",
                    "GetExistenceOfInstallationByProdAndInstallCode",
                    "in_in_predefined_queries.xml",
                    new MetaDataBuilder(1,0,10000),param,null);
            doc = qb.sendRequestToFocal();
            // if the element with the tag of exist is 0, return. 
        } catch (Exception e) {
            logger.log(Level.SEVERE,"2000021",
                    null,null,e);
            return;
        }
        // An EXIST value of "0" means no such installation exists, so the task ends silently; any
        // other value lets it continue.
        if ( doc.getRootElement().getChild("rowset").getChild("row")
                .getChildText("EXIST").equals("0"))
        {
            return;
        }
        // check lc
        try {
            LCClient client = new LCClient(
                    "IS",
                    "FP",
                    "LST");
            
            // An invalid license ends the task before a connection or job history is created.
            if ( !client.isValid()) {
                logger.severe("2000022",null,null);
                return;
            }
        }
        catch ( Exception e) {
            logger.log(Level.SEVERE,"2000023",null,null,e);
            return;
        }
        
        // get connection
        Connection conn;
        ConnectionManager cm = null;
        
        try {
            cm = ConnectionManager.getInstance();
            conn = cm.getConnection("pw");
        }
        catch ( Exception e) {
            logger.log(Level.SEVERE,"2000024",null,null,e);
            return;
        }
        
        // create JH
        JobHistory jh = null;
        
       
        try
        {
            // If this fails, the connection is released and the method returns.
            jh = m_jobGroup.getNewJobHistory(-1, "N/A");          
        }
        catch (Throwable e)
        {
            // release connection
            try{ cm.freeConnection(conn); }catch(Exception ee){}
            logger.log(Level.SEVERE,"2000025",null,null,e);
            return;
        }
        
        // execute algorithm
        
        int rc; 
        int outputCount;
        
        try
        {
            // send request to algorithm.
            
            ClientData cd = new ClientData(null, null);
            ClientRequestor cr = new ClientRequestor(
                    "is-algorithm-start",
                    "/product_n_code/IS/FP");
            cd = cr.sendAndReceive(cd);
            doc = cd.getReturnedXml();
            
            // These defaults are set only once the request has succeeded. rc starts as the error
            // code, so the reply must carry an explicit rc for the job to count as finished.
            rc = RC_ERROR; 
            outputCount = 0;
        }
        catch (Throwable e)
        {
            // release connection
            try{ cm.freeConnection(conn); }catch(Exception ee){}
            logger.log(Level.SEVERE,"2000026",null,null,e);
            return;
        }
        
        // update jh with output and rc
        try { 
            // Each field is parsed separately. With <rc>0</rc> and a non-numeric <output>, rc
            // becomes 0 but the exception skips the rest, so outputCount stays 0 and the job still
            // finishes.
            String sRc = doc.getRootElement().getChildText("rc");
            if ( sRc != null)
                rc = Integer.parseInt(sRc);
            
            String sOutput = doc.getRootElement().getChildText("output");
            if ( sOutput != null)
                outputCount = Integer.parseInt(sOutput);
            
        } catch (Throwable th) {
            // keep the defaults; the connection is released after the job update
        }
       
        try
        {
            jh.setRowsProcessed(outputCount);
                        
            // Only -1 counts as failure: a reply with <rc>3</rc><output>15</output> records 15
            // rows and finishes the job.
            if (rc == RC_ERROR)
                jh.updateJobFailed("Error in Algorithm process, chack insight's log");
            else
                jh.finishJob();
        }
        catch (Throwable e)
        {
            logger.log(Level.SEVERE,"2000027",null,null,e);
            try{ cm.freeConnection("pw",conn); }catch(Exception ee){}
            return;
        }
        
        // release connection
        try{cm.freeConnection("pw", conn);}
        catch(Exception ee)
        {logger.log(Level.SEVERE,"2000028",null,null,ee);}
        
    }
}
