/*
 * Turns command-line parameters into an action configuration request for alert metrics and passes
 * it to a ConfigureActionsOperator. AdditionalInitAndValidateParameters must run first: it reads
 * and validates the action type, then only the parameters that type needs, and sets the shared
 * flags m_isMomOrSnmp and m_isSecondActionDefined. performAction then relies on those fields.
 * buildParameters picks a row template per action through getFirstActionTemplate or
 * getSecondActionTemplate, and getActionsList copies that template into one row per
 * technology/metric group. The mom and snmp types carry one action with no level or reoccurrence,
 * while the other types may add a second action.
 */
package com.sydalia.alerts.settings.cli.actions;

import com.sydalia.alerts.settings.cli.parameters.ActionAlertLevelParameter;
import com.sydalia.alerts.settings.cli.parameters.ActionAlertReoccurrenceParameter;
import com.sydalia.alerts.settings.cli.parameters.ActionEmailAddressParameter;
import com.sydalia.alerts.settings.cli.parameters.ActionEmailContentParameter;
import com.sydalia.alerts.settings.cli.parameters.ActionInformMomSnmpLevelChangingParameter;
import com.sydalia.alerts.settings.cli.parameters.ActionMessageTextParameter;
import com.sydalia.alerts.settings.cli.parameters.ActionProgramParameter;
import com.sydalia.alerts.settings.cli.parameters.ActionProgramServerParameter;
import com.sydalia.alerts.settings.cli.parameters.ActionTypeParameter;
import com.sydalia.alerts.settings.cli.parameters.SecondActionAlertLevelParameter;
import com.sydalia.alerts.settings.cli.parameters.SecondActionAlertReoccurrenceParameter;
import com.sydalia.alerts.settings.cli.parameters.SecondActionEmailAddressParameter;
import com.sydalia.alerts.settings.cli.parameters.SecondActionEmailContentParameter;
import com.sydalia.alerts.settings.cli.parameters.SecondActionMessageTextParameter;
import com.sydalia.alerts.settings.cli.parameters.SecondActionProgramParameter;
import com.sydalia.alerts.settings.cli.parameters.SecondActionProgramServerParameter;
import com.sydalia.alerts.settings.operators.ActionRowContainer;
import com.sydalia.alerts.settings.operators.ConfigureActionsOperator;
import com.sydalia.alerts.settings.operators.OperatorInterface;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Include all Kinds of actions configuration logic, both for mom/snmp 
 * and non-mom/snmp and one and two actions.
 */
public class ConfigureActionsAction extends AbstractCliAction
{
    /**
     * Action types constants.
     */
    public static final String MOM_ACTION_TYPE = "mom";
    /**
     * Only mom and snmp take the single-parameter path in initParametersByActionType; scom,
     * message, mail and program all go through initNonMomSnmpParameters.
     */
    public static final String SCOM_ACTION_TYPE = "scom";
    public static final String SNMP_ACTION_TYPE = "snmp";
    public static final String MESSAGE_ACTION_TYPE = "message";
    public static final String PROGRAM_ACTION_TYPE = "program";
    public static final String MAIL_ACTION_TYPE = "mail";

    /**
     * Set by AdditionalInitAndValidateParameters; its original value selects both templates and
     * the single ACTIONS entry.
     */
    private ActionTypeParameter m_action; 
    private ActionAlertLevelParameter m_levelParameter;
    /**
     * Second level and reoccurrence are created only for types other than mom and snmp; the second
     * mail, message and program fields are created only when m_isSecondActionDefined is true.
     */
    private SecondActionAlertLevelParameter m_secondLevelParameter;
    private ActionAlertReoccurrenceParameter m_reoccurrenceParameter;
    private SecondActionAlertReoccurrenceParameter m_secondReoccurrenceParameter;
    /**
     * Created and validated only for mom and snmp.
     */
    private ActionInformMomSnmpLevelChangingParameter m_informMomSnmpParameter;
    private ActionEmailAddressParameter m_emailAddressParameter;
    private SecondActionEmailAddressParameter m_secondEmailAddressParameter;
    private ActionEmailContentParameter m_emailContentParameter;
    private SecondActionEmailContentParameter m_secondEmailContentParameter;
    private ActionMessageTextParameter m_messageTextParameter;
    private SecondActionMessageTextParameter m_secondMessageTextParameter;
    private ActionProgramParameter m_programParameter;
    private SecondActionProgramParameter m_secondProgramParameter;
    private ActionProgramServerParameter m_programServerParameter;
    private SecondActionProgramServerParameter m_secondProgramServerParameter;
    /**
     * True only when both the second level and the second reoccurrence are defined for a type
     * other than mom or snmp; it gates both the second parameter reads and the second set of rows.
     */
    private boolean m_isSecondActionDefined = false;
    /**
     * True for mom and snmp, in which case the level and reoccurrence parameters are never created
     * or read.
     */
    private boolean m_isMomOrSnmp = false;
    
