/*
 * Streams the instances or clusters attached to an application tier, followed by install
 * recommendations for a technology and environment. The tier is optional: getApptier is called
 * with false, and when it yields null the tier listing is skipped while the recommendations are
 * still written. Recommendations come from InstallRecommends.loadByApptier and are wrapped in a
 * recommend element only when at least one exists.
 */
package com.sydalia.infra.applications.requests.install;

import com.sydalia.infra.applications.core.install.InstallRecommends;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.tree.core.I3Clusters;
import com.sydalia.infra.tree.core.I3Instances;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlStreamWriter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestGetInstances implements InterfaceRequestStreaming {

    public static final String REQUEST_CODE = "get-instances";

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    @Override
    public void writeStreamingResult(Element request, PrintStream dataOutputStream) throws Throwable {
        DbAppTier dbAppTier = RequestHelper.getApptier(request, false);

        // get instances or clusters
        if (dbAppTier != null) {
            // Skipped when the request names no tier.
            printInstancesOrClusters(request, dataOutputStream, dbAppTier);
        }
        // add recommend tier for install
        printRecommend(request, dataOutputStream, dbAppTier);
    }

    /**
     * Both technology-code and environment-name are mandatory here even when no tier was given.
     * The technology code string is resolved through DbTechnology to a TechnologyCode, and the
     * environment is loaded by name; the tier passed on may be null.
     */
    private void printRecommend(Element request, PrintStream dataOutputStream, DbAppTier dbAppTier) throws PssInternalException {

        String technology = XmlUtility.getChildTextMandatory(request, "technology-code");
        String environment = XmlUtility.getChildTextMandatory(request, "environment-name");
        TechnologyCode productCode = DbTechnology.loadByCode(technology, true).getTechnologyCode();

        DbEnvironment dbEnvironment = DbEnvironment.loadByName(environment, true);

        InstallRecommends installRecommends = InstallRecommends.loadByApptier(dbAppTier, productCode, dbEnvironment);
        // With no recommendations nothing is written, not even an empty recommend element.
        if (installRecommends.size() == 0) {
            return;
        }
        String tag = "recommend";
        UiLanguage language = new UiLanguage(request);
        XmlStreamWriter.printXmlTagStart(dataOutputStream, tag, null);
        installRecommends.print(request, dataOutputStream, language);
        XmlStreamWriter.printXmlTagEnd(dataOutputStream, tag);
    }

    /**
     * Keeps only the instances or clusters whose APPTIERS_IDS field matches the tier's id, so the
     * output lists what already belongs to the tier.
     */
    private void printInstancesOrClusters(Element request, PrintStream dataOutputStream, DbAppTier dbAppTier) throws PssInternalException {
        TreeNodeRoot treeNodeRoot = RequestHelper.getTreeNodeRoot(request);
        boolean isCluster = RequestHelper.isCluster(request);
        if (isCluster) {
            I3Clusters clusters = new I3Clusters();
            clusters.addAll(treeNodeRoot.getClusters());
            clusters.filterByField("APPTIERS_IDS", dbAppTier.getId());
            clusters.print(request, dataOutputStream);
        } else {
            I3Instances instances = new I3Instances();
            instances.addAll(treeNodeRoot.getInstances(true, false));
            instances.filterByField("APPTIERS_IDS", dbAppTier.getId());
            instances.print(request, dataOutputStream);
        }
    }
}
