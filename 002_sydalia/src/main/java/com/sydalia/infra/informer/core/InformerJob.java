package com.sydalia.infra.informer.core;

import java.util.Hashtable;

/**
 * An InformerJob contains all the required information to address an
 * informer request from an agent. An InformerJob instance contains a
 * list of InformerAgentTasks.
 */
public class InformerJob 
{
	  private AgentProperties          m_sourceAgentProperties;
	  private java.lang.String         m_mode;
	  private org.jdom.Element         m_freeParameters;
	  private boolean                  m_suppressError;
	  private boolean				   m_isSynchronized;
	  private int 					   m_timeOut ;
	  private java.util.List<InformerAgentTask>  m_agentsToBeInformed = new java.util.ArrayList<InformerAgentTask>();
	  
	  public static final int DEFAULT_TIME_OUT = 1000 * 60;

  	
	/**
	 * Builds the source agent and the job settings from the request's child elements. The
	 * AgentProperties fields passed as null here are filled only for destination agents.
	 */
	public InformerJob(org.jdom.Element request) throws com.sydalia.shared.util.exception.PssInternalException
	{
		m_sourceAgentProperties = new AgentProperties(null, request.getChildText("product-code"),
													  	  request.getChildText("installation-code"),
													  	  null,
													  	  request.getChildText("server-name"),
													  	  null,
								      					  request.getChildText("instance-name"),
								      					  request.getChildText("technology-code"),
								      					  null,
								      					  request.getChildText("environment-name"),
								      					  request.getChildText("dest-technology-code"),
								      					  request.getChildText("proxy-id"));
		m_mode = request.getChildText("work-mode");
		// A missing free-parameters child is replaced by an empty element, so the per-task clone
		// always has something to copy.
		m_freeParameters = request.getChild("free-parameters");
		if(m_freeParameters == null)
		{
			m_freeParameters = new org.jdom.Element("free-parameters");
		} 
		// Detaching stops the element from staying attached to the request document. Each task
		// clones it later. Detaching a freshly built element does nothing.
		m_freeParameters.detach();
		
		// A missing or non-numeric time-out falls back to DEFAULT_TIME_OUT, which is 1000 * 60 =
		// 60000.
		m_timeOut = validateTimeOutParam(request.getChildText("time-out"));
		
		// Boolean(String) is true only for "true", ignoring case, so a missing child gives false.
		m_suppressError = new java.lang.Boolean(request.getChildText("suppress-error")).booleanValue();
		m_isSynchronized = new java.lang.Boolean(request.getChildText("is-synchronized")).booleanValue();
	}

	/**
	 * Integer.parseInt throws NumberFormatException on null as well, so an absent value also takes
	 * the default. Zero and negative values are returned unchanged.
	 */
	private int validateTimeOutParam(String value)
	{
		try
		{
			int timeOut = Integer.parseInt(value);
			return timeOut;
		}
		catch (NumberFormatException e)
		{
			return  DEFAULT_TIME_OUT; // time out wasn't defined properly
			
		}
	}

	
	/**
	 * Inform agents.
	 * @exception com.sydalia.shared.util.exception.PssInternalException
	 *            A failure has occured while sending inform request to all XML
	 *            agents.
	 */
	public void inform() throws com.sydalia.shared.util.exception.PssInternalException
	{
	    // The task list must be filled before informing, otherwise nothing is sent.
	    prepareAgentsToBeInformed();
		informAgents();
	}
	
	/**
	 * Prepare agents to be informed.
	 * @exception com.sydalia.shared.util.exception.PssInternalException
	 *            Failed to read agents information.
	 */
	private void prepareAgentsToBeInformed() throws com.sydalia.shared.util.exception.PssInternalException
	{
		com.sydalia.infra.informer.InformerLogger.getLogger().fine(new StringBuffer().append("The Informer was activated for Product:")
		                                      .append(m_sourceAgentProperties.getProductCode())
		                                      .append(" Installation:")
		                                      .append(m_sourceAgentProperties.getInstallationCode())
		                                      .append(" Technology:")
		                                      .append(m_sourceAgentProperties.getTechnologyCode())
		                                      .append("Proxy:")
		                                      .append(m_sourceAgentProperties.getProxyId())
		                                      .append("Mode:")
		                                      .append(m_mode).toString());
		
		setAgentsToBeInformed();								      
	}
	
