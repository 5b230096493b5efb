/*
 * Stand-in for the WebSphere configuration service proxy (no registry serves it). It queries and
 * changes the in-memory configuration objects of its AdminClient. Changes apply at once: save and
 * discard only end the session. Only the members the program calls.
 */
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Unlike the real proxy, which calls the server's configuration service and keeps changes in the
 * session's workspace until save, this stub ignores every session and works directly on the list
 * of {ObjectName, parent, attributes} entries held by its AdminClient.
 */
public class ConfigServiceProxy {

    private final List objects;

    public ConfigServiceProxy(AdminClient adminClient) throws Exception {
        if (adminClient == null) {
            throw new Exception("no admin client");
        }
        this.objects = adminClient.configObjects;
    }

    /**
     * The objects of the pattern's type (and display name, if it has one) that lie under scope, or
     * anywhere when scope is null.
     */
    public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query) {
        String type = pattern.getKeyProperty(ConfigServiceHelper.TYPE);
        String name = pattern.getKeyProperty(ConfigServiceHelper.NAME);
        List found = new ArrayList();
        for (Iterator i = objects.iterator(); i.hasNext();) {
            ObjectName on = (ObjectName) ((Object[]) i.next())[0];
            if (type.equals(on.getKeyProperty(ConfigServiceHelper.TYPE))
                    && (name == null || name.equals(on.getKeyProperty(ConfigServiceHelper.NAME)))
                    && (scope == null || isUnder(on, scope))) {
                found.add(on);
            }
        }
        return (ObjectName[]) found.toArray(new ObjectName[found.size()]);
    }

    public Object getAttribute(Session session, ObjectName objectName, String name) throws Exception {
        for (Iterator i = attributes(objectName).iterator(); i.hasNext();) {
            Attribute attribute = (Attribute) i.next();
            if (attribute.getName().equals(name)) {
                return attribute.getValue();
            }
        }
        return null;
    }

    public void setAttributes(Session session, ObjectName objectName, AttributeList list) throws Exception {
        AttributeList attributes = attributes(objectName);
        for (Iterator i = list.iterator(); i.hasNext();) {
            Attribute attribute = (Attribute) i.next();
            for (int j = attributes.size() - 1; j >= 0; j--) {
                if (((Attribute) attributes.get(j)).getName().equals(attribute.getName())) {
                    attributes.remove(j);
                }
            }
            attributes.add(attribute);
        }
    }

    /**
     * Makes a configuration object of the given type under parent (top level when parent is null),
     * and adds its attributes to the list that the parent's attribute attributeName holds.
     */
    public ObjectName createConfigData(Session session, ObjectName parent, String attributeName, String type,
                                       AttributeList attributes) throws Exception {
        String name = null;
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            Attribute attribute = (Attribute) i.next();
            if (attribute.getName().equals("name") || attribute.getName().equals("displayName")) {
                name = String.valueOf(attribute.getValue());
            }
        }
        ObjectName on = new ObjectName(ConfigServiceHelper.createObjectName(null, type, name)
                + ",_Websphere_Config_Data_Id=" + objects.size());
        objects.add(new Object[]{on, parent, attributes});
        if (parent != null) {
            Object list = getAttribute(session, parent, attributeName);
            if (list == null) {
                list = new ArrayList();
                attributes(parent).add(new Attribute(attributeName, list));
            }
            ((List) list).add(attributes);
        }
        return on;
    }

    /**
     * This body is empty, whereas the real save commits the session's workspace to the
     * configuration repository.
     */
    public void save(Session session, boolean overwrite) throws Exception {
    }

    /**
     * This body is also empty, so nothing is rolled back, unlike the real discard, which drops the
     * session's unsaved changes.
     */
    public void discard(Session session) throws Exception {
    }

    private AttributeList attributes(ObjectName objectName) throws Exception {
        Object[] object = find(objectName);
        if (object == null) {
            throw new Exception("ADMG0007E: configuration object not found: " + objectName);
        }
        return (AttributeList) object[2];
    }

    private Object[] find(ObjectName objectName) {
        for (Iterator i = objects.iterator(); i.hasNext();) {
            Object[] object = (Object[]) i.next();
            if (object[0].equals(objectName)) {
                return object;
            }
        }
        return null;
    }

    private boolean isUnder(ObjectName on, ObjectName scope) {
        Object[] object = find(on);
        while (object != null && object[1] != null) {
            if (object[1].equals(scope)) {
                return true;
            }
            object = find((ObjectName) object[1]);
        }
        return false;
    }
}
