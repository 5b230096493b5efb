package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * <p>
 * Title: Permission Abstract Components Loader
 * </p>
 * <p>
 * Description: Abstract class that loads abstract permission components from xml definition files
 * </p>
 */

public abstract class PermissionAbstractComponentsLoader {
    private static final String IMPORT = "import";
    protected static final String PERMISSIONS_DEFINITIONS_PATH = "/registry/products/infrastructure/roles/permissions/definitions/";

    private HashMap<String, PermissionAbstractComponent> m_permissionAbstractComponents;

    /*
     * constructor
     */
    protected PermissionAbstractComponentsLoader() throws PssInternalException {
        // load() runs from the constructor, before any subclass constructor body; the abstract
        // getters it calls must not depend on subclass fields.
        load();
    }

    /*
     * get the present components of an xml folder path in the registry
     */
    protected abstract String getComponentsLoadPathSuffix();

    /*
     * get the class of the abstract component
     */
    protected abstract Class<?> getAbstractComponentClass();

    /*
     * get an instance of 'any' component
     */
    protected abstract PermissionAbstractComponent getAny();

    /*
     * get the name of the component in the xml definition
     */
    protected abstract String getComponentName();

    /*
     * get a component value
     */
    protected PermissionAbstractComponent get(String value) {
        // Lookups are case-insensitive: both the ANY tag check and the map key use the upper-cased
        // value, so "any" and "Any" both return getAny().
        if (EnhancedString.upper(value).equals(PermissionKey.ANY_TAG)) {
            return getAny();
        }
        else {
            // Returns null when the value was never loaded. Keys are stored as getValue() returned
            // them, so they only match if that value is already upper case.
            return m_permissionAbstractComponents.get(EnhancedString.upper(value));
        }
    }

    /*
     * load the abstract components from xml definition files
     */
    private void load() throws PssInternalException {
        m_permissionAbstractComponents = new HashMap<String, PermissionAbstractComponent>();
        // Each child of the loaded tree is treated as one technology definitions file; its element
        // name is used as the source of the components in it.
        Element technologiesDefinitions = QuickRegistry.getTree(new StringBuffer().append(PERMISSIONS_DEFINITIONS_PATH)
                .append(getComponentsLoadPathSuffix()).toString());
        for (Object technologyDefinitions : technologiesDefinitions.getChildren()) {
            addTechnologyDefinitions((Element) technologyDefinitions);
        }
    }

    /*
     * add a new technology file definition to the abstract components
     */
    @SuppressWarnings("unchecked")
    private void addTechnologyDefinitions(Element technologyDefinitions) throws PssInternalException {
        String source = technologyDefinitions.getName();
        // Imports are resolved first so the imported elements are in place when the component
        // children are read below.
        addImports(technologyDefinitions);
        for (Object technologyDefinition : technologyDefinitions.getChildren(getComponentName())) {
            add((Element) technologyDefinition, source);
        }
    }

    /*
     * add imports in a technology definitions file, remove the imports from the file and add the imported components
     * instead
     */
    @SuppressWarnings("unchecked")
    private void addImports(Element technologyDefinitions) throws PssInternalException {
        LinkedList<Element> importedComponents = new LinkedList<Element>();
        // Each import names a technology code and, under the attribute named by
        // getComponentName(), the component to copy from that technology.
        for (Object importDecleration : technologyDefinitions.getChildren(IMPORT)) {
            String source = ((Element) importDecleration).getAttributeValue("technology-code");
            String importedComponent = ((Element) importDecleration).getAttributeValue(getComponentName());
            addImportedComponent(source, importedComponent, importedComponents);
        }
        // The import declarations are dropped and the imported elements are appended, so later
        // reads of this tree see components rather than imports.
        technologyDefinitions.removeChildren(IMPORT);
        technologyDefinitions.addContent(importedComponents);
    }

