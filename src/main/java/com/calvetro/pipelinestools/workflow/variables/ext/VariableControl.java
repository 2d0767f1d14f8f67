package com.calvetro.pipelinestools.workflow.variables.ext;

/**
 * The controls of one job variable in a job form.
 */
public interface VariableControl {

	/**
	 * Shows the variable's help text when it is hidden, hides it when shown.
	 */
	void toggleHelpMsg();
}
