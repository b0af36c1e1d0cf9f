/*
 * Stores one ordered name/value option of a WorkerBase. The name passes through DAOUtils with a
 * limit of 64 and the value with 200; the order is a plain int. WorkerBase.addOption sets the
 * owning worker.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

public class WorkerOption {

	private long id;
	private String propertyName = " ";
	private String propertyValue = " ";
	private int propertyOrder = 0;
	private WorkerBase worker;
	
	public WorkerOption() {
	}

	/**
	 * Leaves worker null. An option built here gets its owner only when it is passed to
	 * WorkerBase.addOption or setWorker.
	 */
	public WorkerOption(String name, String value, int order) {
		this.setPropertyName(name);
		this.setPropertyValue(value);
		this.setPropertyOrder(order);
	}


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPropertyName() {
		return DAOUtils.safeGet(propertyName);
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = DAOUtils.safeSet(propertyName, 64);
	}

	public String getPropertyValue() {
		return DAOUtils.safeGet(propertyValue);
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = DAOUtils.safeSet(propertyValue, 200);
	}

	public int getPropertyOrder() {
		return propertyOrder;
	}

	public void setPropertyOrder(int resultColumn) {
		this.propertyOrder = resultColumn;
	}
	
	/**
	 * The worker reference is left out, so printing an option never prints its owner.
	 */
	@Override
	public String toString(){

        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("Id=");
        sb.append(this.getId());
        sb.append(",");
        sb.append("PropertyName=");
        sb.append(this.getPropertyName());
        sb.append(",");
        sb.append("PropertyValue=");
        sb.append(this.getPropertyValue());
        sb.append(",");
        sb.append("PropertyOrder=");
        sb.append(this.getPropertyOrder());
        sb.append("]");
        return sb.toString();
    }
	
	public WorkerBase getWorker() {
		return worker;
	}

	public void setWorker(WorkerBase worker) {
		this.worker = worker;
	}
}
