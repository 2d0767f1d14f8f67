/*
 * Starts the client as an Eclipse RCP application: it creates the display, runs the workbench with
 * an advisor that opens the window on Perspective.ID at the primary monitor's size, and turns the
 * workbench's return code into the exit code.
 */
package com.calvetro.application;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The client's RCP application (extension com.calvetro.client.application): opens one workbench
 * window on the client's perspective.
 */
public class Application implements IApplication {

	@Override
	public Object start(IApplicationContext context) {
		// The display is created before the workbench runs and disposed in the finally below, so
		// it is released even when the run throws.
		Display display = PlatformUI.createDisplay();
		try {
			int rc = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return Perspective.ID;
				}

				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					return new WorkbenchWindowAdvisor(configurer) {
						@Override
						public void preWindowOpen() {
							// the whole screen: the widest tool forms need it
							Rectangle screen = display.getPrimaryMonitor().getClientArea();
							configurer.setInitialSize(new Point(screen.width, screen.height));
							configurer.setTitle("Calvetro");
							configurer.setShowCoolBar(false);
							configurer.setShowStatusLine(true);
							configurer.setShowProgressIndicator(true);
						}

						@Override
						public void postWindowOpen() {
							System.out.println("Calvetro workbench window open");
						}
					};
				}
			});
			// A restart asked for inside the workbench becomes EXIT_RESTART, so the launcher
			// starts the application again; any other return code ends with EXIT_OK.
			return rc == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (PlatformUI.isWorkbenchRunning()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			// stop can be called off the UI thread, so the close runs on the display's thread and
			// syncExec waits for it.
			display.syncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