	/**
	 * Send informer requests for all XML agents.
	 * @exception com.sydalia.shared.util.exception.PssInternalException
	 *            A failure has occured while pooling the agent informing tasks.
	 */
	private void informAgents() throws com.sydalia.shared.util.exception.PssInternalException
	{
		// Synchronized mode runs every task in this thread and rethrows a failure. Otherwise tasks
		// are only handed to the pool, and errors in adding them are logged.
		if (this.m_isSynchronized)
		{
			synchronizedInformAgents();
		}
		else
		{
			nonSynchronizedInformAgents();
		}
	}
	
	/**
	 * Fetch agents to be informed for given product code, installation code and
	 * message code.
	 * @param  product                       Product code.
	 * @param  installation                  Installation code.
	 * @param  instance                      Instance name.
	 * @param  server                        Server name.
	 * @param  environment                   Environment name.
	 * @param  destTechnologyCode            the destination technology code 
	 * @param  proxyId                       the destination proxy id
	 * @param  msgCode                       Message code.
	 * @param  groupRequestPerServerAndProduct whether agents are grouped per server and product
	 * @param  rerunFailures                 whether failed informing is retried
	 * @param  timeOut                       the informer time out parameter
	 * @exception com.sydalia.shared.util.exception.PssInternalException
	 *            Failed to fetch agents to be informed.
	 */
	private void fetchAgentsToBeInformed(java.lang.String   product,
		                                 java.lang.String   installation,
		                                 java.lang.String   instance,
		                                 java.lang.String   server,
		                                 java.lang.String   environment,
		                                 java.lang.String   destTechnologyCode,
		                                 java.lang.String   proxyId,
		                                 java.lang.String 			msgCode,
		                                 boolean				 	groupRequestPerServerAndProduct,
		                                 boolean					rerunFailures, 
		                                 int 						timeOut) 
		  throws com.sydalia.shared.util.exception.PssInternalException
	{				  
		// Retrieve agents to be informed
		com.sydalia.shared.util.dbms.QuickBind quickBind 
				= new com.sydalia.shared.util.dbms.QuickBind();
		// The bind order must match the placeholders of GetAgents in in_informer.xml. Product,
		// installation, server and proxyId are bound several times because the query uses them
		// more than once. proxyId is bound as an integer.
		quickBind.add(product);
		quickBind.add(installation);
		quickBind.add(server);
		quickBind.add(instance);
		quickBind.add(destTechnologyCode);
		quickBind.add(proxyId, "integer");
		quickBind.add(proxyId, "integer");
		quickBind.add(environment);									
		quickBind.add(product);
		quickBind.add(installation);	
		quickBind.add(server);
		quickBind.add(proxyId, "integer");
		quickBind.add(proxyId, "integer");
		quickBind.add(product);
		quickBind.add(installation);
		
		com.sydalia.shared.util.dbms.I3DbResultSetQuery agentsToBeInformed
		= new com.sydalia.shared.util.dbms.I3DbResultSetQuery("GetAgents",
													"in_informer.xml",
													quickBind.getVariables());
		try
		{
			addAgentsToBeInformed(agentsToBeInformed,msgCode, 
																						groupRequestPerServerAndProduct,
																						rerunFailures, timeOut);
		}
		finally
		{
			// The result set is freed even when reading it throws.
			agentsToBeInformed.free();
		}
	}
	
