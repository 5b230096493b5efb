/*
 * Registers seven request names with the Handler base class, each mapped to the class that serves
 * it. Each class is obtained through the component type of an empty array of that class and kept
 * in a static field, so later calls to fillRequestsTable reuse the stored value. The fields are
 * static, so every instance shares them. Two threads calling for the first time at once may both
 * compute a value, but they store the same Class.
 */
package com.sydalia.infra.sts;

import com.sydalia.infra.sts.requests.RequestCheckInstance;
import com.sydalia.infra.sts.requests.RequestClearQueue;
import com.sydalia.infra.sts.requests.RequestGetApplicationsSlices;
import com.sydalia.infra.sts.requests.RequestGetInstanceStatistics;
import com.sydalia.infra.sts.requests.RequestGetInstances;
import com.sydalia.infra.sts.requests.RequestPull;
import com.sydalia.infra.sts.requests.RequestStsDeletedInstances;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerStsSimple extends Handler {

    public static final String SERVICE_ID = "in-nrt-simple";

    // Cached request classes, resolved lazily on first use.
    private static Class statisticsTypeCache;
    private static Class checkInstanceTypeCache;
    private static Class pullTypeCache;
    private static Class deletedInstancesTypeCache;
    private static Class instancesTypeCache;
    private static Class clearQueueTypeCache;
    private static Class applicationsSlicesTypeCache;

    public HandlerStsSimple() throws PssInternalException {
    }

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.requests.Handler#fillRequestsTable()
     */
    protected void fillRequestsTable() throws PssInternalException {
        // The static field is read once into a local, so the registration below uses that one
        // value even if the field is written in between.
        Class statisticsType = statisticsTypeCache;
        if (statisticsType == null) {
            // For an array of X the class is X[], whose component type is X, so this gives
            // RequestGetInstanceStatistics.class.
            statisticsType = new RequestGetInstanceStatistics[]{}.getClass().getComponentType();
            statisticsTypeCache = statisticsType;
        }
        // The key registered is this string, not the class name, and the two can differ.
        addRequestType("get-instance-statistics", statisticsType);

        Class instancesType = instancesTypeCache;
        if (instancesType == null) {
            instancesType = new RequestGetInstances[]{}.getClass().getComponentType();
            instancesTypeCache = instancesType;
        }
        addRequestType("get-instances", instancesType);

        Class checkInstanceType = checkInstanceTypeCache;
        if (checkInstanceType == null) {
            checkInstanceType = new RequestCheckInstance[]{}.getClass().getComponentType();
            checkInstanceTypeCache = checkInstanceType;
        }
        // This block and the ones below repeat the same read, compute and store steps, each with
        // its own static field.
        addRequestType("check-instance", checkInstanceType);

        Class deletedInstancesType = deletedInstancesTypeCache;
        if (deletedInstancesType == null) {
            deletedInstancesType = new RequestStsDeletedInstances[]{}.getClass().getComponentType();
            deletedInstancesTypeCache = deletedInstancesType;
        }
        addRequestType("get-deleted-instances", deletedInstancesType);

        Class clearQueueType = clearQueueTypeCache;
        if (clearQueueType == null) {
            clearQueueType = new RequestClearQueue[]{}.getClass().getComponentType();
            clearQueueTypeCache = clearQueueType;
        }
        addRequestType("clear-queue", clearQueueType);

        Class pullType = pullTypeCache;
        if (pullType == null) {
            pullType = new RequestPull[]{}.getClass().getComponentType();
            pullTypeCache = pullType;
        }
        // A null field means only that no call has stored it yet; once set, it is never cleared by
        // this class.
        addRequestType("pull", pullType);


        Class applicationsSlicesType = applicationsSlicesTypeCache;
        if (applicationsSlicesType == null) {
            applicationsSlicesType = new RequestGetApplicationsSlices[]{}.getClass().getComponentType();
            applicationsSlicesTypeCache = applicationsSlicesType;
        }
        // Here the key get-environments-slices maps to RequestGetApplicationsSlices, so the name
        // and the class do not match.
        addRequestType("get-environments-slices", applicationsSlicesType);

    }

}
