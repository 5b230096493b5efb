/*
 * Handles a server-class call that reloads environment slice sizes and then pushes an update-all
 * notice to the SSL listeners. The unused input is drained, the shared slice data is refreshed and
 * the slice cache cleared, the listeners are updated, and completion is reported on the output
 * stream.
 */
package com.sydalia.infra.sts.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.sitemap.core.ApplicationsSliceSizeCache;
import com.sydalia.infra.thin.requests.RequestThinInformSmartlink;
import com.sydalia.shared.pw.SliceSizeDataManager;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import org.jdom.Element;

public class RequestClearApplicationsSlices implements ServerClassInterface
{
    public static final String SERVICE_ID = "in-clear-environments-slices";

    @Override
    public void serverClassFunction(ServerClassDataInterface myData) throws Exception
    {
        // Drains the request input so nothing remains unread on the stream.
        new EnhancedInputStream(myData.getInputStream()).copyToNull(); // clear the input stream - not used

        // Refresh happens before the cache is cleared. Both steps finish before the SSL listeners
        // are updated.
        SliceSizeDataManager.getInstance().refresh();
        ApplicationsSliceSizeCache.clearCache();
        
        updateSsl();
        
        ScriptOutputHandler.reportDone(myData.getOutputStream());
    }
    
    
    /**
     * Must not run on a thread marked as main, which verifyNotMainThread enforces. The update is
     * sent with the first loaded proxy and an "update-all" element wrapped in a dummy root.
     */
    private void updateSsl() throws PssInternalException
    {
        MainThread.verifyNotMainThread();
        
        Element data = new Element("dummy");
        data.addContent(new Element("update-all"));
        RequestThinInformSmartlink.updateSslListeners( DbProxy.loadFirst(), data);
    }
}
