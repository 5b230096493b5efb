/*
 * Records one collector process: its status details in the order they were added, and its JVMs
 * keyed by each JVM's port string.
 */
package com.sydalia.javaperf.j2c.management.impl;

import com.sydalia.javaperf.j2c.management.CollectorAdmin;
import com.sydalia.javaperf.j2c.management.JVMAdmin;
import com.sydalia.javaperf.j2c.management.StatusDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollectorAdminImpl extends HostProcessAdminObjectImpl implements CollectorAdmin
{
    List statusDetails = new ArrayList();
    Map jvms = new HashMap();
    
    public CollectorAdminImpl(String host, String port)
    {
        super(host, port);
    }
    
        public Iterator getStatusDetails(){
            return statusDetails.iterator();   
        }
        
        public void addStatusDetail(StatusDetail detail){
            statusDetails.add(detail);
        }
        
        /**
         * JVMs are kept in a HashMap, so the iteration order is not defined.
         */
        public Iterator getJVMs(){
            return jvms.values().iterator();   
        }
        
        /**
         * Adding a JVM whose port is already present replaces the earlier entry.
         */
        public void addJVM(JVMAdmin jvmadmin){
            jvms.put(jvmadmin.getPort(),jvmadmin);
        }
        
        /**
         * Looks up by port string and returns null for an unknown port.
         */
        public JVMAdmin getJVM(String asId){
            return (JVMAdmin)jvms.get(asId);   
        }           
}
