package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.shared.util.XMLReadSerializable;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Base class for the generic detector commands classes
 */
public abstract class AbstractCommand implements XMLReadSerializable, Cloneable {
    /**
     * Starts empty so a command whose element has no children, or whose child list comes back
     * null, still iterates safely in runChildren.
     */
    private AbstractCommand[] m_children = new AbstractCommand[0];
        
    /**
     * Filled from the element's non-output attributes in initMetaData; holds the templates that
     * preRun binds against the context.
     */
    protected ParamsMetaData m_paramsMetaData = new ParamsMetaData();
    //A flag indicating whether the current command runs once per instance of its parent
    //(the parent is a ForEachInstance, ScanProcesses or ScanServices command).
    protected boolean m_isInLoop = false;
    /**
     * Rebuilt from the templates on every preRun that decides to generate output, so if/unless
     * removal and ${...} binding never leak into the next instance. Stays null until that first
     * preRun, so getParam, hasRegex and getRegex need one first.
     */
    private Map<String, String> m_params;
    protected AbstractCommand m_parentCommand; 
    private OutputPropertiesMetaData m_outputPropertiesMetaData = new OutputPropertiesMetaData();
    /**
     * Cached compiled regex; getRegex recompiles only when the "regex" param text changes between
     * runs.
     */
    private Pattern m_regex = null;
    //identifier of the command, used for logging
    private String m_id;
    /**
     * -1 means no index, and then initID adds no "[i]" suffix.
     */
    private int m_commandChildIndex = -1;

    /**
     * preRun status codes. Only RUN_COMMAND runs run0 and the children; BIND_FAILED still lets
     * default output be written, and DO_NOT_RUN_COMMAND writes nothing.
     */
    protected static final int DO_NOT_RUN_COMMAND = 0;
    protected static final int RUN_COMMAND = 1;
    protected static final int DO_NOT_RUN_COMMAND_BIND_FAILED = 2;
    
    public static final String IF_PROPERTY = "if";
    public static final String UNLESS_PROPERTY = "unless";
    public static final String REGEX_PROPERTY = "regex";
    public static final String[] PROPERTIES_NAMES = new String[] 
                                            {IF_PROPERTY, UNLESS_PROPERTY, REGEX_PROPERTY}; 
    
    
    /**
     * The parent is set before init so that initID and subclass initMetaData overrides can read
     * it; subclasses must not depend on their own fields inside init, because init runs before
     * those fields are assigned.
     */
    public AbstractCommand(AbstractCommand parentCommand, 
                            Element commandElement, int commandChildIndex) 
        									throws GenericDetectorException{
    	
    	m_parentCommand = parentCommand;
    	m_commandChildIndex = commandChildIndex;
    	// Direct children of these loop commands repeat once per context instance in execute;
    	// deeper descendants do not.
    	if (parentCommand instanceof ForEachInstance || 
    			parentCommand instanceof ScanProcesses || 
    			parentCommand instanceof ScanServices){
    		this.m_isInLoop = true;
    	}else{
    		this.m_isInLoop = false;
    	}
        // This call is virtual, so overrides of initMetaData or initChildren run before the
        // subclass constructor body.
        init(commandElement);
    }
    
    /**
     * Inits the current command
     * @param commandElement
     * @throws GenericDetectorException
     */
    public void init(Element commandElement) throws GenericDetectorException{
        // The ID has to be set before the children are created, because each child builds its own
        // ID from its parent's.
        initID(commandElement);
        initMetaData(commandElement);
        // Children are built last, since their initMetaData may read this command's template
        // params (see AbstractScanFileChild).
        initChildren(commandElement);
    }
    
