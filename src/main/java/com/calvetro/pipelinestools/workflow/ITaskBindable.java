package com.calvetro.pipelinestools.workflow;

/**
 * A task (job) a view can observe: its observers receive the Integer event codes of
 * WorkflowConstants.EVENT_* when the task's layout or the visibility of its variables changes.
 */
public abstract class ITaskBindable extends IBindable {

	public abstract Object getParent();

	public void notifyLayoutchanged() {
		notifyEvent(WorkflowConstants.EVENT_LAYOUT_CHANGED);
	}

	public void notifyVisablitychanged() {
		notifyEvent(WorkflowConstants.EVENT_VISABLITY_CHANGED);
	}
}
