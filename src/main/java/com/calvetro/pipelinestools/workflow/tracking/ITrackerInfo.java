package com.calvetro.pipelinestools.workflow.tracking;

/**
 * The tracking of one task of a submission, and the text of its log.
 */
public interface ITrackerInfo {

	String getTaskName();

	void setLogMsg(String logMsg);
}
