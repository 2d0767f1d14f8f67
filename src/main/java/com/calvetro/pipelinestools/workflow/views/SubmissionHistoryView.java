/*
 * A view that lists submissions and acts on them, with every server step passed through update.
 * Update holds the history's lock while the work runs, copies the entries, and hands the copy to
 * the UI thread. refreshJob sends a download of hist.hist and a reread of the entries through
 * update, then schedules itself again while the table still exists. The buttons call act or
 * delete, and showSelected works out the log text and the enabled buttons after each selection
 * change or table refresh. createPartControl must run first, because display, viewer and log are
 * null until it does.
 */
package com.calvetro.pipelinestools.workflow.views;

import com.calvetro.pipelinestools.workflow.ext.SubmissionHistory;
import com.calvetro.pipelinestools.workflow.ext.SubmissionHistoryEntry;
import com.calvetro.pipelinestools.workflow.ext.SubmissionHistoryHelper;
import com.calvetro.pipelinestools.workflow.tracking.ExecStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * The submission history: the user's submissions (name, date, type, status, end) from the server's
 * hist.hist and track files, refreshed every few seconds by updateEntries, and the selected one's
 * log, with pause, resume, stop and delete. The server work runs in the background, one job at a
 * time.
 */
public class SubmissionHistoryView extends ViewPart {

	public static final String ID = "com.calvetro.pipelinestools.workflow.views.SubmissionHistoryView";

	/**
	 * The delay in milliseconds before refreshJob runs again: 10000, or ten seconds.
	 */
	private static final long REFRESH_MILLIS = 10000;

	private final SubmissionHistory history = new SubmissionHistory();

	private Display display;
	private TableViewer viewer;
	private Text log;
	private Button pause, resume, stop, delete;

	private final Job refreshJob = new Job("Submission history") {
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// This only queues the download through update and returns, so the next run counts its
			// delay from the queuing, not from the end of the download.
			update(() -> {
				SubmissionHistoryHelper.downloadHistFile(history);
				history.updateEntries();
			}, null);
			// The cycle ends once the table is disposed; dispose also cancels any pending run.
			if (!viewer.getControl().isDisposed())
				schedule(REFRESH_MILLIS);
			return Status.OK_STATUS;
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		display = parent.getDisplay();
		parent.setLayout(new GridLayout(1, false));
		Composite buttons = new Composite(parent, SWT.NONE);
		buttons.setLayout(new RowLayout());
		button(buttons, "Refresh").addListener(SWT.Selection, e -> {
			// Cancel drops a delayed run that is waiting, so the schedule call refreshes now
			// instead of after the delay.
			refreshJob.cancel();
			refreshJob.schedule();
		});
		pause = button(buttons, "Pause");
		// Each action gives the status act expects afterwards; resume expects Running because a
		// Resumed record sets a tracker to Running.
		pause.addListener(SWT.Selection, e -> act(history::pasue, ExecStatus.Paused));
		resume = button(buttons, "Resume");
		resume.addListener(SWT.Selection, e -> act(history::resume, ExecStatus.Running));
		stop = button(buttons, "Stop");
		stop.addListener(SWT.Selection, e -> act(history::stop, ExecStatus.Canceled));
		delete = button(buttons, "Delete");
		delete.addListener(SWT.Selection, e -> delete());

		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// MULTI lets several entries be selected: act and delete work on all of them, while the
		// log shows only the first.
		viewer = new TableViewer(sash, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setHeaderVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		column("Name", 110, SubmissionHistoryEntry::getTaskName);
		column("Submitted", 150, SubmissionHistoryEntry::getSubmissionTime);
		column("Type", 50, entry -> entry.getTaskType().toString());
		column("Status", 75, entry -> entry.getStatus().toString());
		column("Ended", 150, SubmissionHistoryEntry::getFinishTime);
		viewer.addSelectionChangedListener(e -> showSelected());
		log = new Text(sash, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		log.setFont(JFaceResources.getTextFont());
		sash.setWeights(new int[] { 55, 45 });
		// With no input yet the selection is empty, so the four action buttons start disabled.
		showSelected();
		refreshJob.schedule();
	}

	private static Button button(Composite parent, String text) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		return button;
	}

	private void column(String title, int width, Function<SubmissionHistoryEntry, String> text) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((SubmissionHistoryEntry) element);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private List<SubmissionHistoryEntry> selected() {
		return viewer.getStructuredSelection().toList();
	}

	private void showSelected() {
		List<SubmissionHistoryEntry> entries = selected();
		SubmissionHistoryEntry entry = entries.isEmpty() ? null : entries.get(0);
		log.setText(entry == null || entry.getTrackInfo() == null ? "" : entry.getTrackInfo().getLogMsg());
		// A button is enabled if any one selected entry fits, so an action can be sent to a mix of
		// entries, and act reports those it did not change.
		pause.setEnabled(entries.stream().anyMatch(SubmissionHistoryEntry::isRunning));
		resume.setEnabled(entries.stream().anyMatch(SubmissionHistoryEntry::isPaused));
		stop.setEnabled(entries.stream().anyMatch(e -> e.isRunning() || e.isPaused()));
		delete.setEnabled(!entries.isEmpty());
	}

	/** Pauses, resumes or stops the selected entries; tells which did not reach the status. */
	private void act(Consumer<SubmissionHistoryEntry> action, ExecStatus expected) {
		// The selection is read here on the UI thread, because the work later runs off it.
		List<SubmissionHistoryEntry> entries = selected();
		// The check runs in done, after setInput, so it sees the statuses left after each action
		// reread its track file. For example, stopping a running entry together with a finished
		// one reports "name: Finished" under "Not Canceled".
		update(() -> entries.forEach(action), () -> {
			List<String> failed = new ArrayList<String>();
			for (SubmissionHistoryEntry entry : entries)
				if (entry.getStatus() != expected)
					failed.add(entry.getTaskName() + ": " + entry.getStatus());
			if (!failed.isEmpty())
				MessageDialog.openError(getSite().getShell(), "Submission history",
						"Not " + expected + ":\n" + String.join("\n", failed));
		});
	}

	private void delete() {
		// The copy keeps the list fixed even if the selection changes while the confirm dialog is
		// open.
		ArrayList<SubmissionHistoryEntry> entries = new ArrayList<SubmissionHistoryEntry>(selected());
		if (MessageDialog.openConfirm(getSite().getShell(), "Submission history",
				"Delete " + entries.size() + " submission(s) from the history, with their track and log files?"))
			update(() -> history.delete(entries), null);
	}

	/**
	 * Runs work on the history in the background (one at a time), then shows the entries, newest
	 * first, and runs done, if any, in the UI.
	 */
	private void update(Runnable work, Runnable done) {
		Job.create("Submission history", monitor -> {
			List<SubmissionHistoryEntry> entries;
			// The shared lock keeps the refresh, the actions and delete from touching the history
			// at the same time; the copy is taken inside it, so later changes do not reach the
			// list shown.
			synchronized (history) {
				work.run();
				entries = new ArrayList<SubmissionHistoryEntry>(history.getSubmissionHistoryEntries());
			}
			// Only the copy is reversed; the history keeps its own order.
			Collections.reverse(entries);
			// Widgets may be touched only on the display thread, and the view may have closed
			// while the job ran.
			display.asyncExec(() -> {
				if (viewer.getControl().isDisposed())
					return;
				viewer.setInput(entries);
				showSelected();
				if (done != null)
					done.run();
			});
		}).schedule();
	}

	@Override
	public void dispose() {
		refreshJob.cancel();
		super.dispose();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
