/*
 * Identifies a source instance by name, server, technology and proxy alias. On validation it
 * resolves the instance in the database, going from proxy to server, then technology code, then
 * instance, and stores the instance id. A failed lookup throws error 11905. If name, server or
 * technology is missing or empty, validation succeeds without a lookup and the id stays null. It
 * extends AbstractCliParameter directly, so no factory validator is involved.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstanceParameter extends AbstractCliParameter{

	public InstanceParameter(String instanceName , String instanceServerName , String instanceTechnology , String proxyAlias){
		super("source-instance");
		this.m_instanceName = instanceName;
		this.m_instanceServerName = instanceServerName;
		this.m_instanceTechnologyId = instanceTechnology;
		this.m_proxyAlias = proxyAlias;

	}
	
	public String getValidatorName(){
		return "";
	}
	
	public String getInstanceName(){
		return this.m_instanceName;
	}
	
	public String getInstanceServerName(){
		return this.m_instanceServerName;
	}

	
	public void validateArguments() throws PssInternalException {
		if(this.hasBeenDefined()){
			DbInstance instance = getDbInstance(this.m_instanceName  , this.m_instanceServerName , this.m_instanceTechnologyId , this.m_proxyAlias);
			if(instance !=null){
				// The technology id is overwritten here, so getInstanceTechnologyId returns the
				// entered text before validation and the loaded instance's code after it.
				this.m_instanceId = Integer.toString(instance.getId());
				this.m_instanceTechnologyId = instance.getTechnologyCode().getCode();
			}else{
				PssInternalException e = new PssInternalException(new StringBuffer().append("Instance ").append(this.m_instanceName).append(" was not found on server ").append(this.m_instanceServerName).append(".~Verify you entered the instance name and the server name exactly the way the apear in the screen, including case sensitive").toString());
				// The error number and the instance_name and server_name parameters are attached
				// to the exception along with its message.
				e.setErrorNumber(11905);
				e.setParameter("instance_name", this.m_instanceName);
				e.setParameter("server_name", this.m_instanceServerName);
				throw e;
			}
		}
	}
	
	private static DbInstance getDbInstance(String instanceName , String instanceServerName, String instanceTechnology , String proxyAlias) throws PssInternalException{
		DbInstance instance = null;
		
		if((instanceName != null) && (instanceServerName != null) && (instanceTechnology != null)){
			DbProxy proxy = DbProxy.loadByAlias(proxyAlias, true);
			DbServer server = DbServer.loadByProxyAndName(proxy, instanceServerName , false , true);
			TechnologyCode code = RegisteredProducts.getInstance().produceTechnology(instanceTechnology);
			instance = DbInstance.loadByServerTechnologyAndName(server, code, instanceName, false, true);
		}
		return instance;
	}
	
	/**
	 * The proxy alias is not checked; for example, name "db1" with server "" gives false whatever
	 * the technology.
	 */
	public boolean hasBeenDefined(){
		boolean rc = true;
		if((m_instanceName ==  null) || (m_instanceName.equals(""))){
			rc = false;
		}else if((m_instanceServerName ==  null) || (m_instanceServerName.equals(""))){
			rc = false;
		}else if((m_instanceTechnologyId ==  null) || (m_instanceTechnologyId.equals(""))){
			rc = false;
		}
		return rc;
		
	}
	
	public String getInstanceId(){
		return m_instanceId;
	}
	public String getInstanceTechnologyId(){
		return m_instanceTechnologyId;
	}
	
	private String m_instanceName;
	private String m_instanceServerName;
	private String m_instanceId;
	private String m_instanceTechnologyId;
	private String m_proxyAlias;
	
	

}
