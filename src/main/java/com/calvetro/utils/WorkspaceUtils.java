package com.calvetro.utils;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Access to the running workbench: its shell, active editor and views.
 */
public class WorkspaceUtils {

	private static IWorkbenchPage getActivePage() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		}
		return window == null ? null : window.getActivePage();
	}

	/**
	 * @return the workbench window's shell, or the display's active shell outside the workbench
	 */
	public static Shell getShell() {
		IWorkbenchPage page = getActivePage();
		if (page != null) {
			return page.getWorkbenchWindow().getShell();
		}
		return Display.getDefault().getActiveShell();
	}

	/**
	 * @return the active editor, or null when no editor is open
	 */
	public static IEditorPart getActiveEditor() {
		IWorkbenchPage page = getActivePage();
		return page == null ? null : page.getActiveEditor();
	}

	/**
	 * @return the view with that id in the active page, or null when it is not open
	 */
	public static IViewPart findView(String id) {
		IWorkbenchPage page = getActivePage();
		return page == null ? null : page.findView(id);
	}
}
