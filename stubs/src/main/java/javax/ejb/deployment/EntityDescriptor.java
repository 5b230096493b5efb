/*
 * Stand-in for javax.ejb.deployment.EntityDescriptor of the EJB 1.0 API (no registry serves
 * that package): the serialized descriptor of an entity bean.
 */
package javax.ejb.deployment;

public class EntityDescriptor extends DeploymentDescriptor {
}
