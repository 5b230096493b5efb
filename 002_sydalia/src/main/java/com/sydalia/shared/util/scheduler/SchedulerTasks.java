/*
 * Builds one SchedulerTask for each child element of a scheduler configuration, kept in document
 * order. getList hands out the live list itself, so changes made through it change this object.
 */
package com.sydalia.shared.util.scheduler;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * The tasks of a product's scheduler configuration, one for each child element.
 */
class SchedulerTasks {

    private LinkedList<SchedulerTask> m_tasks = new LinkedList<SchedulerTask>();

    /**
     * An exception while building any child stops construction, so no partial task list is kept.
     */
    SchedulerTasks(Element config) throws PssInternalException {
        for (Element task : XmlUtility.getChildren(config)) {
            m_tasks.add(new SchedulerTask(task));
        }
    }

    int getSize() {
        return m_tasks.size();
    }

    LinkedList<SchedulerTask> getList() {
        return m_tasks;
    }
}
