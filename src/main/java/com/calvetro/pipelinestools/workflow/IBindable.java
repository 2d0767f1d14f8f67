package com.calvetro.pipelinestools.workflow;

import java.util.Observable;
import java.util.Observer;

/**
 * Something a control can be bound to: its observers receive the Integer event codes of
 * WorkflowConstants.EVENT_*.
 */
@SuppressWarnings("deprecation")
public abstract class IBindable extends Observable {

	public void setBinding(Observer observer) {
		addObserver(observer);
	}

	public boolean isBinded() {
		return countObservers() > 0;
	}

	public void notifyValueChanged() {
		notifyEvent(WorkflowConstants.EVENT_VALUES_CHANGED);
	}

	public void notifyValidationChanged() {
		notifyEvent(WorkflowConstants.EVENT_VALIDATION_CHANGED);
	}

	protected void notifyEvent(int event) {
		setChanged();
		notifyObservers(Integer.valueOf(event));
	}
}
