package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.detectors.DetectorsFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.logger.Level;

import java.io.OutputStream;

public class DetectorsFactoryServ extends AdRequestRedirectToMain
{
    /**
     * Re-initializes the detectors factory on main and writes "+OK", or "+FAIL:" with
     * the error message, to the output stream.
     */
    public void doWork(ServerClassDataInterface clientData, Integer proxyId) throws Exception
    {
        try
        {
        	ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "DetectorsFacotryServ has received request to re-init the detectors factory", null);
        	// do the re-initialization of detectors factory
        	DetectorsFactory.reInitialize();
        	
        	// return success
        	OutputStream out = clientData.getOutputStream();
            // The reply is encoded with the configured I3 listener encoding, the same encoding as
            // the failure reply.
            out.write("+OK".getBytes(ADConfig.getADConfig().getI3ListenerSessionI3Encoding()));
        }
        catch(Throwable t)
        {
        	// return failure
        	OutputStream out = clientData.getOutputStream();
            // The message may be null, which gives "+FAIL:null".
            out.write(("+FAIL:" + t.getMessage()).getBytes(ADConfig.getADConfig().getI3ListenerSessionI3Encoding()));
            ADLogger.focalLogger.log(Level.SEVERE, "Unable to run initialization of detectors factory", t);
        }
    }
}
