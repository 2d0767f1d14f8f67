package com.calvetro.pipelinestools.workflow;

/**
 * The first job of a workflow: it holds the workflow's options.
 */
public class WorkflowStartupJob extends WorkflowJob {

	public static final String JOB_ID = "WORKFLOW_OPTIONS";
}