	/**
	 * a switch to decide whether an entry is relevant to the chosen source product
	 * @param row - a row from InformerRegistrationList
	 * @return true if the row applies to the source agent and mode
	 */
	private boolean standsInCriteria(Hashtable<String, String> row)
	{
		// criteria based on source.. if source is not found as it is in the row entry, the row entry will not be taken.
		// all are started in "" and therefore it means "" or "*"
		String sourceProduct = row.get("source-product-code");
		String sourceInstallation = row.get("source-installation-code");
		String sourceTechnology = row.get("source-technology-code");
		// An empty source value acts as a wildcard. A non-empty value must equal the source
		// agent's value exactly.
		if (!sourceProduct.equals("") && !sourceProduct.equals(m_sourceAgentProperties.getProductCode()))
			return false;
		if (!sourceInstallation.equals("")  && !sourceInstallation.equals(m_sourceAgentProperties.getInstallationCode()))
			return false;
		if (!sourceTechnology.equals("")  && !sourceTechnology.equals("")  && !sourceTechnology.equals(m_sourceAgentProperties.getTechnologyCode()))
			return false;
	 
		// The row applies only if the job's work mode is among the modes listed in this column.
		String mode = row.get("mode");
		if (! isRightMode(mode))
			return false;
		
		return true;		
	}

	
	/**
	 * Set agents to be informed.
	 * @exception com.sydalia.shared.util.exception.PssInternalException
	 *            Failed to read from registration list information.
	 */
	private void setAgentsToBeInformed() throws com.sydalia.shared.util.exception.PssInternalException
	{

		
		// Each matching registration row runs its own query and adds its own tasks, so an agent
		// matched by two rows gets two tasks.
		for (Hashtable<java.lang.String, java.lang.String> row : 
			com.sydalia.infra.informer.core.InformerRegistration.getInstance().getInformerRegistrationList())
		{
			if (!standsInCriteria(row))
			   continue;
			
			//  default value is inform the same instance.
			boolean allInstances  = new java.lang.Boolean(row.get("inform-all-destination-instances")).booleanValue();
			boolean allMachines  = new java.lang.Boolean(row.get("inform-all-destination-servers")).booleanValue();
			boolean allEnvironments  = new java.lang.Boolean(row.get("inform-all-destination-environments")).booleanValue();
			java.lang.String msgCode = row.get("destination-message-code");
			boolean groupRequestPerServerAndProduct = new java.lang.Boolean(row.get("group-product-agents")).booleanValue();
			boolean rerunFailures = new java.lang.Boolean(row.get("retry-on-failure")).booleanValue();
			boolean ignoreErrors = new java.lang.Boolean(row.get("ignore-errors")).booleanValue();
			// Once a matching row sets ignore-errors, every task built afterwards carries
			// suppression. Tasks built from earlier rows keep the value they were created with.
			m_suppressError = m_suppressError | ignoreErrors;
			int timeOut = m_timeOut;
			// A row time-out overrides the request one. A malformed row value falls back to
			// DEFAULT_TIME_OUT, not to the request value.
			String timeOutString = row.get("time-out");
			if(timeOutString != null)
			{
				timeOut = validateTimeOutParam(timeOutString);
			}
			// set default value to be the instace as cone fron the informer requestor.
			java.lang.String instance  = m_sourceAgentProperties.getInstanceName();
			java.lang.String server    = m_sourceAgentProperties.getServerName();
			java.lang.String environment = m_sourceAgentProperties.getEnvironmentName();
			java.lang.String destTechnology = m_sourceAgentProperties.getDestTechnologyCode();
			java.lang.String proxyId = Integer.toString(m_sourceAgentProperties.getProxyId());
			java.lang.String destinationProduct = row.get("destination-product-code");
			java.lang.String destinationInstallation = row.get("destination-installation-code");
			// A "*" in the registration is turned into "%", the wildcard form passed to the query.
			if (destinationProduct.equals("*"))
			{
				destinationProduct = "%";
			}
			if (destinationInstallation.equals("*"))
			{
				destinationInstallation = "%";
			}
			// Informing all instances also widens the destination technology to "%".
			if (allInstances || instance == null || instance.equals(""))
			{
				instance = "%";
				destTechnology = "%";
			}
			// A missing or empty destination technology means any technology.
			if (destTechnology == null || destTechnology.equals(""))
				destTechnology = "%";
			
			// A missing or empty server or environment means any, as do the inform-all flags.
			if (allMachines || server == null || server.equals(""))
			{
				server = "%";
			}
			if (allEnvironments || environment == null || environment.equals(""))
			{
				environment = "%";			
			}
			

			fetchAgentsToBeInformed(destinationProduct, destinationInstallation, 				
								 	instance, server, environment, destTechnology, proxyId, msgCode, groupRequestPerServerAndProduct, rerunFailures,timeOut);
		}
	}
	