    /**
     * Used to specify weather a command should create new output property with
     * an empty value or not.
     */
    protected void setEnableEmptyOutputProperties(boolean enableEmptyOutputProperties){
        m_outputPropertiesMetaData.setEnableEmptyOutputProperties(enableEmptyOutputProperties);
    }

    
    /**
     * initialize the commands identifier sequence. if the command is the top level the the 
     * default identifier will be the command's name, otherwise the id will be the parent commands id
     * plus the current commands name and, if given, its child index.
     * 
     * e.g <Application> <PROCESS> <ID> <shell comm="XXXX"/> </ID> </PROCESS> </Application>
     * the shell command will have an identifier of the form "Application/PROCESS[i]/ID[j]/shell[k]" 
     * 
     * the identifier is to be used primarily for logging.
     */
    private void initID(Element commandElement) {
        
        String elementName = commandElement.getName();
        //will hold the ID value
        if (m_parentCommand == null){
            m_id =  elementName;
        }else{
            // For example, a parent ID "Application/PROCESS[0]" and child element "ID" at index 2
            // give "Application/PROCESS[0]/ID[2]".
            StringBuffer sb = new StringBuffer(m_parentCommand.getID()).append("/").append(elementName);
            if (m_commandChildIndex >= 0){
                sb.append("[").append(m_commandChildIndex).append("]");
            }
            m_id = sb.toString();
        }        
    }
    public String getID(){
        return m_id;
    }

    
    /**
     * Inits the the meta data of the command.
     * Goes over the command element attribute.
	 * If the attribute name is one of the expected properties for the command's output.
	 * Then adds the attribute to the list of expected output properties.
	 * Otherwise, adds it to the list of the command's params template.
     * @param commandElement
     */
    protected void initMetaData(Element commandElement){
        List<Attribute> AttributesList = XmlUtility.getAttributeList(commandElement);
        if (AttributesList != null){
            Iterator<Attribute> iterator = AttributesList.iterator();
            while (iterator.hasNext()){
                Attribute attribute = iterator.next();
                String attributeName = attribute.getName();
                String attributeValue = attribute.getValue();
                // Output names are matched case-insensitively; every other attribute, including
                // if, unless and regex, becomes a param template.
                if (isOutputAttribute(attributeName)){
                    m_outputPropertiesMetaData.addMetaData(attributeName, attributeValue);                   
                }else{
                    //by default we set the isCollection property to false
                    m_paramsMetaData.addMetaData(attributeName, attributeValue, false);
                }
            }
        }
    
    }
    
    /**
     * Indicates whether the given attribute name is one of the expected output properties.
     * @param attributeName
     * @return
     */
    protected boolean isOutputAttribute(String attributeName){
        boolean rc = false;
        // A linear scan is enough here because the list of output property names is a fixed, short
        // constant.
        for (int i = 0; i < OutputPropertiesMetaData.OUTPUT_PROPERTIES_NAMES.length; i++){
            if (attributeName.equalsIgnoreCase(OutputPropertiesMetaData.OUTPUT_PROPERTIES_NAMES[i])){
                rc = true;
                break;
            }
        }
        return rc;
    }
    
    protected void initChildren(Element commandElement) throws GenericDetectorException {
    	List<Element> commandChildren = XmlUtility.getChildren(commandElement);
    	if (commandChildren != null){
    		// The array is replaced only when the child list is non-null, so a null list keeps the
    		// empty default.
    		this.m_children = new AbstractCommand[commandChildren.size()];
        
    		for (int childIndex = 0; childIndex < commandChildren.size(); childIndex++){
    			Element childElement = commandChildren.get(childIndex);
    			// The child index passed here becomes part of the child's ID and is used by the
    			// factory to pick the constructor.
    			this.m_children[childIndex] = 
    				AbstractCommandFactory.getCommand(this, childElement, childIndex);
    		}
    	}
    }

    /**
     * return the commands children array
     * 
     * @return
     */
    protected AbstractCommand[] getChildren(){
        return this.m_children;
    }
    
    /**
     * Indicates weather the command has children or not.
     * @return
     */
    protected boolean hasChildren(){
        boolean rc = false;
        if (this.m_children != null){
            rc = this.m_children.length > 0;
        }
        return rc;
    }
    
