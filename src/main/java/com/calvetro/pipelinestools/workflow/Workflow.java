package com.calvetro.pipelinestools.workflow;

/**
 * A pipeline of jobs. Its key prefixes the full keys of its jobs.
 */
public class Workflow {

	protected String workflowId = "";

	public String getFullKey() {
		return workflowId;
	}
}
