/*
 * Builds the initial page by splitting three folders off the hidden editor area, which serves only
 * as their anchor, then placing the views in them by ID.
 */
package com.calvetro.application;

import com.calvetro.rtools.views.RtoolsView;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.pipelinestools.workflow.views.SubmissionHistoryView;
import com.calvetro.pipelinestools.workflow.views.WorkflowJobView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The client's perspective: the file explorer on the left, the tools in the middle, the submission
 * history at the bottom.
 */
public class Perspective implements IPerspectiveFactory {

	public static final String ID = "com.calvetro.application.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		String editorArea = layout.getEditorArea();
		// Each split divides the space the editor area holds at that moment: left takes 20% of the
		// width, then the bottom folder gets 30% of the rest's height, then tools takes 70% of
		// what remains.
		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.2f, editorArea);
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.7f, editorArea);
		IFolderLayout tools = layout.createFolder("tools", IPageLayout.TOP, 0.7f, editorArea);
		// The two tool views share one folder as tabs, in the order they are added.
		tools.addView(RtoolsView.ID);
		left.addView(FileExplorerBasic.ID);
		tools.addView(WorkflowJobView.ID);
		bottom.addView(SubmissionHistoryView.ID);
	}
}
