package com.sydalia.javaperf.j2c.management.impl;

import com.sydalia.javaperf.j2c.management.JVMAdmin;
import com.sydalia.javaperf.j2c.plugin.StatusColor;

/**
 * Admin object for a JVM known to the collector; it is active while a logger connection of the
 * collector names it, which the command plug-in marks GREEN.
 */
public class JVMAdminImpl extends HostProcessAdminObjectImpl implements JVMAdmin
{
    /**
     * Null until setId.
     */
    protected String id;

    public JVMAdminImpl(String host, String port)
    {
        super(host, port);
    }

        public String getId(){
            return id;
        }

        public void setId(String id){
            this.id = id;
        }

        /**
         * Only an exact GREEN counts as active; a null or any other status means inactive.
         */
        public boolean isActive(){
            return StatusColor.GREEN.equals(status);
        }
}
