package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.shared.util.ReflectionUtils;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * Base class for the generic detectors commands factory.
 * The role of this class is to provide a method for getting the corresponding
 * Abstract command object given an Element
 */
public abstract class AbstractCommandFactory {
    
    /**
     * Constructor parameter classes are cached lazily; they resolve to AbstractCommand.class and
     * Element.class.
     */
    private static Class cachedAbstractCommandClass = null;
    private static Class cachedElementClass = null;

    /**
     * Returns an AbstractCommand subclass instance that corresponds
     * to the given Element.
     * @param parentCommand - the command that this command is a child of
     * @param commandElement - the command element in the xml
     * @param commandChildIndex - the index of the command among its parent's children
     * @return corresponding AbstractCommand object of the given commandElement
     * @throws GenericDetectorException
     */
    public static AbstractCommand getCommand(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) 
            throws GenericDetectorException {
        String xmlCommandName = commandElement.getName();
        // The element name picks the class: for example, "scanFiles" maps to the class ScanFiles
        // in the generic package.
        String commandName = getCommandName(xmlCommandName);
        String genericPackageName = "com.sydalia.autodiscovery.detectors.generic";
        String commandClassName = 
            genericPackageName + "." + commandName;
        
        try {
            Class[] parameterTypes = 
                new Class[]{cachedAbstractCommandClass != null ? cachedAbstractCommandClass : (cachedAbstractCommandClass = new AbstractCommand[0].getClass().getComponentType()), 
                			cachedElementClass != null ? cachedElementClass : (cachedElementClass = new Element[0].getClass().getComponentType()),
                			Integer.TYPE};
            // Every command class must have a public constructor taking (AbstractCommand, Element,
            // int).
            AbstractCommand command =
                    (AbstractCommand) ReflectionUtils.createObject(
                            commandClassName,
                            parameterTypes,
                            new Object[]{parentCommand, commandElement,new Integer(commandChildIndex)});
            return command;
        } catch (Exception e) {
            // Any reflection failure, including a missing class or constructor, is rethrown as a
            // runtime exception, not the declared checked one.
            throw new GenericDetectorRuntimeException(
                    1,
                    "Failed to create command " + commandName +
                    ". Make sure this command is valid", e);
        }
                    
    }
    
    /**
    * Returns an AbstractCommand subclass instance that corresponds
    * to the given Element. The command constructor isn't provided with the child index.
    * @param parentCommand - the command that this command is a child of
    * @param commandElement - the command element in the xml
    * @return corresponding AbstractCommand object of the given commandElement
    * @throws GenericDetectorException
    */
    	public static AbstractCommand getCommand(AbstractCommand parentCommand, Element commandElement) 
            throws GenericDetectorException {
    		// An index of -1 means the child's ID carries no "[i]" suffix.
    		AbstractCommand command = getCommand(parentCommand, commandElement, -1);
    		return command;
    	}
    /**
     * Returns the command name for the given xmlCommandName,
     * i.e. the xmlCommandName with its first character in upper case.
     * @param xmlCommandName
     * @return
     */
    private static String getCommandName(String xmlCommandName){
        // An empty element name would throw here; XML element names are never empty.
        String commandNameFirstCharStr = EnhancedString.upper(xmlCommandName.substring(0,1));
        String restOfCommandName = xmlCommandName.substring(1);
        String commandName = commandNameFirstCharStr + restOfCommandName;
        return commandName;
    }

}
