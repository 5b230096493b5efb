/*
 * Stand-in for the WebSphere application server's PMI API (no registry serves it, and the server is
 * not rebuilt here). Only the members the program calls.
 */
package com.ibm.websphere.management;

import java.util.Set;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.QueryExp;

/** The server's local admin service: the MBeans of the process it runs in. */
public interface AdminService {

    Set queryNames(ObjectName name, QueryExp query);

    Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws JMException;
}
