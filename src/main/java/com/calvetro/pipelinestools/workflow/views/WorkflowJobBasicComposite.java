package com.calvetro.pipelinestools.workflow.views;

import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.WorkflowConstants;
import com.calvetro.pipelinestools.workflow.WorkflowJob;
import com.calvetro.pipelinestools.workflow.variables.JobVariable;
import com.calvetro.pipelinestools.workflow.variables.ext.VariableComposite;
import com.calvetro.pipelinestools.workflow.variables.ext.VariableControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * A job's form: the job's name and description, its inputs (those without a group, then one box
 * per input group) and its options, in a collapsible "Options" group. Subclasses sort the job's
 * variables into the groups (setupVariables) and draw the options (createOptionsGroup). The form
 * observes the job and is drawn again when the job's layout or the visibility of its variables
 * changes.
 */
@SuppressWarnings("deprecation")
public abstract class WorkflowJobBasicComposite extends Composite implements IWorkflowJobComposite, Observer {

	protected WorkflowJob workflowJob;
	protected int style;

	protected Collection<JobVariable> inputVarBasicGroup = new ArrayList<JobVariable>();
	protected LinkedHashMap<String, Collection<JobVariable>> inputVarGroups = new LinkedHashMap<String, Collection<JobVariable>>();
	protected Collection<JobVariable> optionalVarBasicGroup = new ArrayList<JobVariable>();
	protected LinkedHashMap<String, Collection<JobVariable>> optionalVarGroups = new LinkedHashMap<String, Collection<JobVariable>>();

	/** The body of the options group, drawn by createOptionsGroup. */
	protected Composite optionsCompositeBody;

	protected ArrayList<VariableControl> varComposites = new ArrayList<VariableControl>();

	private Composite inputsBody;
	private PGroup optionsGroup;
	private boolean redrawPending = false;

	public WorkflowJobBasicComposite(WorkflowJob job, Composite parent, int style) {
		super(parent, style);
		this.workflowJob = job;
		this.style = style;
		setLayout(new GridLayout(1, false));
		job.setBinding(this);
		addDisposeListener(e -> job.deleteObserver(this));
		drawJob();
	}

	/**
	 * Sorts the job's variables into inputVarBasicGroup, inputVarGroups, optionalVarBasicGroup and
	 * optionalVarGroups.
	 */
	protected abstract void setupVariables();

	/**
	 * Draws the options into optionsGroup.
	 */
	protected abstract void createOptionsGroup(PGroup optionsGroup);

	private void drawJob() {
		for (Composite part : new Composite[] { inputsBody, optionsGroup }) {
			if (part != null) {
				part.dispose();
			}
		}
		optionsCompositeBody = null;
		inputVarBasicGroup.clear();
		inputVarGroups.clear();
		optionalVarBasicGroup.clear();
		optionalVarGroups.clear();
		setupVariables();

		inputsBody = new Composite(this, style);
		inputsBody.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		inputsBody.setLayout(new GridLayout(1, false));
		Label title = new Label(inputsBody, SWT.NONE);
		title.setText(workflowJob.getFriendlyName());
		title.setFont(boldFont(title.getFont().getFontData()[0], 4));
		Label desc = new Label(inputsBody, SWT.WRAP);
		desc.setText(workflowJob.getJobDesc().getDesc());
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.widthHint = 900;
		desc.setLayoutData(layoutData);

		int colorIndex = 0;
		for (JobVariable var : inputVarBasicGroup) {
			createVarComposite(inputsBody, var).setColor(colorIndex++);
		}
		for (String group : inputVarGroups.keySet()) {
			Group varGroup = new Group(inputsBody, style);
			varGroup.setText(group);
			varGroup.setFont(boldFont(varGroup.getFont().getFontData()[0], 0));
			varGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			varGroup.setLayout(new GridLayout(1, false));
			colorIndex = 0;
			for (JobVariable var : inputVarGroups.get(group)) {
				createVarComposite(varGroup, var).setColor(colorIndex++);
			}
		}

		if (!optionalVarBasicGroup.isEmpty() || !optionalVarGroups.isEmpty()) {
			optionsGroup = new PGroup(this, style);
			optionsGroup.setText("Options");
			optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			optionsGroup.setLayout(new GridLayout(1, false));
			createOptionsGroup(optionsGroup);
		}
		relayout();
	}

	private VariableComposite createVarComposite(Composite parent, JobVariable var) {
		VariableComposite varComposite = VariableComposite.createJobVariableComposite(parent, this, var, style);
		varComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		return varComposite;
	}

	private Font boldFont(FontData fontData, int grow) {
		fontData.setStyle(SWT.BOLD);
		fontData.setHeight(fontData.getHeight() + grow);
		final Font font = new Font(getDisplay(), fontData);
		addDisposeListener(e -> font.dispose());
		return font;
	}

	/**
	 * Lays the form out again; inside a ScrolledComposite, its scroll size follows.
	 */
	private void relayout() {
		layout(true, true);
		if (getParent() instanceof ScrolledComposite) {
			((ScrolledComposite) getParent()).setMinSize(computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
	}

	/**
	 * @return whether the group has a variable to show
	 */
	protected boolean shouldRenderGroup(WorkflowJob job, String group) {
		for (VariableDesc varDesc : job.getJobDesc().getGroupVars(group)) {
			JobVariable var = job.getVariable(varDesc.getKey());
			if (var != null && var.isVisable() && var.getDescGUIVisible()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the form again, once, after the events of the current change.
	 */
	@Override
	public void update(Observable o, Object arg) {
		int event = (Integer) arg;
		if ((event != WorkflowConstants.EVENT_LAYOUT_CHANGED && event != WorkflowConstants.EVENT_VISABLITY_CHANGED)
				|| redrawPending || isDisposed()) {
			return;
		}
		redrawPending = true;
		getDisplay().asyncExec(() -> {
			redrawPending = false;
			if (!isDisposed()) {
				drawJob();
			}
		});
	}

	@Override
	public boolean supportShowHelp() {
		return true;
	}

	@Override
	public void addVarComposite(VariableControl varComposite) {
		varComposites.add(varComposite);
	}

	@Override
	public void removeVarComposite(VariableControl varComposite) {
		varComposites.remove(varComposite);
	}

	@Override
	public void requestShowHelp(JobVariable var) {
		String param = var.getDescCommandParamater();
		MessageDialog.openInformation(getShell(), var.getDescFriendlyName(),
				(param.isEmpty() ? "" : "(" + param + ") ") + var.getDescHelpMsg());
	}

	@Override
	public int varsCommandParamaterMaxStrLen() {
		return 5;
	}
}
