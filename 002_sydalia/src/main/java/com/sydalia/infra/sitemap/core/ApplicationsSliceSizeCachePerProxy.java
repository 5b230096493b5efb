package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.pw.SliceSizeDataManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;

import org.jdom.Element;

/**
 * Present sliceSize per applications per proxy
 * this incorporate mapping of connections between application id on the proxy to application id on master.
 *
 */
public class ApplicationsSliceSizeCachePerProxy
{
    private HashMap<Integer,Integer> m_environmentsSliceSize;
    private int m_proxyId;

    public ApplicationsSliceSizeCachePerProxy(int proxyId) throws PssInternalException
    {
        m_proxyId=proxyId;
        m_environmentsSliceSize = new HashMap<Integer,Integer>();
        
        // Blocks in the constructor on a proxy round trip; a failure there leaves no entry for the
        // proxy, so the next lookup retries.
        sendRequest();
    }

    public String toString()
    {
        return m_environmentsSliceSize.toString();
    }

    private void sendRequest() throws PssInternalException
    {
       /* Ask the proxy for the slice size of all its environments.
        Note that the environment ids are the ids in the proxy db and not master db!
        Request structure:
        <get-environments-slices/>
        Response structure:
        <environments-slices>
            <environment environment-id="" slice-size=""/>
        </environments-slices>
     */
        Requestor requestor = new Requestor( "in-nrt-simple" , "/proxy/"+ m_proxyId );
        requestor.addRequest("get-environments-slices");
        // Timeout in milliseconds: 30000 is 30 seconds.
        requestor.setTimeout(30000);
        requestor.sendRequests();
        Element response = requestor.getFirstResponse();
        getEnvironments(response);
    }
    
    private void getEnvironments(Element response) throws PssInternalException
    {
        // Assumes the first response holds an environments-slices child; missing it fails in
        // getChildren.
        Element environments=response.getChild("environments-slices");
        
        // Environments are loaded once here and reused to translate every proxy-side id in the
        // loop.
        DbProxy dbProxy=DbProxy.loadById(m_proxyId, true);
        DbEnvironments dbEnvironments=DbEnvironments.loadByProxy(dbProxy);        
        
        for (Element environment : XmlUtility.getChildren(environments))
        {
            int environmentIdOnProxy = XmlUtility.getAttributeMandatoryAsInt(environment, "environment-id");
            int environmentSlice = XmlUtility.getAttributeMandatoryAsInt(environment, "slice-size");
            addApplication(dbEnvironments,environmentIdOnProxy,environmentSlice);
        }
    }
    
    private void addApplication(DbEnvironments dbEnvironments, int environmentIdOnProxy, int environmentSlice) throws PssInternalException
    {
        int environmentIdOnMain;
        
        // The default entry has no db row, so it is stored under the same id and serves as the
        // fallback key.
        if (environmentIdOnProxy==SliceSizeDataManager.DEFAULT_ENVID) // default
            environmentIdOnMain=environmentIdOnProxy;
        else
        {
            // An id with no translated environment would give null and fail on getId.
            DbEnvironment dbEnvironment=dbEnvironments.getByTrandlatedId(environmentIdOnProxy);
            environmentIdOnMain=dbEnvironment.getId();
        }
        
        // A repeated environment id keeps the last size.
        m_environmentsSliceSize.put(environmentIdOnMain,environmentSlice);
    }
    
    public Integer getEnvironmentSliceSize(int environmentIdOnMain)
    {
        return m_environmentsSliceSize.get(environmentIdOnMain);
    }
}
