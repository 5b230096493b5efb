package com.sydalia.infra.harvester.executive;

import com.sydalia.shared.util.harvester.HarvestProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * ServerPropertiesHierarchic groups the harvest properties of one server.
 * Servers are compared first by server name, then by their sorted properties.
 *
 * The output of the compare method will be as follows
 *  1 : the first server name is greater
 * -1 : the second server name is greater
 * -2 : a property comparison returned -2
 *  2 : the properties differ
 *  0 : same server name and same properties
 */
public class ServerPropertiesHierarchic implements Comparator<ServerPropertiesHierarchic>{

    private String m_serverName;
    private int m_retriesNum;
    private List<HarvestProperties> propertiesList;

    public ServerPropertiesHierarchic (){
    }

    public ServerPropertiesHierarchic (String serverName, int retriesNum) {
        m_serverName = serverName;
        m_retriesNum = retriesNum;
        propertiesList = new ArrayList<>();
    }

    public void addProperty (HarvestProperties harvestProp){
        propertiesList.add(harvestProp);
    }

    public String getServerName (){
        return m_serverName;
    }

    public int getRetriesNum () {
        return m_retriesNum;
    }

    public List<HarvestProperties> getPropertiesList () {
        return propertiesList;
    }

    public void setRetriesNum (int retriesNum){
        m_retriesNum = retriesNum;
    }


    /**
     * Names are compared first, and only the sign is kept as 1 or -1. A -2 from a property
     * comparison is passed through, and any other difference gives 2.
     */
    public int compare (ServerPropertiesHierarchic sph_A, ServerPropertiesHierarchic sph_B) {
        int retVal = sph_A.m_serverName.compareTo(sph_B.m_serverName);
        if (retVal > 0)
            return 1;
        if (retVal < 0)
            return -1;

        Object [] propA = new HarvestProperties[sph_A.propertiesList.size()];
        Object [] propB = new HarvestProperties[sph_B.propertiesList.size()];
        propA = sph_A.propertiesList.toArray();
        propB =sph_B.propertiesList.toArray();

        // Both lists are sorted so that comparing them does not depend on the order in which
        // properties were added.
        Arrays.sort(propA, new HarvestProperties ());
        Arrays.sort(propB, new HarvestProperties ());

        int i, propComVal;
        for (i=0; i<propA.length && i<propB.length; i++) {
            propComVal = new HarvestProperties().compare(propA[i],propB[i]);
            if (propComVal != 0 && propComVal != -2)
                return 2;
            if (propComVal == -2)
                return -2;
        }

        // Equal only when every paired property matched and both lists have the same length. A
        // longer list gives 2.
        if (i == propA.length && i == propB.length)
            return 0;
        else
            return 2;
    }
}