   /**
     * A pre-run stage for the command. This stage includes checking 
     * the what we should do with the current command.
     * This is how it works:
     * 1) First, we should check whether the command should be run at all, 
     * or whether we should just put Default values 
     * (instead of actually getting values from the command).
     * The command should be run if it has a child command, 
     * OR it has an output, and the output property is still not in the context
     * unless it should override existing property, in which case it 
     * should be run and the default value shouldn't be taken.
     * 2) If we get RUN_COMMAND, then we bind the input properties,
     * that should appear in the params.
     * We get the value of the input properties from the context, 
     * and put their value in the params template.
     * If one of the input properties isn't in the context, 
     * then the command should not be run.
     * However, there is a special handling for params that represent a collection.
     * In that case, we do the binding for the declared input properties 
     * (the one we got values for), and shouldn't make the DO_NOT_RUN_COMMAND_BIND_FAILED 
     * status for the command, unless all the input properties didn't have their value resolved.
     * @return
     */
    protected int preRun(Context context, ProbesManager probesManager){
        // Only three outcomes are possible: RUN_COMMAND, DO_NOT_RUN_COMMAND, or
        // DO_NOT_RUN_COMMAND_BIND_FAILED.
        int rc = RUN_COMMAND;      
        
        boolean shouldGenerateOutput = shouldOutputProperties(context);        
        if (shouldGenerateOutput){
            // A fresh copy of the templates is required here, because the if/unless checks and
            // binding both change m_params.
            m_params = m_paramsMetaData.getTemplateParams();
            // When the if/unless check fails, binding is skipped and the status is
            // DO_NOT_RUN_COMMAND, so no default output is written.
            boolean validIfUnless = validateIfAndUnlessParams(context);
            if (validIfUnless){
                boolean bindSuccessful = bindInputPropertiesForParams(context);            
                if (!bindSuccessful){
                    rc = DO_NOT_RUN_COMMAND_BIND_FAILED;
                }
            }else{
                rc = DO_NOT_RUN_COMMAND;
            }
        }else{
            rc = DO_NOT_RUN_COMMAND;
        }
        return rc;                
    }
    
    /**
     * Handles the if and unless parameters of the command.
     * This is how it works:
     * The property named by the if parameter has to exist in the context,
     * and the property named by the unless parameter must not exist in the context.
     * The if and unless parameters are removed from the params once checked.
     * We're ignoring the collection property of the if/unless. we just need to know if
     * the property exists
     * @param context
     * @return
     */
    private boolean validateIfAndUnlessParams(Context context){
        boolean rc = true;
        // Only the names of the if and unless properties matter. A property that exists with any
        // value, even an empty one, counts as present.
        String ifParamValue = getParam(IF_PROPERTY);
        if (ifParamValue != null){
            String ifPropertyValue = context.getProperty(ifParamValue);
            if (ifPropertyValue == null){
                rc = false;
            }
            // The if param is removed even when the check fails, so subclasses never see if or
            // unless as a real parameter.
            m_params.remove(IF_PROPERTY);
        }
        //don't check if already failed 
        if (rc){
            // When the if check has already failed, the unless param is left in m_params. This
            // does no harm, because the command will not run.
            String unlessParamValue = getParam(UNLESS_PROPERTY);
            if (unlessParamValue != null){
                String unlessPropertyValue = context.getProperty(unlessParamValue);
                if (unlessPropertyValue != null){
                    rc = false;
                }
                m_params.remove(UNLESS_PROPERTY);
            }
        }
        return rc;
    }
    
    
    /**
     * Returns true if the behavior of the command should be running.
     * 
     * Checks the following:
     * If the command has children, then we should run the command.
     * Otherwise, we should look at it's output properties.
     * If the output property exists in the context and it doesn't have the override property.
     * then we should not run.
     * Note that there isn't an option of returning Default value here because,
     * if the output property exists and it's not overridable, then we don't 
     * want to give a Default value for the property.
     * In other words, if the property exists, we want to keep its value the same,
     * i.e. don't enter it with a Default value.
     * @param context the context of the current client.
     * @return
     */
    protected boolean shouldOutputProperties(Context context){
        boolean rc = false;
        // A command with children always runs, so that those children get their turn.
        if (hasChildren()){
            rc = true;
        }else{
            OutputPropertyMetaData[] outputPropertiesMetaData = m_outputPropertiesMetaData.getMetaData();    
            if (outputPropertiesMetaData != null){
                for (int i = 0; i < outputPropertiesMetaData.length; i++){
                    // One output property that may override, or one that is not yet in the
                    // context, is enough to run; with no output metadata and no children the
                    // command does not run.
                    if (outputPropertiesMetaData[i].getOverrideExistingProperty()){
                        rc = true;
                        break;
                    }else{
                        String propertyValue = context.getProperty(
                                outputPropertiesMetaData[i].getPropertyName());
                        if (propertyValue == null){
                            rc = true;
                            break;
                        }
                    }
                }
            }
        }
        return rc;
    }
    
