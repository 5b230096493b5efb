/*
 * Runs one load cycle for a product. It reads the product's statistics tables, builds a load
 * request with one entry per table and the process parameters, and sends it to a remote service.
 * The reply either goes to a LoadHandler or, when its first character is '1', marks the load as
 * direct. If the load is not direct, it then sends batches of loaded-file records and deletes the
 * ones each reply confirms, until a batch comes back empty. The outcome is stored in fields
 * inherited from ProductRequestor, whose runTask calls productRequestor, and the pooled connection
 * is handed back before any request goes out.
 */
package com.sydalia.shared.loader.productRequestor;

import com.sydalia.pw.common.TableFilterHolder;
import com.sydalia.pw.common.TableFilterTable;
import com.sydalia.pw.loader.LoadRequest;
import com.sydalia.pw.loader.LoadRequestorParameters;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.utils.InstanceParamsManager;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.loader.LoadHandler;
import com.sydalia.shared.loader.LoadedFiles;
import com.sydalia.shared.loader.LoaderException;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.streams.JoinedStringInputStream;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Requests statistics data from a product and loads the response.
 */
public class PWProductRequestor extends ProductRequestor {
	
	/**
	 * A static lock shared by every instance, so only one thread at a time reads and possibly
	 * reloads the "pw" ddml reader.
	 */
	private static Object obj = new Object();

    /**
     * When true, the load request goes to "in-data-load" with no install-id path; only the
     * constructor sets it.
     */
    private boolean m_sendRequest2InfraFp = false;
    
	@Override
	public void productRequestor() throws ConnectionPoolException, SQLException, PssInternalException, LoaderException {

		TableFilterHolder tablesHolder = null;
		LoadRequest loadRequest = null;
		Connection conn = null;
		ConnectionManager cm = null;

		try {
            cm = ConnectionManager.getInstance();

            conn = cm.getConnection("pw");

            tablesHolder = new TableFilterHolder(m_productCode, m_instanceId, conn);

            ArrayList<StatisticsTable> tables = null;
            synchronized(obj) {
                // get ddml
                DdmlFilesReader dreader = DdmlFilesReader.getInstance("pw");
                logger.fine("Trying to get statistics tables for product: " + m_productCode);

                tables = dreader.getStatisticsTablesOfProductForLoad(m_productCode);

                // An empty table list makes the code drop the "pw" reader and fetch it again,
                // once; a second empty list aborts the run with LoaderException before any request
                // is built.
                if (tables.size() == 0) {
                    dreader.removeFromDfrs("pw");
                    dreader = DdmlFilesReader.getInstance("pw");
                    tables = dreader.getStatisticsTablesOfProductForLoad(m_productCode);
                    if (tables.size() == 0) {
                        throw new LoaderException("Tables list is empty");
                    }
                }
            }
            String loadType = ""; 
            loadType = LoadRequestorParameters.getLoadType(m_productCode);
            // A null load type aborts the run before the connection is used for the request.
            if (loadType == null) {
            	throw new LoaderException("LoadType for " + m_productCode + " not defined in load_types.xml");
            }
            //create loadRequest
            loadRequest = LoadRequest.loadRequestFactory(loadType, conn, m_instanceId, m_technology, m_server, m_instanceName, tables);

            //get filter table of each statistics table
            for (int i = 0; i < tables.size(); i++) {
                // Each statistics table is paired with the filter table of the same name held by
                // tablesHolder, and each pair adds one request.
                StatisticsTable ddmlTable = tables.get(i);
                String tableName = ddmlTable.getName();

                TableFilterTable tft = tablesHolder.getFilterTableByName(tableName);

                // add a request
            	loadRequest.addCurrRequest(tft, ddmlTable, loadType, m_productCode, m_jobGroup);
            }
            int id = m_alarmId;
            // Instance id 0 is passed as -1, so 0 becomes -1 while 17 stays 17.
            Document params = InstanceParamsManager.getProcessParameters(
                    id, (m_instanceId == 0) ? -1 : m_instanceId, true);

            // Only the first row under the rowset is used, and it is merged with the queries
            // element that is sent next.
            Element paramsRow = params.getRootElement().getChild("rowset").getChild("row");
            Element queriesElement = loadRequest.getQueries();
            LoadRequest.addParameteresAttributes(paramsRow, queriesElement);
            // The connection and manager are released here and the variables set to null, so the
            // finally block does not free them a second time; the network calls after this point
            // hold no pooled connection.
            cm.freeConnection(conn); conn = null;
            cm.release(); cm = null;
            // The lowercased code is used for the service names and the files-loaded notice;
            // sendRequests compares it to "ST" ignoring case.
            String pc = EnhancedString.lower(m_productCode);
            sendRequests(queriesElement, m_installCode, pc, m_technology);
            // A hook for subclasses that runs after the main request; the default does nothing.
            sendPostRequest();

            // sendRequests sets m_directLoad when the reply starts with '1', and in that case no
            // files-loaded notice is sent.
            if (m_directLoad == false) {
                sendLoadedFilesNotification(m_installCode, m_instanceId, pc, m_technology, m_server);
            }
		} finally {
            // Releases only what step 102 did not, which covers exceptions thrown before that
            // step.
            if (cm != null) {
                if (conn != null)
                    cm.freeConnection(conn);
                cm.release();
            }
		}
	}

