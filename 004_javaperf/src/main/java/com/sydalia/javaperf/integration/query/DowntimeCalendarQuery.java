package com.sydalia.javaperf.integration.query;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Runs the predefined query GetDowntimeCalendarForInstance from in_je_predefined_queries.xml and
 * turns each result row into a DowntimeCalendar whose fields are parsed from text columns.
 * processResults rebuilds the calendars list from the response rowset, and getCalendars exposes
 * that list, which reflects the most recently processed response.
 */
public class DowntimeCalendarQuery extends InfrastructureQuery {

    private static final String CUSTOM_PREDEFINED_QUERIES = "in_je_predefined_queries.xml";

    /**
     * Rebuilt by each processResults call; holds only the rows that parsed fully.
     */
    private ArrayList calendars = new ArrayList();

    public DowntimeCalendarQuery() {
        super(CUSTOM_PREDEFINED_QUERIES, "GetDowntimeCalendarForInstance");
    }

    /**
     * If the root has no rowset, getChild returns null and a NullPointerException is thrown before
     * the list is cleared, so the previous calendars remain.
     */
    protected void processResults(Document doc) throws InfrastructureQueryException {

        Iterator i = doc.getRootElement().getChild("rowset").getChildren("row").iterator();

        calendars.clear();

        String instanceID, startTime, endTime, indrId, updateTime, createTime, isDeleted;
        Element row;
        while (i.hasNext()) {
            row = (Element) i.next();
            instanceID = row.getChildText("INDC_INCE_ID");
            startTime = row.getChildText("INDC_START_TIME");
            endTime = row.getChildText("INDC_END_TIME");
            indrId = row.getChildText("INDC_INDR_ID");
            updateTime = row.getChildText("INDC_UPDATE_TIME");
            createTime = row.getChildText("INDC_CREATE_TIME");
            isDeleted = row.getChildText("INDC_DELETED");

            DowntimeCalendar dc = new DowntimeCalendar();

            // A new formatter per row, with the pattern year-month-day and 24-hour time; every
            // date column must match it.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // A ParseException from any date drops the whole row after printing its trace. A
                // missing or non-numeric INDC_INCE_ID or INDC_INDR_ID throws
                // NumberFormatException, and a missing date column throws NullPointerException;
                // neither is caught here, so processing ends with only the earlier rows kept.
                dc.instanceId = Integer.parseInt(instanceID);
                dc.startTime = df.parse(startTime);
                dc.endTime = df.parse(endTime);
                dc.indrId = Integer.parseInt(indrId);
                dc.updateTime = df.parse(updateTime);
                dc.createTime = df.parse(createTime);
                // True for "T" or "t" only, false for any other text; a missing INDC_DELETED
                // column throws NullPointerException.
                dc.isDeleted = isDeleted.equalsIgnoreCase("T");
                calendars.add(dc);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }
    }

    /**
     * Iterates the live list, so a later processResults call, which clears and refills it,
     * invalidates an iterator still in use.
     */
    public Iterator getCalendars() {
        return calendars.iterator();
    }

    /**
     * Has no setters; only processResults fills the fields, directly, and rows that fail parsing
     * are never added, so listed calendars have every field set.
     */
    public class DowntimeCalendar {
        private int instanceId = 0;
        private Date startTime = null;
        private Date endTime = null;
        private int indrId = 0;
        private Date updateTime = null;
        private Date createTime = null;
        private boolean isDeleted = false;

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(getClass().getName() + " {\n");
            sb.append("    instanceId: " + instanceId + "\n");
            sb.append("    startTime: " + startTime + "\n");
            sb.append("    endTime: " + endTime + "\n");
            sb.append("    indrId: " + indrId + "\n");
            sb.append("    updateTime: " + updateTime + "\n");
            sb.append("    createTime: " + createTime + "\n");
            sb.append("    isDeleted: " + isDeleted + "\n");
            sb.append("}\n");
            return sb.toString();
        }

        /**
         * @return Returns the instanceId.
         */
        public int getInstanceId() {
            return instanceId;
        }

        /**
         * @return Returns the startTime.
         */
        public Date getStartTime() {
            return startTime;
        }

        /**
         * @return Returns the endTime.
         */
        public Date getEndTime() {
            return endTime;
        }

        /**
         * @return Returns the indrId.
         */
        public int getIndrId() {
            return indrId;
        }

        /**
         * @return Returns the updateTime.
         */
        public Date getUpdateTime() {
            return updateTime;
        }

        /**
         * @return Returns the createTime.
         */
        public Date getCreateTime() {
            return createTime;
        }

        /**
         * @return Returns the isDeleted flag.
         */
        public boolean isDeleted() {
            return isDeleted;
        }
    }
}
