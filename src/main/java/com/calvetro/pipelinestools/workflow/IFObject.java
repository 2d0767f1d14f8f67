package com.calvetro.pipelinestools.workflow;

/**
 * A bash if statement under construction, started by BashHelper.If with its condition.
 */
public class IFObject {

	private String condition;

	public IFObject(String condition) {
		this.condition = condition;
	}
}
