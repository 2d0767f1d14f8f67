/*
 * Sorts a workflow job's variables into basic and grouped input and option collections, then
 * builds the SWT options panel from them. setupVariables fills the inherited inputVarBasicGroup,
 * inputVarGroups, optionalVarBasicGroup and optionalVarGroups. createOptionsGroup reads the two
 * optional collections to lay out widgets, so it depends on them being filled first. Ungrouped
 * option variables that carry command parameters share one untitled five-column group, while each
 * named option group gets its own bold titled group.
 */
package com.calvetro.pipelinestools.workflow.views;

import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableRole;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableType;
import com.calvetro.pipelinestools.workflow.WorkflowJob;
import com.calvetro.pipelinestools.workflow.variables.JobVariable;
import com.calvetro.pipelinestools.workflow.variables.ext.CMDOptionControls;
import com.calvetro.pipelinestools.workflow.variables.ext.VariableComposite;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Workflow job classic view point
 * 
 */

public class WorkflowJobClassicComposite extends WorkflowJobBasicComposite {

	/**
	 * Constructor for workflow job viewpoint
	 * @param job
	 * @param parent
	 * @param style
	 */
	public WorkflowJobClassicComposite(WorkflowJob job, Composite parent,
			int style) {
		super(job, parent, style);
	}

	/**
	 * Key in optionalVarGroups for ungrouped option variables that have command parameters; the
	 * named-group loops skip this key.
	 */
	private static String generalGroup = "Uncatogerized";
	
	@Override
	protected void setupVariables() {
		/*
		 * Setup variable lists for user interface
		 */
		Collection<JobVariable> vars = workflowJob.getAllVariables();
		// Pass 1: only ungrouped, visible input variables without enable actions go to the basic
		// input list.
		for (JobVariable var : vars) {
			// 01: Fill the inputVarBasicGroup
			if (var.getDescVarRole() == VariableRole.Input
					&& !var.descHasEnableActions() && !var.descHasGroup()
					&& var.isVisable()) {
				inputVarBasicGroup.add(var);
			}
		}
		for (String group : workflowJob.getJobDesc().getVarGroups()) {
			// 02: Fill the inputVarGroups map
			if (workflowJob.getJobDesc().groupType(group) == VariableRole.Input) {
				// Create job variable group
				if (!shouldRenderGroup(workflowJob, group)) continue;				
				Collection<JobVariable> newInputVarGroup = new ArrayList<JobVariable>();
				for (VariableDesc var : workflowJob.getJobDesc().getGroupVars(
						group)) {
					// Group members are listed as descriptors, so the live variable is looked up
					// by key.
					JobVariable jobVar = workflowJob.getVariable(var.getKey());
					if (!var.hasEnableActions() && jobVar.isVisable()) {
						newInputVarGroup.add(jobVar);
					}
				}
				// A group whose variables are all hidden or have enable actions gets no map entry.
				if(newInputVarGroup.size() > 0){
					inputVarGroups.put(group, newInputVarGroup);
				}				
			}
		}
		for (JobVariable var : vars) {
			// 03: Fill the optionalVarBasicGroup
			if (var.getDescVarRole() == VariableRole.Option
					&& !var.descHasEnableActions() && !var.descHasGroup()) {
			
				// Option variables with rules are shown among the basic inputs, not in the options
				// panel.
				if(var.descHasRules()){
					inputVarBasicGroup.add(var);
				}
				else{				
					// If cmd parameters are empty or the variable is of type Strings
					if ((var.getDescCommandParamater().isEmpty() && var.getDescCommandParamaterAlt().isEmpty())
							|| var.getDescVarType() == VariableType.Strings ) {
						
						optionalVarBasicGroup.add(var);
					} else {
						// Variables with neither command parameter nor alternative, or of type
						// Strings, are listed individually above; the rest share the general
						// group, whose list is created on first use.
						if (!optionalVarGroups.containsKey(generalGroup)) {
							optionalVarGroups.put(generalGroup,
									new ArrayList<JobVariable>());
						}
						optionalVarGroups.get(generalGroup).add(var);
					}
				}
			}
		}
		for (String group : workflowJob.getJobDesc().getVarGroups()) {
			// 04: Fill the optionalVarGroups map
			if (workflowJob.getJobDesc().groupType(group) == VariableRole.Option) {
				// Create job variable group
				if (!shouldRenderGroup(workflowJob, group)) continue;
				Collection<JobVariable> newOptionsVarGroup = new ArrayList<JobVariable>();
				for (VariableDesc var : workflowJob.getJobDesc().getGroupVars(
						group)) {
					JobVariable jobVar = workflowJob.getVariable(var.getKey());
					if (!var.hasEnableActions()) {
						if(jobVar.descHasRules()){
							// A grouped option variable with rules moves to the input group of the
							// same name, which is created here if pass 2 made none; visibility is
							// not checked in this pass.
							if (!inputVarGroups.containsKey(group)) {
								inputVarGroups.put(group,
										new ArrayList<JobVariable>());
							}
							inputVarGroups.get(group).add(jobVar);
						}
						else{
							newOptionsVarGroup.add(workflowJob.getVariable(var.getKey()));
						}
					}
				}
				if (newOptionsVarGroup.size() > 0) {
					optionalVarGroups.put(group, newOptionsVarGroup);
				}
			}
		}

	}

