/*
 * Stand-in for javax.ejb.deployment.DeploymentDescriptor of the EJB 1.0 API (no registry serves
 * that package). An EJB 1.0 jar holds each bean's descriptor as a serialized object (.ser);
 * the detector reads it back and calls these getters. Only the members the program calls.
 */
package javax.ejb.deployment;

import java.io.Serializable;

import javax.naming.Name;

public class DeploymentDescriptor implements Serializable {
    protected String enterpriseBeanClassName;
    protected String homeInterfaceClassName;
    protected String remoteInterfaceClassName;
    protected Name beanHomeName;

    public String getEnterpriseBeanClassName() {
        return enterpriseBeanClassName;
    }

    public String getHomeInterfaceClassName() {
        return homeInterfaceClassName;
    }

    public String getRemoteInterfaceClassName() {
        return remoteInterfaceClassName;
    }

    public Name getBeanHomeName() {
        return beanHomeName;
    }
}