    /** 
     * Constructor.
     * @param userId
     * @param parameters
     */
    public ConfigureActionsAction(String userId, Parameters parameters)
    {
        super(userId, parameters);
    }

    /**
     * @see com.sydalia.alerts.settings.cli.actions.AbstractCliAction#performAction()
     */    
    protected void performAction() throws PssInternalException
    {
        // Every field used from here on is filled by AdditionalInitAndValidateParameters, so that
        // method must have run before this one, or m_action is null.
        Map<String, InstanceMetricsActivationContainer> instancesAndMetrics = getAffectedInstancesAndMetrics();
        int userId = getUserId();        
        OperatorInterface operator = new ConfigureActionsOperator(false);
        Map<String, Object> parameters = buildParameters(userId, instancesAndMetrics);
        // The operator receives the whole configuration as one map, under the keys set in
        // buildParameters.
        operator.operate(parameters);
    }

    /**
     * Builds the parameters (2 actions for non-mom/snmp, 1 action for mom/snmp) 
     * based on the metrics and instances map.
     * @param userId
     * @param instancesAndMetrics
     * @return parameters
     * @throws PssInternalException
     */
    private Map<String, Object> buildParameters(int userId,
            Map<String, InstanceMetricsActivationContainer> instancesAndMetrics) throws PssInternalException
    {
        // Keys written: userId, TECHNOLOGY_METRIC_INSTANCES_MAP, INSTANCE_METRIC_ACTIONS_MAP,
        // INSTANCE_METRIC_ACTIVATION and ACTIONS.
        Map<String, Object> parameters = new HashMap<String, Object>();
        // User Id
        parameters.put("userId", Integer.valueOf(userId));
        
        // TECHNOLOGY_METRIC_INSTANCES_MAP
        Map<String, TechnologyMetricInstancesContainer> technologyMetricInstances = buildTechnologyMetricInstances(instancesAndMetrics);
        // The same grouping feeds the rows of both actions, so the first and second rows cover
        // identical instances.
        parameters.put("TECHNOLOGY_METRIC_INSTANCES_MAP", technologyMetricInstances);
        
        // Both stay null for mom and snmp, whose templates take no level or reoccurrence.
        String level = null; 
        String reoccurence = null;
        // Building first action row template
        if (!m_isMomOrSnmp)
        {
            // Only if it is a non mom or snmp
            level = m_levelParameter.getValueForQuery();
            // Level is passed in its query form, while reoccurrence is passed as typed.
            reoccurence = m_reoccurrenceParameter.getOriginalValue();
        }
        // If the type matches no constant, the template is null and each row is still built with
        // it.
        ActionRowContainer actionRowTemplate = getFirstActionTemplate(
                m_action.getOriginalValue(), level, reoccurence);
        // One row per group. For example, 3 groups give 3 rows, and a second action appends 3
        // more, for 6 in total.
        List<ActionRowContainer> actions = getActionsList(technologyMetricInstances, actionRowTemplate);

        // Building second action row template
        if (m_isSecondActionDefined)
        {
            // Reset so that the second action never inherits the first action's level and
            // reoccurrence.
            level = null; 
            reoccurence = null;
            if (!m_isMomOrSnmp)
            {
                // Only if it is a non mom or snmp
                level = m_secondLevelParameter.getValueForQuery();
                reoccurence = m_secondReoccurrenceParameter.getOriginalValue();
            }
            // Uses the same action type as the first action; only level, reoccurrence and the
            // type-specific values differ.
            ActionRowContainer secondActionRowTemplate = getSecondActionTemplate(
                    m_action.getOriginalValue(), level, reoccurence);
            actions.addAll(getActionsList(technologyMetricInstances, secondActionRowTemplate));
        }
        parameters.put("INSTANCE_METRIC_ACTIONS_MAP", actions);
        
        // INSTANCE_METRIC_ACTIVATION
        parameters.put("INSTANCE_METRIC_ACTIVATION", instancesAndMetrics);
        
        // ACTIONS
        List<String> actionsToRemoveBeforeInsert = new ArrayList<String>();
        // ACTIONS holds exactly one entry: the action type passed through EnhancedString.upper.
        actionsToRemoveBeforeInsert.add(EnhancedString.upper(m_action.getOriginalValue()));
        parameters.put("ACTIONS", actionsToRemoveBeforeInsert);
        
        return parameters;
    }
    
