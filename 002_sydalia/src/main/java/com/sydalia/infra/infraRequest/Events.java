/*
 * Answers an events request by running two named queries from in_events.xml and returning the
 * event rowset. perform first reads a RELOAD flag from the IsReloadEvent query when the request
 * carries a latest-date. It then calls buildDbVarsForGetEventList, which resets m_parameters
 * through initFilter to always-true filter clauses and a default ordering, and overwrites them
 * while walking the request's child elements. The filled Parameters feeds the getEventList query,
 * and the reload flag is appended under the result's rowset-info. Any exception on this path is
 * logged and turned into an error element rather than thrown to the caller.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.Iterator;

import org.jdom.Element;

public class Events extends AbsRequestHolder implements Access
{
    
    public static final String  PRODUCT               = "product";
    public static final String  AGENT                 = "agent";
    public static final String  INSTANCE              = "instance";
    public static final String  SERVER                = "server";
    public static final String  LEVEL                 = "level";
    public static final String  NUMBER_OF_RECORDS     = "number-of-records";
    
    /**
     * Placeholder keys, wrapped in tildes, whose values are SQL condition fragments substituted
     * into the getEventList query; each starts as an always-true clause.
     */
    private static final String SERVER_FILTER         = "~server-filter~";
    private static final String INSTANCE_FILTER       = "~instance-filter~";
    private static final String AGENT_FILTER          = "~agent-filter~";
    private static final String TECHNOLOGY_FILTER     = "~technlology-filter~";
    private static final String PRODUCT_FILTER        = "~product-filter~";
    private static final String TEXT_FILTER           = "~text-filter~";
    private static final String LEVEL_FILTER          = "~level-filter~";
    private static final String RESOURCE_FILTER       = "~resource-filter~";
    private static final String FROM_DATE_FILTER      = "~from-date-filter~";
    private static final String ID_FILTER             = "~id-filter~";
    private static final String ORDER_BY              = "order-by";
    
    /**
     * Rebuilt from scratch by initFilter on every buildDbVarsForGetEventList call, so filters from
     * an earlier request never carry over.
     */
    private Parameters          m_parameters          = null;
    
    /**
     * Sort column and direction kept on the instance. initFilter does not clear them, and they
     * only affect the query when both have been set.
     */
    private String              m_orderBy             = null;
    private String              m_orderDirection      = null;
    
    
    public Events()
    {
        super();
        
    }
    
    
    /**
     * Returns false in every case; the request is not consulted.
     */
    public boolean checkAccess()
    {
        
        return false;
    }
    
    
    public Element perform() throws PssInternalException
    {
        super.perform();
        Element response = new Element("rowsets");
        Element tmpResponse = null;
        // Stays "0" unless latest-date is present and the reload query returns a row with a RELOAD
        // child.
        String isReload = "0";
        try
        {
            if ((m_request.getChild("latest-date") != null) && (m_request.getChild("latest-date").getTextTrim() != ""))
            {
                Parameters htmp = new Parameters();
                htmp.setParameter("latest-date", m_request.getChild("latest-date").getText().trim());
                
                tmpResponse = DBUtils.performQuery(htmp, "in_events.xml", "IsReloadEvent", "pw");
                // Unlinking the element from its parent lets it be used on its own; JDOM rejects
                // adding an element that already has a parent.
                tmpResponse.detach();
                Element rowset = tmpResponse.getChild("rowset");
                if (rowset != null)
                {
                    rowset.removeAttribute("id");
                    if (rowset.getChild("row") != null)
                        isReload = rowset.getChild("row").getChild("RELOAD").getTextTrim();
                }
            }
            
            Parameters ht = buildDbVarsForGetEventList();
            
            response = DBUtils.performQuery(ht, "in_events.xml", "getEventList", "pw");
            // Detached for the same reason, so the caller can attach the returned element into
            // another document.
            response.detach();
            
            Element rowset = response.getChild("rowset");
            if (rowset != null)
            {
                rowset.removeAttribute("id");
                
                Element rowsetInfoChild = rowset.getChild("rowset-info");
                // The flag is added under rowset-info, so a client reading the event list also
                // learns whether to reload.
                Element reloadElement = new Element("reload-rows");
                reloadElement.setText(isReload);
                rowsetInfoChild.addContent(reloadElement);
            }
            logger.log(Level.FINE, "-1", "response is", new Object[] { response, ht });
        }
        catch (Exception ex)
        {
            // The to-event-date check, a non-numeric paging value and query failures all end here,
            // so the caller always receives an element.
            logger.log(Level.WARNING, "1000109", "Can't complete events", null, ex);
            return InfraDBUtils.getErrorElement("11575", "Can't complete events");
        }
        
        return response;
    }
    
    
    private Parameters buildDbVarsForGetEventList() throws Exception
    {
        Element elTmp = null;
        // Both default to 0 when the request omits number-of-records or page-number.
        int fetchRows = 0;
        int pages = 0;
        int rowNum = 0;
        
        initFilter();
        
        
        boolean isFilterOn = false;
        // Every child is offered to every setter, and names are compared case-insensitively. A
        // child whose name matches none of them is ignored, and a later repeat of the same name is
        // processed after the earlier one.
        for (Iterator<?> it = m_request.getChildren().iterator(); it.hasNext();)
        {
            
            elTmp = (Element) it.next();
            
            if (elTmp.getName().equalsIgnoreCase("to-event-date"))
            {
                m_parameters.setParameter("to-event-date", elTmp.getText().trim());
            }
            
            if (elTmp.getName().equalsIgnoreCase(NUMBER_OF_RECORDS))
            {
                m_parameters.setParameter(NUMBER_OF_RECORDS, elTmp.getText().trim());
                // A non-integer value throws NumberFormatException, which perform catches and
                // reports as an error element.
                fetchRows = Integer.parseInt(elTmp.getText().trim());
            }
            
            if (elTmp.getName().equalsIgnoreCase("page-number"))
            {
                m_parameters.setParameter("page-number", elTmp.getText().trim());
                pages = Integer.parseInt(elTmp.getText().trim());
            }
            
            // Records whether any of these eight filters was applied. That choice later decides
            // whether the registry query hint may be used.
            isFilterOn |= setLevelFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |= setServerFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |= setInstanceFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |= setAgentFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |= setTechnologyFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |= setTextFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |= setProductFilter(elTmp.getName(), elTmp.getText().trim());
            isFilterOn |= setIdFilter(elTmp.getName(), elTmp.getText().trim());
            
            // The from-date filter narrows the query but does not count toward isFilterOn.
            setFromDateFilter(elTmp.getName(), elTmp.getText().trim());
            
            setOrder(elTmp.getName(), elTmp.getText().trim());
            setOrderDirection(elTmp.getName(), elTmp.getText().trim());
            
        }
        
        // The row limit covers every page up to and including the requested one. For example,
        // page-number 2 with number-of-records 50 gives (2 + 1) * 50 = 150, and page 0 gives 50.
        rowNum = (pages + 1) * fetchRows;
        
        m_parameters.setParameter("~rownum~", String.valueOf(rowNum));
        
        // to-event-date is the only mandatory input. Without it the query is never run.
        if (m_parameters.getParameterValue("to-event-date", false) == null)
            throw new InfraException(null, "to-event-date missing");
        
        // The default ordering and an unset ~hint~ remain unless both sort and sort-direction
        // passed validation.
        if ((m_orderBy != null) && (m_orderDirection != null))
        {
            if (!m_orderBy.equalsIgnoreCase("DATE_AND_TIME"))
            {
                // A secondary sort on date keeps ties in time order. For example, sort INSM_NAME
                // with asc yields "INSM_NAME asc ,DATE_AND_TIME desc".
                m_parameters.setParameter("order-by", m_orderBy + " " + m_orderDirection + " ," + "DATE_AND_TIME desc   ");
                m_parameters.setParameter("~hint~", "/* none */");
            }
            else
            {
                if (!isFilterOn)
                {
                    String hint = "/* none */";
                    hint = QuickRegistry.getValue("/registry/products/infrastructure/events/settings/events-oracle-query-hint");
                    m_parameters.setParameter("~hint~", hint);
                }
                else
                    m_parameters.setParameter("~hint~", "/* none */");
            }
        }
        
        
        return m_parameters;
    }
    
    
    private void initFilter() throws PssInternalException
    {
        m_parameters = new Parameters();
        // " 1 = 1 " is an always-true predicate, so the query's WHERE clause stays valid when a
        // filter is not requested.
        m_parameters.setParameter(LEVEL_FILTER, " 1 = 1 ");
        m_parameters.setParameter(SERVER_FILTER, " 1 = 1 ");
        m_parameters.setParameter(INSTANCE_FILTER, " 1 = 1 ");
        m_parameters.setParameter(AGENT_FILTER, " 1 = 1 ");
        m_parameters.setParameter(TECHNOLOGY_FILTER, " 1 = 1 ");
        m_parameters.setParameter(TEXT_FILTER, " 1 = 1 ");
        m_parameters.setParameter(PRODUCT_FILTER, " 1 = 1 ");
        m_parameters.setParameter(FROM_DATE_FILTER, " 1 = 1 ");
        m_parameters.setParameter(RESOURCE_FILTER, " 1 = 1 ");
        m_parameters.setParameter(ID_FILTER, " 1 = 1 ");
        // Newest events first unless a valid sort and direction replace it.
        m_parameters.setParameter(ORDER_BY, "  DATE_AND_TIME  desc  ");
    }
    
    
    /**
     * Escapes single quotes so the value can be placed inside a quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value)
    {
        // For example, it's becomes it''s, which SQL reads back as a single quote inside the
        // literal.
        return value.replace("'", "''");
    }
    
    
    private void setOrder(String element, String value)
    {
        // Accepts a word or a qualified word.word name such as T.COL. Any other value leaves the
        // previous m_orderBy in place.
        if (element.equalsIgnoreCase("sort"))
            if ((value != "") && value.matches("\\w+(\\.\\w+)?"))
                this.m_orderBy = value;
    }
    
    
    private void setOrderDirection(String element, String value)
    {
        // Only asc or desc, in any letter case, is stored; anything else leaves the previous
        // direction.
        if (element.equalsIgnoreCase("sort-direction"))
            if (value.equalsIgnoreCase("asc") || value.equalsIgnoreCase("desc"))
                this.m_orderDirection = value;
    }
    
    
    private boolean setLevelFilter(String element, String value) throws PssInternalException
    {
        
        // Accepts one or more comma-separated integers. For example, "3, -1" becomes INED_LEVEL
        // in( 3, -1).
        if (((element.equalsIgnoreCase("level")) && (value != "")) && value.matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*"))
        {
            m_parameters.setParameter(LEVEL_FILTER, "INED_LEVEL in( " + value + ")");
            return true;
        }
        return false;
    }
    
    
    private boolean setServerFilter(String element, String value) throws PssInternalException
    {
        if (((element.equalsIgnoreCase(SERVER)) && (value != "")))
        {
            // For example, server srv1 produces REPORTSERVER.INSM_NAME = 'srv1', with any single
            // quote in the value doubled.
            m_parameters.setParameter(SERVER_FILTER, "REPORTSERVER.INSM_NAME = '" + escapeSqlLiteral(value) + "'");
            return true;
        }
        return false;
    }
    
    
    private boolean setInstanceFilter(String element, String value) throws PssInternalException
    {
        if (((element.equalsIgnoreCase(INSTANCE)) && (value != "")))
        {
            m_parameters.setParameter(INSTANCE_FILTER, "INED_INCE_NAME = '" + escapeSqlLiteral(value) + "'");
            return true;
        }
        
        return false;
    }
    
    
    private boolean setAgentFilter(String element, String value) throws PssInternalException
    {
        if (((element.equalsIgnoreCase(AGENT)) && ((value != ""))))
        {
            m_parameters.setParameter(AGENT_FILTER, "INED_INIT_CODE = '" + escapeSqlLiteral(value) + "'");
            return true;
        }
        return false;
    }
    
    
    private boolean setIdFilter(String element, String value) throws PssInternalException
    {
        if (((element.equalsIgnoreCase("id")) && ((value != ""))))
        {
            m_parameters.setParameter(ID_FILTER, "INED_RESOURCE_ID = '" + escapeSqlLiteral(value) + "'");
            return true;
        }
        return false;
    }
    
    
    private boolean setTechnologyFilter(String element, String value) throws PssInternalException
    {
        if (((element.equalsIgnoreCase("technology")) && ((value != ""))))
        {
            m_parameters.setParameter(TECHNOLOGY_FILTER, "INED_INTE_CODE = '" + escapeSqlLiteral(value) + "'");
            return true;
        }
        
        return false;
    }
    
    
    private boolean setTextFilter(String element, String value) throws PssInternalException
    {
        if (((element.equalsIgnoreCase("event-text")) && (value != "")))
        {
            // Substring match. For example, disk becomes INET_STRING_VALUE like '%disk%'.
            m_parameters.setParameter(TEXT_FILTER, "INET_STRING_VALUE like '%" + escapeSqlLiteral(value) + "%'");
            return true;
            
        }
        return false;
    }
    
    private boolean setProductFilter(String element, String value) throws PssInternalException
    {
        if (((element.equalsIgnoreCase(PRODUCT)) && (value != "")))
        {
            m_parameters.setParameter(PRODUCT_FILTER, "INED_INPR_CODE = '" + escapeSqlLiteral(value) + "'");
            return true;
        }
        return false;
    }
    
    
    private void setFromDateFilter(String element, String value) throws PssInternalException
    {
        if (((element.equalsIgnoreCase("from-event-date")) && (value != "")))
        {
            // The bound is inclusive and compares against the value exactly as the request
            // supplied it.
            m_parameters.setParameter(FROM_DATE_FILTER, "INED_I3_CREATE_TIME  >=  '" + escapeSqlLiteral(value) + "'");
        }
    }
    
}
