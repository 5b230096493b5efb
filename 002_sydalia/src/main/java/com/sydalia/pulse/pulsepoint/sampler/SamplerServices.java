/*
 * Manages the indicators of the point's nodes: adding, updating, deleting and resampling them.
 */
package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPSupportable;
import com.sydalia.pulse.pulsepoint.RBDException;
import java.util.ArrayList;
import org.jdom.Element;

/**
 * The sampler module: the indicators of the point, added, updated and resampled on request.
 */
public interface SamplerServices extends IVPSupportable
{
    public boolean shutdown();

    public boolean deleteIndicator( String indicatorId );

    /**
     * The request element carries the indicator's settings.
     */
    public boolean addIndicator( String nodeId, String indicatorId, Element xmlRequestElement );

    public boolean updateIndicatorSettings( String nodeId, String indicatorId, Element xmlRequestElement );

    public boolean resampleIndicator( String nodeId, String indicatorId );

    public boolean resampleAsStartup();

    /**
     * Unlike the methods above that return a boolean, this one reports a failure by throwing an
     * RBDException that holds an error code and a description.
     */
    public void resampleByDemand ( NodeKey key, String indicatorId ) throws RBDException;

    public boolean initSync();

    public void notifyPDTUpdate();

    public ArrayList<IVPMessage> generateSamplingIVPMessages();
}
