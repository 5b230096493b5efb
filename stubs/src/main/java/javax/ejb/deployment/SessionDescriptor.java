/*
 * Stand-in for javax.ejb.deployment.SessionDescriptor of the EJB 1.0 API (no registry serves
 * that package): the serialized descriptor of a session bean. Only the members the program calls.
 */
package javax.ejb.deployment;

public class SessionDescriptor extends DeploymentDescriptor {
    /** 1 for a stateful bean, 0 for a stateless one */
    protected int stateManagementType;

    public int getStateManagementType() {
        return stateManagementType;
    }
}
