/*
 * Stores completed recommendations as XML files on disk, one subfolder per proxy instance id under
 * a done folder, and reads them back. markAsDone writes a recommendation's toXml output to a file
 * whose name joins its technology code, server name and recommendation name. getRecommendations
 * walks the instance subfolders and rebuilds a Recommendation from each file's root element. The
 * constructor creates the done folder up front so later writes have a parent.
 */
package com.sydalia.infra.setup.core.recommend.api;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.LinkedList;

import org.jdom.Element;

public class RecommendCache
{
    /**
     * Relative path, so it resolves against the process working directory.
     */
    private String RECOMMEND_FOLDER_DONE = "./infra/recommend" + File.separator + "done";
    
    public RecommendCache()
    {
        if (! new File(RECOMMEND_FOLDER_DONE).exists())
        {
            new File(RECOMMEND_FOLDER_DONE).mkdirs();
        }
    }
    
    public void markAsDone(Recommendation recommendation) throws PssInternalException
    {
        String recommendFilePath = RECOMMEND_FOLDER_DONE + File.separator + recommendation.getProxyInstanceId();
        File recommendFile = new File(recommendFilePath);
        // Creates the per-instance folder when missing, e.g. instance 7 gives
        // ./infra/recommend/done/7.
        recommendFile.mkdirs();
        // Recommendations for one instance that share technology code, server and name map to the
        // same path, e.g. 7/ORA_srv1_idx.xml.
        recommendFilePath = recommendFilePath + File.separator + getFileName(recommendation);
        new XmlPrinter(recommendation.toXml()).print(recommendFilePath);
    }

    private String getFileName(Recommendation recommendation)
    {
        return recommendation.getRecommendTechnologyCode() + "_" + recommendation.getRecommendServerName() + "_" + recommendation.getRecommendName() + ".xml";
    }
    
    public LinkedList<Recommendation> getDoneRecommendations() throws PssInternalException
    {
        return getRecommendations(RECOMMEND_FOLDER_DONE);
    }
    
    public LinkedList<Recommendation> getRecommendations(String path) throws PssInternalException
    {
        LinkedList<Recommendation> recommendations = new LinkedList<Recommendation>();
        
        File[] files = new File(path).listFiles();
        // Only directories at this level are scanned, so loose files here are skipped. Every file
        // inside a directory is parsed as a recommendation, whatever its extension.
        for (File instanceFolder: files)
        {
            if (instanceFolder.isDirectory())
            {
                for (File file: instanceFolder.listFiles())
                {
                    Element root = new XmlBuilder(file).getRoot();
                    Recommendation recommendation = new Recommendation(root);
                    recommendations.add(recommendation);
                }
            }
        }
        
        return recommendations;
    }
}
