/*
 * Groups dashboard items under one name and keeps running counts of their non-OK statuses as items
 * are added, so the summary needs no rescan. getParameters turns those counts into the worst
 * status, one numeric status value and the error totals for listing. listEntities lists the items
 * themselves, and isKeyExist searches them by key.
 */
package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class DashboardCategory implements InterfaceObjectWithParameters {
	public final static String NAME="name";
	public final static String TOTAL_COMPONENTS="totalComponents";
	public final static String MAX_STATUS_ICON_NAME="max-icon-name";
	public final static String MAX_STATUS_VALUE="maxStatusValue";
	public final static String HIGH_STATUS="highStatus";
	public final static String MEDIUM_STATUS="mediumStatus";
	public final static String DETAIL_TYPE="detailType";
	
	/**
	 * Holds every added item, whatever its status. Its size is reported as totalComponents.
	 */
	private List<DashboardItemBase> m_items;
	private String m_name;
	/**
	 * Count only LOW, MEDIUM, HIGH and DOWNTIME. Any other status is not counted here.
	 */
	private int m_highStatus, m_mediumStatus, m_lowStatus, m_downtimeStatus;
	private DashboardDetailType m_detailType;
	public DashboardCategory(DashboardItemBase item) throws PssInternalException {
		this(item.getCategory(), item.getDetailType());
	}
	/**
	 * Protected so that a subclass can supply a fixed name and detail type without an item.
	 */
	protected DashboardCategory(String name, DashboardDetailType detailType){
		m_items=new LinkedList<DashboardItemBase>();
		m_highStatus=0;
		m_mediumStatus=0;
		m_lowStatus=0;
		m_downtimeStatus=0;
		m_name=name;
		m_detailType=detailType;
	}
	/**
	 * The item joins the list before the status check. So an OK item, or one with a status outside
	 * the four counted ones, still counts in totalComponents but raises no counter.
	 */
	public void add(DashboardItemBase item) throws PssInternalException {
		m_items.add(item);

		Status status=item.getStatus();
		if (status==Status.OK)
			return;
		if (status==Status.LOW)
			m_lowStatus++;
		else if (status==Status.MEDIUM)
			m_mediumStatus++;
		else if (status==Status.HIGH)
			m_highStatus++;
		else
		if (status==Status.DOWNTIME)
			m_downtimeStatus++;
	}
	/**
	 * Checks in the fixed order HIGH, MEDIUM, LOW, DOWNTIME, so DOWNTIME is reported only when
	 * there are no high, medium or low items.
	 */
	protected Status getMaxStatus(){
		if (m_highStatus>0)
			return Status.HIGH;
		
		if (m_mediumStatus>0)
			return Status.MEDIUM;
		
		if (m_lowStatus>0)
			return Status.LOW;
		
		if (m_downtimeStatus>0)
			return Status.DOWNTIME;
		
		return Status.OK;
	}
	/**
	 * Example: 2 high, 3 medium and 4 low give 2*1000000+3*1000+4=2003004. With no high, medium or
	 * low items, the result is minus the downtime count: 5 downtime gives -5, and all-OK gives 0.
	 */
	protected int getStatusValue(){
		int result=m_highStatus*1000*1000+m_mediumStatus*1000+m_lowStatus;
		if (result>0)
			return result;
		
		return -m_downtimeStatus;
		
	}
	public Parameters getParameters(Object configuration) throws PssInternalException {
		Parameters parameters =new Parameters();
		parameters.setParameter(DETAIL_TYPE, m_detailType.toString());
		// Icon and code both come from getMaxStatus, which the ignored category overrides.
		parameters.setParameter("maxStatusIcon", getMaxStatus().getIconId());
		parameters.setParameter(MAX_STATUS_ICON_NAME, getMaxStatus().getCode());
		parameters.setParameter(MAX_STATUS_VALUE, getStatusValue());
		parameters.setParameter(NAME, m_name);
		int totalComponents=m_items.size();
		parameters.setParameter(TOTAL_COMPONENTS, totalComponents);
		parameters.setParameter(MEDIUM_STATUS, m_mediumStatus);
		parameters.setParameter(HIGH_STATUS, m_highStatus);
		// totalErrors counts only high and medium items. Low and downtime items are left out.
		parameters.setParameter("totalErrors", m_highStatus+m_mediumStatus);
		return parameters;
	}
	
	
	public void listEntities(Element request, PrintStream output)
			throws PssInternalException {
		// Names of the item parameters passed to the listing helper as its CDATA set.
		HashSet<String> cdata=new HashSet<String>();
		
		cdata.add("errorMsg");
		cdata.add("status");
		cdata.add("text");
		cdata.add("SOURCE_DESCRIPTION");
		cdata.add("description");

		ObjectWithParametersList<DashboardItemBase> listUtil =
				new ObjectWithParametersList<DashboardItemBase>();
				listUtil.addAll(m_items);
				listUtil.handleListOrFilterRequest(request, output, null, cdata, null, null);
	}
	public String toString(){
		return "\n------------------\n"+getName()+"\n"+new EnhancedList(m_items).toNiceString("\n");
	}
	public String getName(){
		return m_name;
	}
	/**
	 * Compares each item's key with equals and returns true on the first match.
	 */
	public boolean isKeyExist(String key) throws PssInternalException {
		
		Iterator<DashboardItemBase> it=m_items.iterator();
		while (it.hasNext()){
			DashboardItemBase itemBase=it.next();
			if (itemBase.getKey().equals(key))
				return true;
		}
		return false;
	}
	
}