    /**
     * @param technologyMetricInstances
     * @param actionRowTemplate
     * @return collection
     * @throws PssInternalException
     */
    private List<ActionRowContainer> getActionsList(Map<String, TechnologyMetricInstancesContainer> technologyMetricInstances,
            ActionRowContainer actionRowTemplate) throws PssInternalException
    {
        // Each row shares the one actionRowTemplate, and the row order follows the map's value
        // iteration order.
        List<ActionRowContainer> rc = new ArrayList<ActionRowContainer>();
        for (TechnologyMetricInstancesContainer technologyMetricInstancesContainer : technologyMetricInstances.values())
        {
            Set<String> instances = technologyMetricInstancesContainer.getInstances();
            ActionRowContainer row = new ActionRowContainer(
                    technologyMetricInstancesContainer.getTechnologyId(), 
                    technologyMetricInstancesContainer.getMetricId(), 
                    instances, 
                    actionRowTemplate);
            rc.add(row);
        }        
        return rc;
    }
    
    /**
     * First action template.
     * @param actionType
     * @param level
     * @param reoccurrence
     * @return template
     */
    private ActionRowContainer getFirstActionTemplate(String actionType, String level, String reoccurrence)
    {
        ActionRowContainer rc = null;        
        // Matching ignores case, so "MAIL" and "mail" both pick the mail template. A value that
        // matches no constant returns null.
        if (actionType.equalsIgnoreCase(MOM_ACTION_TYPE))
        {
            // The mom, scom and snmp templates take no level, reoccurrence or text.
            rc = ActionRowContainer.getMomRowTemplate();
        } 
        else if (actionType.equalsIgnoreCase(SCOM_ACTION_TYPE))
        {
            rc = ActionRowContainer.getScomRowTemplate();
        }
        else if (actionType.equalsIgnoreCase(SNMP_ACTION_TYPE))
        {
            rc = ActionRowContainer.getSnmpRowTemplate();
        }
        else if (actionType.equalsIgnoreCase(MESSAGE_ACTION_TYPE))
        {
            // Reads m_messageTextParameter, which is set only when the type was message in
            // initMessageActionParameters.
            rc = ActionRowContainer.getMessageRowTemplate(level, reoccurrence, m_messageTextParameter.getOriginalValue());
        }
        else if (actionType.equalsIgnoreCase(MAIL_ACTION_TYPE))
        {
            rc = ActionRowContainer.getMailRowTemplate(level, reoccurrence,
                    m_emailAddressParameter.getOriginalValue(), m_emailContentParameter.getOriginalValue());
        }
        else if (actionType.equalsIgnoreCase(PROGRAM_ACTION_TYPE))
        {
            // The server is the first argument here, while the message and mail factories take
            // level first.
            rc = ActionRowContainer.getProgramRowTemplate(m_programServerParameter.getOriginalValue(), 
                    level, reoccurrence, m_programParameter.getOriginalValue());            
        }
        return rc;
    }
    
