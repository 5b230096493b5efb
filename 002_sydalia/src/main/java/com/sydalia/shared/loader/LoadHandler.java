package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.EmptySaxErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.xerces.parsers.SAXParser;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class LoadHandler implements ServerClassInterface
{

    private ErrorCodesHolder ech=null;
    protected Logger log = LogService.loadLogger("com.sydalia.shared.loader" , null , "IN" , "INBA" , null , null, false, null, InstanceServersController.getInstance());

    /**
     * A failed load's job id takes precedence over any successful one when the reply is built.
     */
    private long worstJobHistoryId=0;   // if one or more load is not OK, we return the jobid of the last one (logically it will be the worst jobid)
    private long lastOkLoad=0;
    private long lastBadLoad=0;
    private Throwable handlerException=null;

    /**
     * retry time reported by the rowsets handler, 0L if no retry is required
     */
    public long retryTime=0;
        
    // if no exception is thrown, use jh as a default
    private JobHistory defaultJh = null;
    
    
    /**
     * indicated if this is RETRY or just regular loading (default is just regular loading)
     */
    private boolean m_isRetry = false;

    public LoadHandler() {
    }

    /**
     *  For the server class
     */
    public void serverClassFunction(ServerClassDataInterface myData) throws Exception {
        // The reply document is written back through the same server-class data object that
        // supplied the request.
        LoaderInputStream lis = new LoaderInputStream(myData.getInputStream());
        Document doc = handleLoad(new InputSource(lis));
        myData.putXml(doc);
    }
	

    /**
     * @param xmlFile file to be loaded to DB
     * @param os an ouput stream to write the results xml into
     */
    public LoadHandler(File xmlFile, OutputStream os) throws LoaderException {
        this(xmlFile, os, false);
    }
	
	/**
	 * @param xmlFile file to be loaded to DB
	 * @param os an ouput stream to write the results xml into
	 * @param gzipped - whether the xmlFile is gzipped (adds on a GZIPInputStream decorator)
	 */
	public LoadHandler(File xmlFile, OutputStream os, boolean gzipped) throws LoaderException {
		try {
            Document doc=null;
            // Only the gzipped path wraps the file stream in a decompressor; in both cases the
            // stream is handed to the parser unclosed.
            if (gzipped)
                doc = handleLoad(new InputSource( new GZIPInputStream( new FileInputStream(xmlFile)) ));
            else
                doc = handleLoad(new InputSource(new FileInputStream(xmlFile)));
                XMLOutputter outputter = new XMLOutputter();
                outputter.setFormat(Format.getPrettyFormat());

                outputter.output(doc, os);
                // The caller's output stream is closed here, so it cannot be reused after
                // construction.
                os.close();
		} catch (FileNotFoundException fnf) {
            throw new LoaderException(this.log.getMSGTranslation("2050079", null, null) , fnf);
		} catch (IOException ioE) {
            throw new LoaderException(this.log.getMSGTranslation("2050080", null, null), ioE);
		}
	}


    /**
     * @param xmlFileName full path to file to be loaded to DB
     * @param os an ouput stream to write the results xml into
     */
    public LoadHandler(String xmlFileName, OutputStream os) throws LoaderException {
        this(new File(xmlFileName), os, false);
    }
	
    /**
     * @param xmlFileName full path to file tp be loaded to DB
     * @param os an ouput stream to write the results xml into
     * @param gzipped - whether the xmlFile is gzipped (adds on a GZIPInputStream decorator)
      */
        public LoadHandler(String xmlFileName, OutputStream os, boolean gzipped) throws LoaderException {
        this(new File(xmlFileName), os, gzipped);
    }

    public LoadHandler(InputStream inp, OutputStream os) throws LoaderException  
    {
    	// Passing -1 as the instance code means no specific instance; the job history receives -1
    	// as well.
    	this(inp, os,-1,null,null,"",null, false);    	
    }
    
    
    /**
     * @param inp InputStream to take the xml as input
     * @param os an ouput stream to write the results xml into
     * @param instanceCode the loading instance ID
     * @param productCode the loading product
     * @param serverName server name
     */     
    public LoadHandler(InputStream inp, OutputStream os, int instanceCode, String productCode, String serverName, String technology, JobGroup jobGroup, boolean isRetry) throws LoaderException
    {
    	try
    	{
    		m_isRetry = isRetry;
    		// The input is always decoded as UTF-8, whatever encoding the XML declaration states.
    		InputStreamReader isr = new InputStreamReader(inp, "UTF-8");
    		    		
			Document doc = handleLoad(new InputSource(isr), instanceCode, productCode, technology, serverName, jobGroup);
            XMLOutputter outputter = new XMLOutputter();
            outputter.setFormat(Format.getPrettyFormat());
            outputter.output(doc, os);
            os.close();
     	
		} catch (FileNotFoundException fnf) {
            throw new LoaderException(this.log.getMSGTranslation("2050079", null, null) , fnf);
		} catch (IOException ioE) {
            throw new LoaderException(this.log.getMSGTranslation("2050080", null, null), ioE);
		}
    }

    private Document handleLoad(InputSource iSource) {
        return handleLoad(iSource, -1,null,"",null, null);
    }

    /**
     * Always returns a reply document, even when parsing or loading throws; the failure goes into
     * the document's error element rather than out to the caller.
     */
    private Document handleLoad(InputSource iSource, int instanceCode, String productCode, String technology, String serverName, JobGroup jobGroup)
    {
        RowsetsHandler handler = null;
        try {
        	if (jobGroup==null)
        		jobGroup = JobGroup.produce(-1);
      		
        	
        	// The job label gains " RETRY" when this handler was built for a retry, so retries
        	// stay distinguishable in the job history.
        	defaultJh = jobGroup.getNewJobHistory(instanceCode==-1?-1:instanceCode, "PRODUCT RESPONSE" + (m_isRetry ? " RETRY" : ""), "LOAD");
        	
        	handler = new RowsetsHandler(instanceCode, productCode, technology, serverName, jobGroup);

            org.xml.sax.XMLReader parser = new SAXParser();
            // do not resolve external entities or DTDs from the incoming document
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Parse errors are routed to this handler instead of the default; a fatal error still
            // throws, which the catch below turns into a failure reply.
            parser.setErrorHandler(new EmptySaxErrorHandler());
            parser.setContentHandler(handler); 
            // Runs the whole load through the content handler callbacks; retryTime is copied only
            // when parsing finishes without throwing.
            parser.parse(iSource);   // parse = will invoke the startDocument + startElement + endElement + endDocument
            this.retryTime=handler.m_retryTime;
            defaultJh.finishJob();
        }
        catch (Throwable th) {
        	 this.handlerException=th;
             // if we get a low level exception, just log it with SEVERE.
             if (handler!=null) {
                 // Locks are released before any failure bookkeeping, so a failure in that
                 // bookkeeping cannot leave them held.
                 handler.releaseLocks();
                 String rowNum = (handler.getCurrentElement() == "row") ? " on row " + handler.getCurrentRowNo() : "";
                 // If the handler never saw a real instance id (0 or -1), the instance code
                 // supplied by the caller is reported.
                 int instanceNum = (handler.getLastInstanceId() == 0 || handler.getLastInstanceId() == -1? instanceCode : handler.getLastInstanceId());
                 log.log(Level.SEVERE, "2050067", null, new Object[] { new Integer(jobGroup.getAlarmId()), handler.getCurrentTableName(), handler.getCurrentElement(), new Integer(handler.getCurrentRowsetNo()), rowNum, new Integer(instanceNum), ""  }, th);
                 try
                 {
                	 // A file-failed entry is written only when a rowset name was reached during
                	 // parsing.
                	 if (handler.getLastRowsetName()!=null)
                	 {
                		LoadedFiles lf = new LoadedFiles(instanceNum, productCode, technology, serverName);
		    			 lf.updateFileFailed(handler.getLastRowsetName(), th.getMessage());
                	}
                	 handler.updateLoadFailed(th.getMessage());  // update load failed)
                     if (defaultJh!=null) 
                     {
                         defaultJh.updateJobFailed(th.getMessage());
                     }
                 }
                 catch (Throwable thr) {}

             }
             else
                 log.log(Level.SEVERE, "2050068", null, null, th);    // failure of the loader itself
            }

            // Runs on both success and failure, so the group's end time is always recorded when a
            // group exists.
            try {
                if (jobGroup != null)
                    jobGroup.updateEndTime();
            }
            catch (SQLException sqlE) {}
            catch (ConnectionPoolException cpe) {}

        if (handler!=null)
            handler.closeHandler();

        return prepareReply(this.handlerException, handler);
    	}

	private Document prepareReply(Throwable throwable, RowsetsHandler handler)
	{
		// With no handler, an empty list is used, so the reply carries only the top-level error
		// element.
		List loadResult = handler!=null?handler.getLoadResult():new ArrayList();
		
		try
		{
			ech = ErrorCodesHolder.getInstance();
		}
		catch (Exception e)
		{
			ech = null;
			log.log(Level.SEVERE, "2050069", null, null, e);
		}
		
		Element root = new Element("rowsets");
		LoaderError loadError = null;
		String table = null;
		boolean result = false;
		Element error = new Element("error");
		
		// in case of load exception
		// we don't go into the loop of (loadResult.size()), so the results
		// should be populated manually
		if (loadResult.size()==0)
		{
			if (throwable != null)
			{
				// exception in between rowsets
                if (null != handler && null != handler.getRowsetsException())
                    // there was a problem with initializing the XML data
                    addExceptionToElement(error, handler.getRowsetsException(), handler.getPoolName());
				// general exception
				else
                    addExceptionToElement(error, throwable, handler != null ? handler.getPoolName() : "pw");
				
			}
			else
			{
				// With no results and no exception, the default job counts as the last good load
				// and the reply reports code 0.
				lastOkLoad = defaultJh.getJobId();
                Element temp = new Element("code").setText("0");
                error.addContent(temp);
			}
			root.addContent(error);
		}
		else
		{
			Element temp = new Element("code").setText("0");
	        error.addContent(temp);
	        root.addContent(error);
		}
		
		// Each result becomes one rowset element holding its own error code and a NUM-ROWS
		// attribute.
		for (int counter=0; counter<loadResult.size(); counter++)
		{
			loadError = (LoaderError) loadResult.get(counter);
			
			table = loadError.getTableName()!=null?loadError.getTableName():"UNKNOWN TABLE";
			result = loadError.isEndedOK();
			
			Element rowset = new Element("rowset").setAttribute("object", table);
			error = new Element("error");
			if (result)
			{
				lastOkLoad = loadError.getJobHistoryId();
				Element code = new Element("code").setText("0");
				error.addContent(code);
			}
			else
			{
				lastBadLoad = loadError.getJobHistoryId();
				addExceptionToElement(error, loadError.getException(), handler != null ? handler.getPoolName() : "pw");
			}
			
			rowset.addContent(error);
			rowset.setAttribute("NUM-ROWS",loadError.gerNumRows()+"");
			root.addContent(rowset);
		}
		
		// if there was a bad load, we return its job history id, otherwise the last successful one
		if(lastBadLoad>0)
			worstJobHistoryId=lastBadLoad;
    	else 
			worstJobHistoryId=lastOkLoad;	
		log.finer("worstJobHistoryId="+worstJobHistoryId+",lastBadLoad="+lastBadLoad+",lastOkLoad="+lastOkLoad+",isEndedOK="+this.isAllEndedOk());;
		
		return new Document(root);
	}
	
	/**
	 * if there are SQL exceptions, adds errorCode and description if exists (ORA error)
	 * @param errorElement
	 * @param exception
	 */
	private void addExceptionToElement(Element errorElement, Throwable exception, String poolName)
	{
        // Defaults are code 10200 with module 2; a connection pool exception switches to code 9200
        // with module 1, and module is what is passed to the SQL error-code lookup.
        int code= 10200;//default for other exception
        int module=2;
		String eDescription = null;

        String externalDescription = null;
		int errCode=-1;
		Throwable cause = null;
		
		if (null == exception)
		{
			// A null exception falls back to the message of the exception caught during handling,
			// if any.
			if (this.handlerException != null) {
                eDescription = this.handlerException.getMessage();
            } else {
                eDescription = "Unknown error in Shared Loader.";
            }
		}
		else {
            cause = exception.getCause();
            eDescription = exception.getMessage();
            if (exception instanceof ConnectionPoolException) {
                code = 9200;
                module = 1;
            }

            // is it SQL Exception
            SQLException sqlE = LoaderError.getSQLException(exception);
			if (null!=sqlE)
			{
				String state = sqlE.getSQLState();
				if (state!=null)
                {
                    eDescription = "ERROR in statement " + state;
                } else {
                    eDescription = sqlE.getMessage();
                }
                externalDescription = sqlE.getMessage();
                errCode = sqlE.getErrorCode();

                if (ech!=null) {
                    // The error code holder may be unavailable because its lookup failed, in which
                    // case the default code is kept.
                    code = ech.returnCodeForSqlError(module, poolName, null, errCode);
                }
			}
		}

        String strReturnCode = Integer.toString(code);
        Element codeElem = new Element("code").setText(strReturnCode);
        errorElement.addContent(codeElem);

        if (null != eDescription)
		{
            Element eElement = new Element("description").setText(eDescription);
            errorElement.addContent(eElement);
        }

        if (exception!=null && cause!=null)
		{
			Element params = new Element("parameters");
			Element param = new Element("parameter");
			param.setAttribute("name", "message");
			
			// External code and description elements are added only when the direct cause is an
			// SQLException; otherwise the parameter value is the description.
			if (cause instanceof SQLException)
			{
				errorElement.addContent(new Element("external-code").setText(Integer.toString(errCode)));
				errorElement.addContent(new Element("external-description").setText(externalDescription));
				
				param.setAttribute("value", errCode + " : " + externalDescription);
			}
            else if (eDescription != null)
			{
                param.setAttribute("value", eDescription);
			}
			params.addContent(param);
			errorElement.addContent(params);
		}
        else if (eDescription != null)
		{
			Element params = new Element("parameters");
			Element param = new Element("parameter");
			param.setAttribute("name", "message");
            param.setAttribute("value", eDescription);
			params.addContent(param);
			errorElement.addContent(params);
		}
	}
	
	

	
	/**
	 * @return the job history id of the last failed load, or of the last successful load if none failed
	 */
	public long getWorstJobHistoryId()
	{
		return worstJobHistoryId;
	}

    /**
     * True when no result ended badly; it reflects only the latest reply built.
     */
    public boolean isAllEndedOk() {
        if (lastBadLoad == 0)
            return true;
        else
            return false;
    }

    /**
     * @return the total loaded rows
     */
    public static int getTotalLoadedRows(Document doc)
	{
	 	// Rowsets without NUM-ROWS are skipped; a non-numeric value throws NumberFormatException.
	 	List rowsetList = doc.getRootElement().getChildren("rowset");
        
	 	Element rowset = null;
	 	int ret = 0;
	 	String numStr = "";
	 	
	 	for (int counter=0; counter<rowsetList.size(); counter++)
        {
        	rowset = (Element) rowsetList.get(counter);
        	numStr = rowset.getAttributeValue("NUM-ROWS");
        	if (numStr!=null)
        		ret += Integer.valueOf(numStr).intValue();
	 	}
        return ret;
	 }
	
	 public static void main(String[] args)
	 {
		 if (args.length!=4)
		 {
			 System.out.println("Usage: LoadHandler sourceFile targetFile instance product");
		 }
		 else
		 {
			 FileOutputStream fo;
			 try
			 {
				 fo = new FileOutputStream(args[1]);
				 // The constructor performs the whole load and closes fo itself; the close call
				 // after it runs again on an already closed stream.
				 new LoadHandler(new FileInputStream(args[0]), fo, Integer.parseInt(args[2]) , args[3],"",null,null, false);
				 fo.close();
			 }
			 catch (Exception e)
			 {
				 e.printStackTrace();
			 }
		 }
	 }
}