    /**
     * send the notification files loaded request
     *
     * @param installationCode
     * @param instanceId
     * @param productCode
     * @param tech
     * @param serverName
     * @throws LoaderException
     */

	private void sendLoadedFilesNotification(String installationCode,
    		                                 int instanceId,
                                             String productCode,
                                             String tech,
                                             String serverName) throws LoaderException {
        Document doc;
        Document respDoc;
        // Both counters start at 0, so the first call is getFilesLoaded(0). After that the
        // argument is numFiles minus filesDeleted: 50 sent and 50 deleted gives 0, while 50 sent
        // and an empty reply gives 50.
        int filesDeleted = 0;
        int numFiles = 0;
		try {

    		LoadedFiles lf = new LoadedFiles(instanceId, productCode, tech, serverName);

            // The loop ends only when getFilesLoaded returns a document whose file count is 0.
            while(true) { //do while numFiles != 0
                doc = lf.getFilesLoaded(numFiles - filesDeleted);

                numFiles = lf.filesNum(doc);
                if (0 == numFiles)
                    break;
                ClientData data = new ClientData(doc);
                if (logger.isLoggerLevelEnabled(Level.FINE)) {
                    logger.fine("sending files loaded request to " + installationCode + 
                            "\nrequset is: " + new XMLOutputter().outputString(doc));
                }
                // The service id is the lowercased product code plus "-files-loaded", for example
                // "pw-files-loaded", addressed by the install-id path.
                ClientRequestor requestor = new ClientRequestor(productCode + "-files-loaded", "/install_id/" + installationCode);
                ClientData resp = requestor.sendAndReceive(data);
                respDoc = resp.getReturnedXml();
                if (null != respDoc) {
                    if (logger.isLoggerLevelEnabled(Level.FINE)) {
                        logger.fine("got files loaded response from " + productCode + "/" + installationCode + 
                        	    		"\nresponse is: " + new XMLOutputter().outputString(respDoc));
                    }

                    // The count returned here sets the offset for the next batch.
                    filesDeleted = lf.deleteFilesLoaded(respDoc);
                    logger.finer("Deleted loaded files entries from product code " +
                             	  productCode + "/" + installationCode);
                } else {
                    logger.fine("got EMPTY files loaded response from " + productCode + "/" + 
                                 installationCode);
                    filesDeleted = 0;
                }
            }
		} catch (Exception e) {
			// Every failure, including communication errors, is rethrown as a LoaderException with
			// the same message.
			throw new LoaderException(e.getMessage(), e);
		}
    	
	}

    /**
     * send the request to dataSender and create loadHandler
     *
     * @param sqlQuery
     * @param installationCode
     * @param productCode
     * @param tech
     */