    /**
     * Binds each of the parameters input properties with the corresponding property value. 
     * Goes over each of the params, and over the params' input properties list.
     * Gets the value of each property, and changes the param template accordingly.
     * Returns TRUE if all the properties were found 
     * (or it's a collection parameter with at least one element bound, which means 
     * the parameter is to run even if not all its properties exist in the context).
     * or FALSE if failed.
     * @param context
     * @return
     */
    private boolean bindInputPropertiesForParams(Context context){
        boolean rc = true;
        
        Iterator<Map.Entry<String, ParamMetaData>> paramsMetaDataIterator =
                                    m_paramsMetaData.getMetaDataIterator();
        // The loop stops at the first param that fails to bind, leaving the remaining params as
        // unbound templates.
        while (paramsMetaDataIterator.hasNext() && rc){
            Map.Entry<String, ParamMetaData> currEntry = paramsMetaDataIterator.next();
            String currParamName = currEntry.getKey();
            ParamMetaData currParamMetaData = currEntry.getValue();
            String[] currInputProperties = currParamMetaData.getInputProperties();
            boolean currIsCollection = currParamMetaData.isCollection();
                        
            // This value starts as the template. Each input property that resolves replaces all of
            // its ${name} occurrences.
            String currParamValue = m_params.get(currParamName);
            //go over all the params input properties
            for (int i = 0; i < currInputProperties.length; i++){
                String currInputProperty = currInputProperties[i];
                String currPropertyValue =  context.getProperty(currInputProperty);
                if (currPropertyValue == null){                    
                    //if we can't bind the current input property for the current param,
                    //then the command is to be run only if the param is collection param.
                    if (!currIsCollection){
                        rc = false;
                        break;
                    }
                }else{
                    //if we have a value
                    currParamValue = StringUtils.replaceAll(currParamValue,
                            "${" + currInputProperty + "}", currPropertyValue);
                }
            }
            
            //if the current param is a collection, we have to take care
            //of the individual elements returned from the properties binding
            if (currIsCollection){
                //keep only the elements of the collection that were bound
                //(i.e. don't contain the ${ symbol).
                boolean currParamBoundSuccessfully = false;
                StringBuffer paramFinalValueSB = new StringBuffer();
                // For example, "a/${X},b/${Y}" with only Y resolved to "2" becomes "b/2", and the
                // element still holding "${X}" is dropped.
                String[] paramsValues = StringUtils.stringToArray(currParamValue, ",");
                for (int i = 0; i < paramsValues.length; i++){
                    String currParamElementValue = paramsValues[i];
                    if (currParamElementValue.indexOf("${") == -1){
                        paramFinalValueSB.append(currParamElementValue).append(",");
                        currParamBoundSuccessfully = true;
                    }
                }
                // The method returns false at once when no element of the collection was bound.
                if (!currParamBoundSuccessfully){
                    //none of the individual values got bound
                    rc = false;
                    return rc;
                }
                // Removes the trailing comma; the buffer cannot be empty here because at least one
                // element was appended.
                currParamValue = paramFinalValueSB.substring(0, paramFinalValueSB.length() - 1);
            }           
            
            if (rc){
                // When binding fails, the partly bound value is not stored.
                m_params.put(currParamName, currParamValue);
            }
        }
        
       return rc;
    }
    
    /**
     * Binds each of the output parameter's input properties (for default value) 
     * with the corresponding property value.
     * Returns an array of the properties default values.
     * If one or more of an output property's input properties isn't found, 
     * then it defaultValue will be NULL.
     * Otherwise it's value will be the property's template, where ${P} is replaced with 
     * the property value.
     * @param context
     * @return String[] that contains the Default values of the command.
     */
    private String[] bindInputPropertiesForDefaultOutput(Context context){
        // One slot per output property; a null slot means there is no default for that property.
        String[] defaultValues = new String[m_outputPropertiesMetaData.getNumOfOutputProperties()];
        OutputPropertyMetaData[] outputPropertiesMetaData = m_outputPropertiesMetaData.getMetaData();
        for (int i = 0; i < outputPropertiesMetaData.length; i++){
            OutputPropertyMetaData currPropertyMetaData = outputPropertiesMetaData[i];
            String[] inputProperties = currPropertyMetaData.getInputPropertiesForDefaultValue();
            String currDefaultValue = currPropertyMetaData.getTemplateDefaultValue();
            //go over all the properties that should appear in the Default values template
            for (int j = 0; j < inputProperties.length; j++){
                String currInputProperty = inputProperties[j];
                String currInputPropertyValue = context.getProperty(currInputProperty);
                // If any input property is missing, the property's whole default value becomes
                // null, not a partly filled template.
                if (currInputPropertyValue == null){
                    currDefaultValue = null;
                    break;
                }
                currDefaultValue = StringUtils.replaceAll(currDefaultValue, "${" + currInputProperty + "}", 
                        currInputPropertyValue);
            }
            defaultValues[i] = currDefaultValue;
        }
        return defaultValues;
    }
    
