/*
 * Finds which instances or clusters could be adopted into an application tier and streams them
 * back. getAdoptableInstances starts from the tree's instances outside the tier's environment. It
 * then narrows that same I3Instances collection in place through a fixed chain of filters:
 * technology and proxy fields, cluster membership, application type, environment slice size,
 * PeopleSoft and smartlink correlation, SAP interpoint dependencies, and the other-technology name
 * match. getAdoptableClusters runs that chain in cluster mode and keeps only the clusters matched
 * against the surviving instances. Several filters return early unless the tier's technology or
 * its environment's type calls for them.
 */
package com.sydalia.infra.applications.requests.install;

import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.sitemap.core.ApplicationsSliceSizeCache;
import com.sydalia.infra.tree.core.EnvironmentLink;
import com.sydalia.infra.tree.core.I3Clusters;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.I3Instances;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.smartlink.correlation.Correlation;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class RequestGetAdoptableInstances implements InterfaceRequestStreaming {

    public static final String REQUEST_CODE = "get-adoptable-instances";

    @Override
    public InputStream getReturnedStream() throws Throwable {
        // No stream is returned; the result is written to the PrintStream in writeStreamingResult.
        return null;
    }

    @Override
    public void writeStreamingResult(Element request, PrintStream dataOutputStream) throws Throwable {
        // The is-cluster flag decides both which collection is built and which print method writes
        // the response.
        boolean isCluster = RequestHelper.isCluster(request);
        DbAppTier dbAppTier = RequestHelper.getApptier(request);
        TreeNodeRoot treeNodeRoot = RequestHelper.getTreeNodeRoot(request);

        if (isCluster) {
            I3Clusters i3Clusters = getAdoptableClusters(treeNodeRoot, dbAppTier);
            i3Clusters.print(request, dataOutputStream);
        } else {
            I3Instances i3Instances = getAdoptableInstances(treeNodeRoot, dbAppTier, false);
            i3Instances.print(request, dataOutputStream);
        }
    }

    /**
     * Runs the instance chain with isCluster true, which turns filterByCluster into a no-op, then
     * keeps those of the tree's clusters that filterByInstances matches against the adoptable
     * instances.
     */
    public static I3Clusters getAdoptableClusters(TreeNodeRoot treeNodeRoot, DbAppTier dbAppTier) throws PssInternalException {
        I3Instances i3Adoptables = getAdoptableInstances(treeNodeRoot, dbAppTier, true);
        I3Clusters clusters = new I3Clusters();
        clusters.addAll(treeNodeRoot.getClusters());
        clusters.filterByInstances(i3Adoptables);
        return clusters;
    }

    /**
     * Every step removes from treeInstances itself rather than building a new collection, and the
     * returned object is the one built by getNonMyEnvironmentInstances.
     */
    public static I3Instances getAdoptableInstances(TreeNodeRoot treeNodeRoot, DbAppTier dbAppTier, boolean isCluster) throws PssInternalException {
        I3Instances treeInstances = getNonMyEnvironmentInstances(treeNodeRoot, dbAppTier, isCluster);
        // Instances must share both the tier's technology code and its proxy id.
        treeInstances.filterByField("TECHNOLOGY_CODE", dbAppTier.getTechnologyCode());
        treeInstances.filterByField("PROXY_ID", dbAppTier.getProxy().getId());
        filterByCluster(dbAppTier, treeInstances, isCluster);
        filterByApplicationType(dbAppTier, treeInstances);
        filterByEnvironmentsSlices(dbAppTier, treeInstances);
        filterByDoublePeopleSoft(dbAppTier, treeInstances);
        filterBySapInterpoint(dbAppTier, treeInstances);
        filterByOtherApptier(dbAppTier, treeInstances);
        return treeInstances;
    }

    /**
     * Applies only to instance requests on technologies with cluster auto-install. For those, any
     * instance whose additional parameters carry a non-empty CLUSTER_NAME is dropped.
     */
    private static void filterByCluster(DbAppTier dbAppTier, I3Instances adoptables, boolean isCluster) throws PssInternalException {
        if (isCluster) {
            return;
        }

        if (!dbAppTier.getTechnologyCode().isClusterAutoInstall()) {
            return;
        }

        for (Iterator<I3Instance> iterator = adoptables.iterator(); iterator.hasNext();) {
            I3Instance instance = iterator.next();
            String cluster = instance.getAddtionalParameters(true).getParameterValue("CLUSTER_NAME", false);
            // An instance is kept only when isEmptyOrNull is true for its CLUSTER_NAME value.
            if (!new EnhancedString(cluster).isEmptyOrNull()) {
                iterator.remove();
            }
        }
    }

    /**
     * For tiers of the other technology, only instances whose instance name equals the tier name
     * stay, and every other technology leaves the list untouched. Example: a tier named APP1 keeps
     * an instance named APP1 and drops one named APP2.
     */
    private static void filterByOtherApptier(DbAppTier dbAppTier, I3Instances adoptables) throws PssInternalException {
        if (!RegisteredProductInsight.TECHNOLOGY_OTHER.equals(dbAppTier.getTechnologyCode())) {
            return;
        }

        for (Iterator<I3Instance> iterator = adoptables.iterator(); iterator.hasNext();) {
            I3Instance instance = iterator.next();
            if (!instance.getInstanceName().equals(dbAppTier.getName())) {
                iterator.remove();
            }
        }
    }

    /*
     * if database tier and application type is SAP ABAP ERP, only adoptable
     * instances that have SAP interpoint are relevant.
     */
    private static void filterBySapInterpoint(DbAppTier dbAppTier, I3Instances adoptables) throws PssInternalException {
        if (!dbAppTier.getTechnologyCode().isDatabase()) {
            return;
        }

        DbEnvironment dbEnvironment = dbAppTier.getEnvironment();
        if (!dbEnvironment.getApplicationType().getType().equals("SAP ABAP ERP")) {
            return;
        }

        // get major instances with sap interpoint  
        DbInstanceDependencies deps = DbInstanceDependencies.loadAll().filterByMinorTechnology(RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT);
        DbInstances majors = deps.getMajorInstances();

        // leave only adoptables that are majors with interpoint
        DbInstances pssInstances = DbInstances.loadByProxy(dbEnvironment.getProxy(), true);
        for (Iterator<I3Instance> iterator = adoptables.iterator(); iterator.hasNext();) {
            I3Instance tree = iterator.next();
            DbInstance pss = pssInstances.getByInstanceId(tree.getId());
            if (!majors.contains(pss)) {
                iterator.remove();
            }
        }
    }

    // returns all instances that are not already in this tier's environment
    private static I3Instances getNonMyEnvironmentInstances(TreeNodeRoot treeNodeRoot, DbAppTier dbAppTier, boolean isCluster) throws PssInternalException {
        // Two copies of the tree's instances are made: one is narrowed to those carrying this
        // environment's id in ENVIRONMENTS_IDS, and that copy is then subtracted from the other.
        Collection<I3Instance> fullInstances = treeNodeRoot.getInstances(true, isCluster);
        I3Instances myEnvironmentInstances = new I3Instances();
        myEnvironmentInstances.addAll(fullInstances);
        myEnvironmentInstances.filterByField("ENVIRONMENTS_IDS", dbAppTier.getEnvironment().getId());
        I3Instances otherEnvironmentsInstances = new I3Instances();
        otherEnvironmentsInstances.addAll(fullInstances);
        otherEnvironmentsInstances.removeAll(myEnvironmentInstances);
        return otherEnvironmentsInstances;
    }

    /**
     * Keeps an instance only when the slice size of its first linked environment, looked up on the
     * tier's proxy, equals that of the tier's own environment. Example: with the tier's
     * environment at slice size 4, an instance whose first environment has size 4 stays, and one
     * with size 8 is removed.
     */
    private static void filterByEnvironmentsSlices(DbAppTier dbAppTier, I3Instances adoptables) throws PssInternalException {
        ApplicationsSliceSizeCache applicationsSliceSizeCache = ApplicationsSliceSizeCache.getInstance();
        int sliceSize = applicationsSliceSizeCache.getEnvironmentSliceSize(dbAppTier.getEnvironment());
        int proxyId = dbAppTier.getProxy().getId();

        for (Iterator<I3Instance> iterator = adoptables.iterator(); iterator.hasNext();) {
            I3Instance adoptable = iterator.next();
            // Only the first environment link is considered, so later links never affect the
            // decision.
            int otherEnvironmentId = adoptable.getEnvironmentLinks().getFirst().getEnvironmentId();
            int otherSliceSize = applicationsSliceSizeCache.getEnvironmentSliceSize(proxyId, otherEnvironmentId);
            if (otherSliceSize == sliceSize) {
                // same slice size, keep
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Filters only web tiers in a PeopleSoft environment, keeping instances whose
     * INSTANCE_APPLICATION is PST; all other tiers pass through unchanged.
     */
    private static void filterByApplicationType(DbAppTier dbAppTier, I3Instances adoptables) throws PssInternalException {
        if (!RegisteredProductWeb.TECHNOLOGY_WEB.equals(dbAppTier.getTechnologyCode())) {
            return;
        }

        if (!dbAppTier.getEnvironment().getApplicationType().getType().equals("PeopleSoft")) {
            return;
        }

        adoptables.filterByField("INSTANCE_APPLICATION", ApplicationCode.PST);
    }

    // remove all peopleSoft instances, and for a peopleSoft environment also all smartlink instances
    private static void filterByDoublePeopleSoft(DbAppTier dbAppTier, I3Instances adoptables) throws PssInternalException {
        // Runs only for PeopleSoft environments and for smartlink-correlated ones; any other
        // environment returns before anything is loaded.
        boolean isPeopleSoft = false;
        DbEnvironment dbEnvironment = dbAppTier.getEnvironment();
        if (dbEnvironment.getApplicationType().getType().equals("PeopleSoft")) {
            isPeopleSoft = true;
        } else if (!Correlation.SMT.equals(dbEnvironment.getCorrelationCode())) {
            return;
        }

        // Loaded once for the whole loop so that each instance's environment links can be resolved
        // to their correlation codes.
        DbEnvironments dbEnvironments = DbEnvironments.loadByProxy(dbEnvironment.getProxy());
        for (Iterator<I3Instance> iterator = adoptables.iterator(); iterator.hasNext();) {
            I3Instance adoptable = iterator.next();

            if (isPeopleSoftInstance(dbEnvironments, adoptable)) {
                iterator.remove();
                // continue stops the smartlink check from calling iterator.remove a second time on
                // the same element, which Iterator forbids.
                continue;
            }

            if (isPeopleSoft && isSmartlinkInstance(dbEnvironments, adoptable)) {
                iterator.remove();
            }
        }
    }

    private static boolean isPeopleSoftInstance(DbEnvironments dbEnvironments, I3Instance adoptable) throws PssInternalException {
        return isCorrelationInstance(Correlation.PPS, dbEnvironments, adoptable);
    }

    private static boolean isSmartlinkInstance(DbEnvironments dbEnvironments, I3Instance adoptable) throws PssInternalException {
        return isCorrelationInstance(Correlation.SMT, dbEnvironments, adoptable);
    }

    /**
     * Returns true as soon as any of the instance's environment links resolves to an environment
     * with the given correlation code, and false for an instance without links.
     */
    private static boolean isCorrelationInstance(Correlation correlation, DbEnvironments dbEnvironments, I3Instance adoptable) throws PssInternalException {
        for (Iterator iterator = adoptable.getEnvironmentLinks().iterator(); iterator.hasNext();) {
            EnvironmentLink link = (EnvironmentLink) iterator.next();
            DbEnvironment dbEnvironment = dbEnvironments.getById(link.getEnvironmentId());
            if (correlation.equals(dbEnvironment.getCorrelationCode())) {
                return true;
            }
        }
        return false;
    }
}
