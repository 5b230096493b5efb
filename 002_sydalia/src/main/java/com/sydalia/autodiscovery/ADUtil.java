package com.sydalia.autodiscovery;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.jdom.Document;

/**
 * This class is a Utility class that can have static services methods for general use in AutoDiscovery
 *
 */
public class ADUtil {

    /**
     * Run HSQL query on focal server with no parsing of the data, leave it to the ADDetector to parse
     * the xml document received from focal.
     *
     * @param queryName name of the query.
     */
    private static Document hsqlQuery(String queryName, Hashtable<String, String> ht) throws ADException {
        Document  xmlDoc = null;
        try {
            // Builds a request against the "main" source; each call uses a fresh builder and
            // metadata object.
            InfraQueriesBuilder qb = new InfraQueriesBuilder("main", false);
            com.sydalia.shared.retriever.MetaDataBuilder mtbd = new com.sydalia.shared.retriever.MetaDataBuilder();
            // The configured timeout is a long and is narrowed to int here.
            mtbd.setTimeout((int)ADConfig.getADConfig().getQueriesTimeout());
            // The key/value dump is built only when FINER is active, so it costs nothing
            // otherwise. Hashtable enumeration order is unspecified.
            if (ADLogger.finerActive(ADLogger.focalLogger)) {
                Enumeration<String> htEnum = ht.keys();
                StringBuffer sb = new StringBuffer();
                while (htEnum.hasMoreElements()) {
                    String key = htEnum.nextElement();
                    sb.append("\nkey:("+key+") ");
                    sb.append("value:("+ht.get(key)+")");
                }
                ADLogger.focalLogger.log(Level.FINER,ADLogger.NO_RESOURCE,"Running query:"+queryName+" with values:"+sb.toString(),null);
            }
            qb.addPredefinedInfra("401", queryName, null, null, "psad_focal_predefine_queries.xml", mtbd,ht, null);
            xmlDoc = qb.sendRequestToFocal();
        } catch (RetrieverException e) {
            throw new ADException("Unable to run HSQL query:" + queryName, ADException.GENERAL_PROBLEM,e);
        }
        return xmlDoc;
    }


/**
 * Run HSQL query on any generic server - there is no parsing of the data, leave it to the ADDetector to parse
 * the xml document received.
 * @param server - server name
 * @param port   - port to connect into
 * @param queryText
 * @param ht     - hash table with values for the query
 * @param timeout
 * @return the xml document returned by the server
 * @throws com.sydalia.autodiscovery.client.ADException
 */
    public static Document hsqlFreeQuery(String server, String port, String queryText,
            Hashtable<String, String> ht, long timeout) throws ADException {
        Document xmlDoc = null;
         try {

            InfraQueriesBuilder qb = new InfraQueriesBuilder("hsql", false);
            com.sydalia.shared.retriever.MetaDataBuilder mtbd = new com.sydalia.shared.retriever.MetaDataBuilder();
            // Used as the query timeout, while the transport timeout below comes from ADConfig
            // instead.
            mtbd.setTimeout((int) timeout);
            if (ADLogger.finerActive(ADLogger.focalLogger)) {
                Enumeration<String> htEnum = ht.keys();
                StringBuffer sb = new StringBuffer();
                while (htEnum.hasMoreElements()) {
                    String key = htEnum.nextElement();
                    sb.append("\nkey:(" + key + ") ");
                    sb.append("value:(" + ht.get(key) + ")");
                }
                ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Running on server:" + server + " port:" + port + " query:" + queryText + " with values:" + sb.toString(), null);
            }
            // Site configuration is overwritten with localhost values on every call, a
            // process-wide side effect.
            SiteConfigParms.manualUpdate("localhost", 0, "localhost");
            qb.addFreeQuery("freeQuery", queryText, mtbd, null);
            ClientData data = new ClientData(qb.toDocument());
            // A non-numeric port throws NumberFormatException, which the catch below turns into an
            // ADException.
            ClientRequestor requestor = new ClientRequestor("pw-data-retrieve", server, Integer.parseInt(port));
            requestor.setTimeout((int) ADConfig.getADConfig().getQueriesTimeout());
            data = requestor.sendAndReceive(data);
            InputStream is = data.getReturnedInputStream();
            XmlBuilder builder = new XmlBuilder(is);
            xmlDoc = builder.getDocument();
        } catch (Exception e) {
            throw new ADException("Unable to run HSQL query on server:" + server + " port:" + port + " query:" + queryText, ADException.GENERAL_PROBLEM,e);
        }

        return xmlDoc;
    }
    
    /**
     * Run HSQL query on focal server with no parsing of the data, leave it to the ADDetector to parse
     * the xml document received from focal.
     *
     * @param queryName name of the query.
     */
    public static Document hsqlQuery(String queryName) throws ADException {
        // An empty table means the query runs with no parameter values.
        return hsqlQuery(queryName, new Hashtable<String, String>());
    }
}