	/**
	 * Add fetched agent informer tasks to agents to be informed list.
	 * @param  agentsToBeInformed the fetched agents result set
	 * @param  msgCode the destination message code
	 * @param  groupRequestPerServerAndProduct whether agents are grouped per server and product
	 * @param  rerunFailures whether failed informing is retried
	 * @param timeOut the informer time out parameter
	 * @throws com.sydalia.shared.util.exception.PssInternalException
	 */
	private void addAgentsToBeInformed(com.sydalia.shared.util.dbms.I3DbResultSetQuery agentsToBeInformed,
									   java.lang.String msgCode, 
									   boolean groupRequestPerServerAndProduct, 
									   boolean rerunFailures,
									   int timeOut)
	                              	   throws com.sydalia.shared.util.exception.PssInternalException
	{
		try 
        {
          java.util.HashMap<java.lang.String,java.lang.String> row;
          while ((row = agentsToBeInformed.getNext()) != null)
          {
			// Destination agents carry only identification columns. Instance, technology and
			// environment stay null.
			AgentProperties dstAgentProperties = new AgentProperties(row.get("INSTALLATION_ID"),
														   			 row.get("PRODUCT_CODE"),
														   			 row.get("INSTALLATION_CODE"),
														   			 row.get("SERVER_ID"),
																	 row.get("SERVER_NAME"),
																	 null,
																	 null,
																	 null,
																	 null,
																	 null,
																	 null,
																	 row.get("PROXY_ID"));

			// Each task gets its own copy, so tasks never share one mutable element.
			org.jdom.Element freeParameters = (org.jdom.Element)m_freeParameters.clone();
			InformerAgentTask agent = new InformerAgentTask(m_sourceAgentProperties,
			                                          		dstAgentProperties,
																	 m_mode,
																	 freeParameters,
																	 msgCode,
																	 m_suppressError, 
																   timeOut, 
																   rerunFailures);
			m_agentsToBeInformed.add(agent);
          }
        }
        catch(com.sydalia.shared.retriever.RetrieverException e)
        {
          throw new com.sydalia.shared.util.exception.InfraException(e,"Failed to read the agent to be informed result set.");
        }
	}

	/**
	 * Inform all agent asynchronically.
	 * @exception com.sydalia.shared.util.exception.PssInternalException
	 *            Failed to perform the agent non-synchronized informing.
	 */
	private void nonSynchronizedInformAgents() throws com.sydalia.shared.util.exception.PssInternalException
	{
	    try
	    {
	 		java.util.ListIterator<InformerAgentTask> agents = m_agentsToBeInformed.listIterator();
			while(agents.hasNext())
			{
				// A failure to queue one task is logged, and the loop goes on with the rest.
				try
				{
				  InformerAgentTask agentToBeInformed = agents.next();
				  InformerTaskPool.getInstance().getTaskPool().addTask(agentToBeInformed);
				}
				catch(java.lang.Exception e)
				{
					com.sydalia.infra.informer.InformerLogger.getLogger().warning("1001924","Failed to add informer agent task.",null,e);
				}
			}
	    }
	    catch(java.lang.Exception e)
	    {
	    	throw new com.sydalia.shared.util.exception.InfraException(e,"An error occured during agent informing.");
	    }
	}

	/**
	 * Inform each agent.
	 * @exception com.sydalia.shared.util.exception.PssInternalException
	 *            Failed to perform the agent informing.
	 */
	private void synchronizedInformAgents() throws com.sydalia.shared.util.exception.PssInternalException
	{
		// Every task is attempted. Only the first failure is rethrown, after the loop ends.
		boolean anyInformFailed = false;
		com.sydalia.shared.util.exception.PssInternalException firstException = new com.sydalia.shared.util.exception.PssInternalException("", null);

		if (m_agentsToBeInformed.size() == 0)
			return;
		java.util.Iterator<InformerAgentTask> iterator = m_agentsToBeInformed.iterator();
		while(iterator.hasNext())
		{
		  InformerAgentTask informerAgentTask = iterator.next();
		  try
		  {
		    informerAgentTask.inform();
		  }
		  catch(com.sydalia.shared.util.exception.PssInternalException e)
		  {
		    if(anyInformFailed == false)
		    {
		      firstException = e;
		      anyInformFailed = true;
		    }
		  }
		}

		if(anyInformFailed == true)
		{
		  throw firstException;            
		}
	}
	
	/**
	 * Returns true when m_mode equals one "|"-separated token, compared exactly and
	 * case-sensitively. An empty mode string has no tokens and gives false.
	 */
	private boolean isRightMode(java.lang.String mode)                         
	{
		java.util.StringTokenizer st = new java.util.StringTokenizer(mode, "|");
		String t;
		
		while (st.hasMoreTokens()) {
			t = st.nextToken();
			if (m_mode.equals(t))
				return true;
		}
		return false;
	}
}