    private void sendRequests(Element sqlQuery, String installationCode, 
                              String productCode, String tech) throws LoaderException {
        Document doc;

            // The queries element becomes the root of the document that is sent.
            doc = new Document(sqlQuery);

            ClientData data = new ClientData(doc);
            try {
                logger.fine("sending load request to " + installationCode);
                
                logger.finer(new XMLOutputter().outputString(sqlQuery));
                ClientRequestor requestor = null;
                
                // The service is chosen in this order: the infra flag gives "in-data-load"; code
                // "ST" gives the lowercased technology plus "-storage-load", for example "Oracle"
                // becomes "oracle-storage-load"; any other code gives the code plus "-data-load".
                if (m_sendRequest2InfraFp) {
                    requestor = new ClientRequestor("in-data-load");
                } else {
                    String serviceId = null;
                    if (productCode.equalsIgnoreCase("ST")) {
                        serviceId = EnhancedString.lower(tech) + "-storage-load";
                    } else {
                        serviceId = EnhancedString.lower(productCode) + "-data-load";
                    }
                    requestor = new ClientRequestor(serviceId, "/install_id/" + installationCode);
                }
                // The default of -1 leaves the requestor's own timeout unchanged.
                if(m_timeout > -1) {
                	requestor.setTimeout(m_timeout);
                }
                ClientData resp = requestor.sendAndReceive(data);

                // The first byte of the reply is an indicator, and -1 means the stream ended with
                // no data.
                int responseIdicator = resp.getReturnedInputStream().read();
                if (responseIdicator == -1)
                	throw new LoaderException("No response from the product.");

                // The byte is read as a character. Any value other than '1' is put back in front
                // of the rest of the stream, so pwLoad sees the whole reply.
                String firstChar = new Character((char) responseIdicator).toString();
                if (firstChar.equals("1")) {  // for direct load
                	m_directLoad = true;
                } else {
                    pwLoad(installationCode, productCode, tech, new JoinedStringInputStream(firstChar , resp.getReturnedInputStream()));                 
                }
            } catch (Exception e) {
                throw new LoaderException(e.getMessage(), e);
            }

    }

    private void pwLoad(String installationCode, String productCode,
            String tech, InputStream isRes) throws CommunicationException,
            IOException, LoaderException {
        LoadHandler handler = null;
        // write back the response
        try {
        	// It counts as a retry when m_runsTime is above 0.
        	boolean isRetry = (m_runsTime > 0);
            // The handler reads the reply stream, and its ByteArrayOutputStream is not kept
            // afterwards.
            handler = new LoadHandler(isRes, new ByteArrayOutputStream(),
                    m_instanceId, productCode, m_server, tech, m_jobGroup, isRetry);
        } catch (LoaderException le) {
            // The stream is closed on both paths, before the LoaderException is rethrown and after
            // a successful build.
            isRes.close();
            throw le;
        }

        isRes.close();

        // The results go into inherited fields that getJobHistoryID and isAllEndedOk return. The
        // reschedule time is set only when retryTime is positive.
        jhId = handler.getWorstJobHistoryId();
        if (handler.retryTime > 0)
            setReScheduleTime(handler.retryTime);
        isAllEndedOk = handler.isAllEndedOk();

        logger.finer("product code " +
                productCode + "/" + installationCode +
                " ended with: isAllEndedOk=" + isAllEndedOk +
                ",jhId=" + jhId);
    }
    
    /**
     * Sends a post request. For overriding if required.
     * 
     * @throws LoaderException
     */
    protected void sendPostRequest() throws LoaderException {
    }

    /**
     * PWProductRequestor constructor.
	 * sendRequest2InfraFp indicates if the load request is sent to the "in-data-load" service.
     * 
     */
	public PWProductRequestor(int instanceId,
            				  String installCode,
                              String productCode,
                              String technology,
                              String server,
                              String instanceName,
    						  int alarmId, String threadGroup, JobGroup jg, 
    						  int timeout, boolean sendRequest2InfraFp) {
		super(instanceId ,installCode, productCode, technology, server, instanceName, alarmId, threadGroup, jg, timeout);
		m_sendRequest2InfraFp = sendRequest2InfraFp;
	}

	public static ProductRequestor productRequestorFactory(int instanceId,
                                                           String installCode,
                                                           String productCode,
                                                           String technology,
                                                           String server,
                                                           String instanceName,
                                                           int alarmId, String threadGroup, JobGroup jg, 
                                                           int timeout, boolean sendRequest2InfraFp) {
		
		// Returns the new requestor typed as the base class, with the infra flag passed through
		// unchanged.
		return new PWProductRequestor(instanceId, installCode, 
                                      productCode, technology,server, instanceName, alarmId, threadGroup, jg, timeout, sendRequest2InfraFp);
	}
}