    /**
     * @return Returns TRUE if the command has Default output or FALSE otherwise. 
     */
    private boolean hasDefaultOutput(){
        boolean hasDefaultOutput = m_outputPropertiesMetaData.hasDefaultOutput();
        return hasDefaultOutput;
    }
    
    protected ParamsMetaData getParamsMetaData(){
        return m_paramsMetaData;
    }
    
    protected OutputPropertiesMetaData getOutputPropertiesMetaData(){
        return m_outputPropertiesMetaData;
    }
    
    /**  
    * Runs the current command with the given context and probesManager of the target machine.
    * If the current command is of type ProbeCommand (subclass of AbstractProbeCommand),
    * then its probe params are prepared first (for every instance when in a loop)
    * and its probe is run.
    * Then, for every instance, the command is pre-run and either run or given its
    * Default output, the context is updated with the output and the children are run.
    * @param context the context of the current client.
    * @param probesManager ProbesManager for the target machine.
    */
    public void execute(Context context,
                        ProbesManager probesManager){        
        // Holds the status of the last instance processed. Each loop resets it, so it never
        // carries between the probe phase and the output phase.
        int rc = RUN_COMMAND;
        String targetHostName = probesManager.getTargetHostName();
        boolean probeRunOk = true;
        //this holds the number of "loops" we'd have to perform (if not in the loop, then this value is 1)
        int numOfLoops;
        
        // In a loop, the number of iterations is taken from the context's instance count; with
        // zero instances, nothing runs and no probe params are updated.
        if (m_isInLoop){
            numOfLoops = context.getNumOfInstances();
            context.resetInstanceCursor();
        }else{
            numOfLoops = 1;
        }

        // Probe commands go through two passes. The first pass gathers probe params for every
        // instance, then the probe runs once, and the second pass reads the result for each
        // instance.
        if (this instanceof AbstractProbeCommand){
            AbstractProbeCommand probeCommand = (AbstractProbeCommand)this;
            for (int i = 0; i < numOfLoops; i++){
                if (m_isInLoop){
                    context.nextInstance();
                }
                rc = probeCommand.preRun(context, probesManager);
                ADLogger.focalLogger.log(Level.FINER,
                                        "1005136",
                                        new Object[] {targetHostName, m_id, String.valueOf(rc)});
                //update the probe params only if we are actually going to run the command
                if (rc == RUN_COMMAND){
                    try{
                        // A GenericDetectorException here affects only the current instance; the
                        // loop continues with the next one.
                        rc = probeCommand.prepareProbeParams(context, probesManager);
                        ADLogger.focalLogger.log(Level.FINER,
                                                "1005137",
                                                new Object[] {m_id});
                    }catch (GenericDetectorException e){
                        ADLogger.focalLogger.log(Level.SEVERE,
                                                "1005143",
                                                new Object[] {m_id});
                        rc = DO_NOT_RUN_COMMAND;
                    }
                }
            }
            // The cursor is rewound so that the second pass walks the same instances from the
            // start.
            context.resetInstanceCursor();
            // If no instance added probe params, the probe is skipped, and the pass below still
            // runs on a null probe result.
            if (probeCommand.isProbeParamsEmpty()){
                ADLogger.focalLogger.log(Level.FINER,
                                        "1005142",
                                        new Object[] {m_id});
            }else{
                try {
                    probeCommand.runProbe(probesManager);
                } catch (ADException e) {
                    ADLogger.focalLogger.log(Level.WARNING,
                                            "1005119",
                                            new Object[] {probeCommand.getProbeMessageCode(),
                                            probesManager.getTargetHostName()},
                                            e);
                    // When the probe fails, no instance produces output, defaults or children for
                    // this command.
                    probeRunOk = false;
                }
            }
        }

        
        if (probeRunOk){
            for (int i = 0; i < numOfLoops; i++){

                CommandOutput commandOutput = null;
                if (m_isInLoop){
                    context.nextInstance();
                }
                // preRun runs again here even for probe commands, because m_params must be rebuilt
                // and bound for the instance now current.
                rc = preRun(context, probesManager);
                ADLogger.focalLogger.log(Level.FINER,
                                        "1005133",
                                        new Object[] {targetHostName, m_id, String.valueOf(rc)});
                //continue running only if pre-run status is OK
                if (rc == RUN_COMMAND){
                    //get the actual command output for the current instance
                    commandOutput = run0(targetHostName, probesManager.getTargetOSType(), 
                                                   context.getCurrInstanceIndex());
                    ADLogger.focalLogger.log(Level.FINER,
                                            "1005134",
                                            new Object[]{ targetHostName, m_id, 
                                            commandOutput});
                    //no result form the command, take the Default values
                    if (commandOutput == null || commandOutput.isEmpty()){
                        // A null or empty result falls back to the defaults; getDefaultOutput may
                        // itself return null when no defaults are declared.
                        commandOutput = getDefaultOutput(context,targetHostName);                
                        ADLogger.focalLogger.log(Level.FINER,
                                                "1005135",
                                                new Object[]{targetHostName, m_id, 
                                                commandOutput});
                    }
                }else if (rc != DO_NOT_RUN_COMMAND){
                    //if bind of values failed, then we might still want to enter Default values
                    //for the output properties of the current command
                    if (rc == DO_NOT_RUN_COMMAND_BIND_FAILED){
                        commandOutput = getDefaultOutput(context, targetHostName);
                        ADLogger.focalLogger.log(Level.FINER,
                                                "1005135",
                                                new Object[]{targetHostName, m_id, 
                                                commandOutput});
                    }
                }
                //update the context with the DEFAULT/ACTUAL RUN output properties
                if (commandOutput != null){
                    context.update(commandOutput);
                }
                
                //if we should've ran the command, then run its children now
                if (rc == RUN_COMMAND){
                    // Children run after the context update, so they can see this instance's
                    // output properties.
                    runChildren(context, probesManager);                
                }
                
                // Local properties are cleared on every iteration, even when the command did not
                // run, so nothing leaks to siblings or the next instance.
                clearLocalProperties(context);                 
                postRun();
            }
        }
    }
    
