/*
 * Base class for any administered process identified by host and port. It holds a status and a set
 * of configurators keyed by their getType value. commit is all-or-nothing at the validation stage:
 * it validates every configurator before committing any of them, so one invalid configurator stops
 * the whole commit before anything is written.
 */
package com.sydalia.javaperf.j2c.management.impl;

import com.sydalia.javaperf.j2c.management.HostProcessAdminObject;
import com.sydalia.javaperf.j2c.management.configurator.Configurator;
import com.sydalia.javaperf.j2c.plugin.StatusColor;
import com.sydalia.javaperf.util.StringUtilities;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class HostProcessAdminObjectImpl
    implements HostProcessAdminObject
{
    protected String host;
    protected String port;
    protected StatusColor status;
    protected Map configurators;
    
    public HostProcessAdminObjectImpl(String host, String port)
    {
        configurators = new HashMap();
        this.host = host;
        // A null host is kept as null; getName then yields "null:" followed by the port, because
        // StringBuffer.append writes null as "null".
        if(this.host != null)
                this.host = StringUtilities.lower(this.host);
        this.port = port;
    }

    public String getHost(){
        return host;   
    }   
    
        protected void setHost(String host){
            this.host = host;   
        }
        
        public String getPort(){
            return port;   
        }
        
        public StatusColor getStatus() {
            return status;   
        }
        
        public void setStatus(StatusColor status){
            this.status = status;   
        }
        
        public String getName(){
            return (new StringBuffer()).append(getHost()).append(":").append(getPort()).toString();   
        }
        
        public Configurator getDefaultConfigurator() {
            return (Configurator)configurators.get("default");   
        }
        
        public Configurator getConfigurator(String asName) {
            return (Configurator)configurators.get(asName);   
        }
        
        /**
         * Null is ignored. A configurator whose type is already present replaces the old one, so
         * each host has at most one configurator per type.
         */
        public void addConfigurator(Configurator c){
            if(c != null)
                configurators.put(c.getType(),c);   
        }
        
        public Iterator getConfigurators(){
            return configurators.values().iterator();   
        }
        
        /**
         * The first loop must finish before the second begins, so that a ValidationException
         * leaves every configurator uncommitted. A failure during the commit loop still leaves
         * earlier configurators committed. The order in both loops follows the HashMap.
         */
        public void commit(File configDir)
            throws Exception
        {
            Iterator i;
            for(i = getConfigurators(); i.hasNext();)
            {
                Configurator c = (Configurator)i.next();
                c.validate();
            }

            for(i = getConfigurators(); i.hasNext();)
            {
                Configurator c = (Configurator)i.next();
                c.commit(configDir);
            }

        }
}