	@Override
	protected void createOptionsGroup(PGroup optionsGroup) {


		// Disposing the old body before building a new one keeps repeated calls from stacking
		// bodies.
		if (optionsCompositeBody != null) {
			optionsCompositeBody.dispose();
			redraw();
		}
		optionsCompositeBody = new Composite(optionsGroup, style);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1,
				1);

		optionsCompositeBody.setLayoutData(layoutData);
		optionsCompositeBody.setLayout(new GridLayout(1, false));
		int colorIndex = 0;
		for (JobVariable var : optionalVarBasicGroup) {

			VariableComposite varComposite = VariableComposite
					.createJobVariableComposite(optionsCompositeBody, this,
							var, style);
			layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
			varComposite.setLayoutData(layoutData);
			// Basic option rows get successive color indexes 0, 1, 2 and so on.
			varComposite.setColor(colorIndex);
			colorIndex++;
		}


		// Command-line options without a group share one untitled five-column group.
		if (optionalVarGroups.containsKey(generalGroup)) {
			Group basicGroup = new Group(optionsCompositeBody, style);
			layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
			basicGroup.setLayoutData(layoutData);
			basicGroup.setLayout(new GridLayout(5, false));

			for (JobVariable var : optionalVarGroups.get(generalGroup)) {
				new CMDOptionControls(basicGroup, this, var, style);

			}

		}

		for (String group : optionalVarGroups.keySet()) {
			if(group.equals(generalGroup)) continue;

			Group varGroup = new Group(optionsCompositeBody, style);
			
			// The bold title font is a new resource, so it is disposed together with the group
			// through the listener.
			FontData fontdata = varGroup.getFont().getFontData()[0];
			fontdata.setStyle(SWT.BOLD);
			Font font = new Font(getDisplay(), fontdata);
			varGroup.addDisposeListener(e -> font.dispose());
			varGroup.setFont(font);
			varGroup.setText(group);

			layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
			varGroup.setLayoutData(layoutData);
			varGroup.setLayout(new GridLayout(5, false));

			colorIndex = 1;
			for (JobVariable var : optionalVarGroups.get(group)) {
				new CMDOptionControls(varGroup, this, var, style);
				

			}
		}
	}
	
	@Override
	public int varsCommandParamaterMaxStrLen(){
		// Starts at 5, so the result is never below 5; with parameters "-o" and "--threads" it is
		// 9. Only the main command parameter of grouped options, including the general group, is
		// measured; basic options are ignored.
		int len = 5;
		for (String group : optionalVarGroups.keySet()) {
			for (JobVariable var : optionalVarGroups.get(group)) {
				String cmdParm = var.getDescCommandParamater() ;
				if (cmdParm.length() > len)
					len = cmdParm.length();
			}
		}
		return len;
	}
	

}