    /**
     * @return a new CommandOutput for the current command.
     */
    protected CommandOutput getNewCommandOutput(){
        CommandOutput commandOutput = new CommandOutput(m_outputPropertiesMetaData);
        return commandOutput;
    }
    
    /**
     * Executes all the child commands with the given context and probesManager.
     */
    protected void runChildren(Context context,
                                ProbesManager probesManager){
        for (int i = 0; i < this.m_children.length; i++){
            this.m_children[i].execute(context,probesManager);
        }
    }



    /** post-run stage */
    protected void postRun(){
    }
    
    /**
     * Runs the command and returns the result
     * of the command as a CommandOutput object.
     * @param targetHostName
     * @param targetOSType
     * @param currInstanceIndex
     * @return
     */
    protected abstract CommandOutput run0(String targetHostName, 
            String targetOSType, int currInstanceIndex);

    
    /**
     * Returns the parameter with the given name, from the set of input params.
     * If the parameter isn't found, then it returns NULL.
     * @param paramName
     * @return
     */
    protected String getParam(String paramName){
        String propertyValue = m_params.get(paramName);
        return propertyValue;
    }
    
    /**
     * Returns the parameter with the given name, from the set of input params.
     * If the parameter isn't found, then it returns the given default value.
     * @param paramName
     * @param defaultValue
     * @return
     */
    protected String getParam(String paramName, String defaultValue){
        String propertyValue = m_params.get(paramName);
        if (propertyValue == null){
            propertyValue = defaultValue;
        }
        return propertyValue;
    }
    
    protected String getTemplateParam(String paramName){
        String templateParam = m_paramsMetaData.getTemplateParam(paramName);
        return templateParam;
    }
    
    protected Map<String, String> getTemplateParams(){
        return new HashMap<String, String>(m_paramsMetaData.getTemplateParams());
    }
    
