/*
 * A mutable bean of five fields, all null until set, read and written through plain getters and
 * setters that check nothing.
 */
package com.sydalia.javaperf.j2c.management.impl;

import com.sydalia.javaperf.j2c.management.StatusDetail;
import com.sydalia.javaperf.j2c.plugin.StatusColor;

/**
 * A status message as the command plug-in builds it or a broker reads it back.
 */
public class StatusDetailImpl implements StatusDetail
{
    protected String id;
    protected String code;
    protected String description;
    /**
     * Kept as a string; no format is parsed or checked here.
     */
    protected String time;
    /**
     * A StatusColor, the same type JVMAdminImpl compares against GREEN to decide whether it is
     * active.
     */
    protected StatusColor severity;

        public String getId(){
            return id;
        }
        public void setId(String id){
            this.id = id;
        }
        public String getCode(){
            return code;
        }
        public void setCode(String code){
            this.code = code;
        }
        public String getDescription(){
            return description;
        }
        public void setDescription(String description){
            this.description = description;
        }
        public String getTime(){
            return time;
        }
        public void setTime(String time){
            this.time = time;
        }
        public StatusColor getSeverity(){
            return severity;
        }
        public void setSeverity(StatusColor severity){
            this.severity = severity;
        }
}