    /*
     * add a component from one definitions to another
     */
    @SuppressWarnings("unchecked")
    private void addImportedComponent(String source, String importedComponentName,
                                      LinkedList<Element> importedComponents) throws PssInternalException {
        // The source technology tree is read from the same suffix path, with the technology code
        // appended as a sub-path.
        Element sourceTechnology = QuickRegistry.getTree(new StringBuffer().append(PERMISSIONS_DEFINITIONS_PATH)
                .append(getComponentsLoadPathSuffix()).append("/").append(source).toString());
        Element importedComponent = null;
        for (Object component : sourceTechnology.getChildren(getComponentName())) {
            String componentName = ((Element) component).getAttributeValue("name");
            // Matching by name is exact and case-sensitive, and only the first match is taken; a
            // component without a name attribute gives a NullPointerException here.
            if (componentName.equals(importedComponentName)) {
                importedComponent = (Element) component;
                break;
            }
        }
        if (importedComponent == null) {
            // A missing import is fatal for the whole load, since the exception propagates out of
            // the constructor.
            throw new InfraException(null, new StringBuffer().append("failed importing '").append(importedComponentName).append("' from '").append(
                    source).append("', value not found").toString());
        }
        // detach() removes the element from the source tree so it can be added to another parent;
        // JDOM refuses content that still has a parent.
        importedComponents.add((Element) importedComponent.detach());
    }

    /*
     * add a new abstract component from xml definition
     */
    private void add(Element component, String source) throws PssInternalException {
        try {
            /*
             * create the component instance
             */
            Object newInstance = createInstance(component, source);
            // An instance that is not a PermissionAbstractComponent is skipped with no error.
            if (!(newInstance instanceof PermissionAbstractComponent)) {
                return;
            }
            PermissionAbstractComponent permissionAbstractComponentInstance = (PermissionAbstractComponent) newInstance;
            /*
             * check if the component was already loaded
             */
            String value = permissionAbstractComponentInstance.getValue();
            // The first definition of a value is the one kept and synced to the DB; later
            // duplicates from other files only add their source and extra data.
            PermissionAbstractComponent alreadyDefined = m_permissionAbstractComponents.get(value);
            /*
             * is the component not already defined?
             */
            if (alreadyDefined == null) {
                /*
                 * sync to DB
                 */
                permissionAbstractComponentInstance.syncToDb();
                /*
                 * add the abstract component to local list
                 */
                m_permissionAbstractComponents.put(permissionAbstractComponentInstance.getValue(), permissionAbstractComponentInstance);
            }
            /*
             * component seen before
             */
            else {
                /*
                 * add the current source
                 */
                alreadyDefined.addSource(source);
                /*
                 * copy additional data
                 */
                alreadyDefined.copyAdditionalData(permissionAbstractComponentInstance);
            }
        }
        catch (Exception e) {
            // Any failure, including reflection and DB sync errors, is wrapped with the element
            // name as context.
            throw new InfraException(e, new StringBuffer().append("failed loading '").append(component.getName()).append("' class.").toString());
        }
    }

    /*
     * create a new instance of a component class
     */
    private Object createInstance(Element component, String source) throws Exception {
        Class<?> permissionAbstractComponent = getAbstractComponentClass();
        // The component class must have a public (Element, String) constructor; otherwise
        // getConstructor throws and the component fails to load.
        Object newInstance = permissionAbstractComponent.getConstructor(new Class[] { Element.class, String.class }).newInstance(new Object[] {
                component, source });
        return newInstance;
    }

    /*
     * get components
     */
    protected Collection<PermissionAbstractComponent> getComponents() {
        // This is a live view of the map, not a copy.
        return m_permissionAbstractComponents.values();
    }

    /*
     * test
     */
    public static void main(String[] args) throws PssInternalException {
        PermissionTypes.getPermissionByValue("administrate", true);
        PermissionOperations.getOperationByValue("explain", true);
    }

}
