package com.calvetro.pipelinestools.workflow.views;

import com.calvetro.pipelinestools.workflow.variables.JobVariable;
import com.calvetro.pipelinestools.workflow.variables.ext.VariableControl;

/**
 * A job form, as the controls of its variables see it.
 */
public interface IWorkflowJobComposite {

	/**
	 * @return whether the form shows a variable's help on request (requestShowHelp)
	 */
	boolean supportShowHelp();

	void addVarComposite(VariableControl varComposite);

	void removeVarComposite(VariableControl varComposite);

	/**
	 * Shows the variable's whole help.
	 */
	void requestShowHelp(JobVariable var);

	/**
	 * @return the length of the longest command parameter among the options, for their column
	 */
	int varsCommandParamaterMaxStrLen();
}
