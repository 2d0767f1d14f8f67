package com.calvetro.pipelinestools.workflow.views;

import com.calvetro.pipelinestools.workflow.WorkflowJob;
import com.calvetro.shared.jobs.PreProcessingFASTAQCJob;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * The FASTQC tool: the job's form and its Run button. Run validates the job (an invalid one shows
 * its error messages, and its fields their marks) and hands a valid one to the pipeline server
 * with the account of the settings ssh_user and ssh_password.
 */
public class WorkflowJobView extends ViewPart {

	public static final String ID = "com.calvetro.pipelinestools.workflow.views.WorkflowJobView";

	private WorkflowJob job;

	private ScrolledComposite scrolled;

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		Button run = new Button(parent, SWT.PUSH);
		run.setText("Run");
		run.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		run.addListener(SWT.Selection, e -> runJob());

		scrolled = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		scrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		job = new PreProcessingFASTAQCJob();
		Composite form = new WorkflowJobClassicComposite(job, scrolled, SWT.NONE);
		scrolled.setContent(form);
		scrolled.setMinSize(form.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	private void runJob() {
		if (!job.isValid()) {
			MessageDialog.openError(getSite().getShell(), job.getFriendlyName(),
					"The job cannot run:\n" + String.join("\n", job.getAllErrorMsgs()));
			return;
		}
		PreferenceManager preferences = PreferenceManager.getInstance();
		boolean[] started = new boolean[1];
		BusyIndicator.showWhile(getSite().getShell().getDisplay(), () -> started[0] = job
				.runJob(preferences.get("ssh_user", ""), preferences.get("ssh_password", "")));
		if (started[0]) {
			MessageDialog.openInformation(getSite().getShell(), job.getFriendlyName(),
					"The job was submitted; its output goes to " + job.getValue("JOB_OUTPUT_FOLDER"));
		} else {
			MessageDialog.openError(getSite().getShell(), job.getFriendlyName(),
					"The pipeline server did not start the job.");
		}
	}

	@Override
	public void setFocus() {
		scrolled.setFocus();
	}
}