    /**
     * Second action template.
     * @param actionType
     * @param level
     * @param reoccurrence
     * @return template
     */
    private ActionRowContainer getSecondActionTemplate(String actionType, String level, String reoccurrence)
    {
        ActionRowContainer rc = null;        
        // Same dispatch as getFirstActionTemplate, but it reads the second-action fields and
        // compares with equals, so case must match. A value that matches no constant returns null.
        if (actionType.equals(MOM_ACTION_TYPE))
        {
            rc = ActionRowContainer.getMomRowTemplate();
        } 
        else if (actionType.equals(SCOM_ACTION_TYPE))
        {
            rc = ActionRowContainer.getScomRowTemplate();
        }
        else if (actionType.equals(SNMP_ACTION_TYPE))
        {
            rc = ActionRowContainer.getSnmpRowTemplate();
        }
        else if (actionType.equals(MESSAGE_ACTION_TYPE))
        {
            // The second-action fields read here exist only when m_isSecondActionDefined was true
            // during init, and that is the only case in which buildParameters calls this method.
            rc = ActionRowContainer.getMessageRowTemplate(level, reoccurrence, m_secondMessageTextParameter.getOriginalValue());
        }
        else if (actionType.equals(MAIL_ACTION_TYPE))
        {
            rc = ActionRowContainer.getMailRowTemplate(level, reoccurrence, 
                    m_secondEmailAddressParameter.getOriginalValue(), m_secondEmailContentParameter.getOriginalValue());
        }
        else if (actionType.equals(PROGRAM_ACTION_TYPE))
        {
            rc = ActionRowContainer.getProgramRowTemplate(m_secondProgramServerParameter.getOriginalValue(), 
                    level, reoccurrence, m_secondProgramParameter.getOriginalValue());            
        }
        return rc;
    }
    
    /**
     * @see com.sydalia.alerts.settings.cli.actions.AbstractCliAction#AdditionalInitAndValidateParameters()
     */    
    protected void AdditionalInitAndValidateParameters() throws PssInternalException
    {
        // action-type is required, and it is validated before any type-specific parameter, because
        // the type decides which of them are read.
        String actionType = getParameters().getParameterValue("action-type", true);
        m_action = new ActionTypeParameter(actionType);
        m_action.validate();
        initParametersByActionType(m_action.getOriginalValue());
    }

    /**
     * Initializing the parameters based on the given action type.
     * @param actionType
     * @throws PssInternalException
     */
    private void initParametersByActionType(String actionType) throws PssInternalException
    {
        Parameters parameters = getParameters();
        // Exact comparison: only "mom" and "snmp" in this exact case take this branch, and every
        // other value, scom included, goes to initNonMomSnmpParameters.
        if (actionType.equals(MOM_ACTION_TYPE) || actionType.equals(SNMP_ACTION_TYPE))
        {
            //  For mom & snmp only 1 parameter is needed
            m_isMomOrSnmp = true;
            // Required for mom and snmp, and a validation failure aborts initialization.
            m_informMomSnmpParameter = new ActionInformMomSnmpLevelChangingParameter(
                    parameters.getParameterValue("action-inform-mom-snmp-on-level-changing", true));
            m_informMomSnmpParameter.validate();
        }
        else
        {
            initNonMomSnmpParameters(actionType, parameters);            
        }    
    } 
    
