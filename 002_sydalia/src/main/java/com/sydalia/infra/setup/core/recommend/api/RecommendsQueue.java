package com.sydalia.infra.setup.core.recommend.api;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * The recommendations waiting to be sent to the FocalPoint: XML files in the pending folder, one
 * folder per proxy instance id, laid out as the RecommendCache keeps those already sent. Sending
 * passes them all in one "recommend" request; each one the FocalPoint accepts moves to the done
 * folder, and the others wait for the next round.
 */
public class RecommendsQueue
{
    public static final String RECOMMEND_FOLDER_PENDING = "./infra/recommend" + File.separator + "pending";

    private static RecommendsQueue m_instance = null;

    private RecommendCache m_cache = new RecommendCache();

    /**
     * One instance, so every send shares one cache and the synchronized methods run one at a time.
     */
    public static synchronized RecommendsQueue getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new RecommendsQueue();
        }
        return m_instance;
    }

    private LinkedList<Recommendation> getPending() throws PssInternalException
    {
        // A missing pending folder means nothing was queued, and the result is an empty list.
        if (!new File(RECOMMEND_FOLDER_PENDING).isDirectory())
        {
            return new LinkedList<Recommendation>();
        }
        return m_cache.getRecommendations(RECOMMEND_FOLDER_PENDING);
    }

    public synchronized boolean isEmpty() throws PssInternalException
    {
        return getPending().isEmpty();
    }

    public synchronized void sendRecommendations() throws PssInternalException
    {
        // Read afresh on every send, so files queued since the last round are included.
        LinkedList<Recommendation> pending = getPending();
        if (pending.isEmpty())
        {
            return;
        }

        Element request = new Element("request");
        for (Recommendation recommendation : pending)
        {
            request.addContent(recommendation.toXml());
        }
        Requestor requestor = new Requestor("in-setup-simple", "/main");
        requestor.addRequest("recommend", request);
        requestor.sendRequests();

        // Only results marked success count. A failed result, or a recommendation with no result,
        // keeps its file and is sent again next round.
        for (Element result : XmlUtility.getChildren(requestor.getFirstResponse(), "recommend"))
        {
            if (!Boolean.parseBoolean(result.getAttributeValue("success")))
            {
                continue;
            }
            for (Recommendation recommendation : pending)
            {
                // A result's id is matched against each recommendation's unique key.
                if (recommendation.getUniqueKey().equals(result.getAttributeValue("id")))
                {
                    m_cache.markAsDone(recommendation);
                    // The path rebuilds the queued file name, e.g. proxy 7, technology OS, server
                    // srv1, name srv1 gives pending/7/OS_srv1_srv1.xml. A file under any other
                    // name stays and is sent again.
                    new File(RECOMMEND_FOLDER_PENDING + File.separator + recommendation.getProxyInstanceId() + File.separator
                        + recommendation.getRecommendTechnologyCode() + "_" + recommendation.getRecommendServerName() + "_"
                        + recommendation.getRecommendName() + ".xml").delete();
                }
            }
        }
        // The count covers every recommendation sent, accepted or not.
        RecommendLogger.getLogger().fine("recommendations sent: " + pending.size());
    }
}