    /**
     * @return a CommandOutput of the Default values of the command.
     */
    protected CommandOutput getDefaultOutput(Context context, String targetHostName){
        // The fresh output is marked as default output before any values are added.
        CommandOutput commandOutput = getNewCommandOutput();
        commandOutput.setIsDefaultOutput();
        if (hasDefaultOutput()){  
            String[] defaultValues = bindInputPropertiesForDefaultOutput(context);
            OutputPropertyMetaData[] outputPropertyMetaData = m_outputPropertiesMetaData.getMetaData();
            for (int i = 0; i < outputPropertyMetaData.length; i++){
                String propertyName = outputPropertyMetaData[i].getPropertyName();
                //TODO: We need to verify that the property is per instance, otherwise we shouldn't take it.
                if (!outputPropertyMetaData[i].getOverrideExistingProperty() &&
                        context.getProperty(propertyName) != null){
                    // A property that already exists and may not be overridden keeps its value, so
                    // its default is nulled out.
                    defaultValues[i] = null;
                }
            }
            commandOutput.addCurrInstanceProperties(defaultValues);
        }else{
            // Returning null here, rather than an empty output, makes execute skip the context
            // update.
            commandOutput = null;
        }
        return commandOutput;
    }

    /**
     * Cloning isn't supported, always returns null.
     * @see Object#clone()
     */
    protected Object clone(){
        // Returning null means callers that copy commands cannot use clone.
        return null;
    }
    
    protected boolean hasRegex(){
        return m_params.containsKey(AbstractCommand.REGEX_PROPERTY);
    }

    protected Map<String, String> getClonedParams(){
        Map<String, String> newMap = new HashMap<String, String>();
        newMap.putAll(m_params);
        return newMap;
    }
    
    protected AbstractCommand getParent(){
        return m_parentCommand;
    }
    
    protected void addLocalOutputProperty(String localPropertyName, boolean isFile){
        OutputPropertyMetaData metaData = new OutputPropertyMetaData(localPropertyName, isFile);
        m_outputPropertiesMetaData.addMetaData(metaData);
    }
    
    protected void addParamMetaData(String paramName, String templateValue,
                                    boolean isCollection){
        m_paramsMetaData.addMetaData(paramName, templateValue, isCollection);
    }
    
    protected void setParamIsCollection(String paramName, boolean isCollection){
        m_paramsMetaData.setParamIsCollection(paramName, isCollection);
    }

    public String toString(){
        return m_id;
    }

    protected Pattern getRegex(){
        // Compared by pattern text, so a different param value is compiled with DOTALL and the
        // same value reuses the cached Pattern.
        String currRegexStr = (m_regex == null) ? null : m_regex.pattern();
        String newRegexStr = m_params.get(REGEX_PROPERTY);
        if (newRegexStr == null){
            // When the current params have no regex, the cache is cleared.
            m_regex = null;
        }else{
            //if there isn't a regexStr compiled yet or if we have a new regexStr then we recomplie it
            if (currRegexStr == null || !newRegexStr.equals(currRegexStr)){
                m_regex = Pattern.compile(newRegexStr, Pattern.DOTALL);
            }
        }
        return m_regex;
    }
    
    /**
     * If a regex pattern exists, then returns an array of all the fields 
     * in the given stringToParse that match the regex pattern.
     * Else, returns an array with the given string, or null if the string is null. 
     */
    protected static String[] parseByRegexPattern(String stringToParse, 
                                                Pattern regexPattern){
        String[] matchingOccurences = null;
        if (regexPattern != null){
            matchingOccurences = StringUtils.parseByRegexPattern(stringToParse, regexPattern);
        }else if (stringToParse != null){
            // With no regex, the whole string becomes the single element of the returned array.
            matchingOccurences = new String[] {stringToParse};
        }
        return matchingOccurences;
    }
    
    /**
     * A command can have a set of local properties that should be deleted 
     * from the context once the command is finished, so they don't remain
     * in the context for the commands that run afterwards.
     * Subclasses return the names of those properties here.
     * @return
     */
    protected String[] getLocalProperties(){
        // The default null means the command has no local properties to clear.
        return null;
    }
    
    /**
     * Clears the command's local properties from the context. 
     * If the command has local properties, then it deletes them from the context
     * @param context
     */
    private void clearLocalProperties(Context context){
        String[] localProperties = getLocalProperties();
        if (localProperties != null){
            context.removeLocalProperties(localProperties);
        }       
    }
}