    /**
     * @param actionType
     * @param parameters
     * @throws PssInternalException
     */
    private void initNonMomSnmpParameters(String actionType, Parameters parameters) throws PssInternalException
    {
        // For non-mom & not snmp
        m_levelParameter = new ActionAlertLevelParameter(
                parameters.getParameterValue("action-alert-level", true));
        // First level and reoccurrence are required for every type other than mom and snmp, scom
        // included.
        m_levelParameter.validate();
        m_reoccurrenceParameter = new ActionAlertReoccurrenceParameter(
                parameters.getParameterValue("action-alert-reoccurrence", true));
        m_reoccurrenceParameter.validate();
        // Second parameters
        m_secondLevelParameter = new SecondActionAlertLevelParameter(
                parameters.getParameterValue("second-action-alert-level", false));
        // The second values are optional (false flag), and validate runs only when a value was
        // supplied, so an absent one raises no error.
        if (m_secondLevelParameter.getOriginalValue() != null)
        {
            m_secondLevelParameter.validate();
        }
        m_secondReoccurrenceParameter = new SecondActionAlertReoccurrenceParameter(
                parameters.getParameterValue("second-action-alert-reoccurrence", false));
        if (m_secondReoccurrenceParameter.getOriginalValue() != null)
        {
            m_secondReoccurrenceParameter.validate();
        }
        
        //  If one of the parameters isn't defined, then the other be treated as undefined
        if (m_secondReoccurrenceParameter.hasBeenDefined() && m_secondLevelParameter.hasBeenDefined())
        {
            m_isSecondActionDefined = true;
        }

        // Each branch reads its required type-specific values. scom matches none of them, so it
        // stops after the level and reoccurrence checks.
        if (actionType.equals(MESSAGE_ACTION_TYPE))
        {
            //  Message
            initMessageActionParameters(parameters, m_isSecondActionDefined);
        }
        else if (actionType.equals(MAIL_ACTION_TYPE))
        {
            //  Email
            initMailActionParameters(parameters, m_isSecondActionDefined);
        }
        else if (actionType.equals(PROGRAM_ACTION_TYPE))
        {
            //  Program
            initProgramActionParameters(parameters, m_isSecondActionDefined);
        }
        // Leave scom unmodified
    }

    /**
     * @param parameters
     * @param isSecondActionDefined
     * @throws PssInternalException
     */
    private void initProgramActionParameters(Parameters parameters, boolean isSecondActionDefined)
            throws PssInternalException
    {
        // The program and the program server are both required for the first action.
        m_programParameter = new ActionProgramParameter(
                parameters.getParameterValue("action-program", true));
        m_programParameter.validate();
        m_programServerParameter = new ActionProgramServerParameter(
                parameters.getParameterValue("action-program-server", true));
        m_programServerParameter.validate();
            
        // The second program values become required only once both a second level and a second
        // reoccurrence are present.
        if (isSecondActionDefined)
        {
            m_secondProgramParameter = new SecondActionProgramParameter(
                    parameters.getParameterValue("second-action-program", true));
            m_secondProgramParameter.validate();
            m_secondProgramServerParameter = new SecondActionProgramServerParameter(
                    parameters.getParameterValue("second-action-program-server", true));
            m_secondProgramServerParameter.validate();
        }
    }

    /**
     * @param parameters
     * @param isSecondActionDefined
     * @throws PssInternalException
     */
    private void initMailActionParameters(Parameters parameters, boolean isSecondActionDefined)
            throws PssInternalException
    {
        // The e-mail address and the e-mail content are both required for the first action.
        m_emailAddressParameter = new ActionEmailAddressParameter(
                parameters.getParameterValue("action-email-address", true));
        m_emailAddressParameter.validate();
        m_emailContentParameter = new ActionEmailContentParameter(
                parameters.getParameterValue("action-email-content", true));
        m_emailContentParameter.validate();
            
        // The second address and content are required only when a second action is defined.
        if (isSecondActionDefined)
        {
            m_secondEmailAddressParameter = new SecondActionEmailAddressParameter(
                    parameters.getParameterValue("second-action-email-address", true));
            m_secondEmailAddressParameter.validate();
            m_secondEmailContentParameter = new SecondActionEmailContentParameter(
                    parameters.getParameterValue("second-action-email-content", true));
            m_secondEmailContentParameter.validate();
        }
    }

    /**
     * @param parameters
     * @param isSecondActionDefined
     * @throws PssInternalException
     */
    private void initMessageActionParameters(Parameters parameters, boolean isSecondActionDefined)
            throws PssInternalException
    {
        // The message text is read from the action-program key, and for the second action from
        // second-action-program.
        m_messageTextParameter = new ActionMessageTextParameter(
                parameters.getParameterValue("action-program", true));
        m_messageTextParameter.validate();
            
        if (isSecondActionDefined)
        {
            m_secondMessageTextParameter = new SecondActionMessageTextParameter(
                    parameters.getParameterValue("second-action-program", true));
            m_secondMessageTextParameter.validate();
        }
    }

    /**
     * @see com.sydalia.alerts.settings.cli.actions.AbstractCliAction#getActionDescription()
     */    
    protected String getActionDescription()
    {
        return "configure actions";
    }

}
