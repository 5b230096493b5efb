package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public class SetProperty extends AbstractCommand implements ProbeCommandChild {

    public static final String NAME = "name";
    public static final String VALUE = "value";
    
    public static final String CASE = "case";
    public static final String UPPER_CASE = "upper";
    public static final String LOWER_CASE = "lower";
    public static final String EXECT_CASE = "exect";


    public SetProperty(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
        super(parentCommand, commandElement, commandChildIndex);
        //In general, don't generate any property which has an empty value.
        //In our case we actually want to generate a property with empty value,
        //when it comes to SetProperty - so the user can "clear" a property.
        //That's what we do here:
        setEnableEmptyOutputProperties(true);
    }

    /**
     * Makes "name" an output attribute, so it names the property that is set, while "outProperty"
     * is not one for this command.
     */
    protected boolean isOutputAttribute(String attributeName) {

        boolean isOutputAttribute;
        if (attributeName.equals(NAME)){
            isOutputAttribute = true;
        }
        else if(attributeName.equals("outProperty")){
            isOutputAttribute = false;
        }
        else{
            isOutputAttribute = super.isOutputAttribute(attributeName);
        }

        return isOutputAttribute;
    }

    /**
     * The value may be lowercased or uppercased; any other case value, including "exect", leaves
     * it as given.
     */
    public CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex){

        // A null value is still added here, since empty output properties are allowed for this
        // command.
        CommandOutput commandOutput = getNewCommandOutput();
        String propertyValue = getParam(VALUE);
        String propertyCase = getParam(CASE);
        
        //Transform to upper / lower case
        if(propertyCase!=null) {
            if (propertyCase.equals(LOWER_CASE))
                propertyValue=EnhancedString.lower(propertyValue);
            else if (propertyCase.equals(UPPER_CASE))
                propertyValue=EnhancedString.upper(propertyValue);
        }
        
        
        commandOutput.addCurrInstanceProperty(propertyValue);
        return commandOutput;
    }

    /**
     * Probe parameters are left unchanged when this runs under a probe command.
     */
    public void updateProbeParams(ProbeParams probeParams) {
        //Currently not used
    }
}
