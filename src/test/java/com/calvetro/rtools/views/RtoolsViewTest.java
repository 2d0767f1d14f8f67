/*
 * Builds the whole RtoolsView once into a shell and checks its navigation. Each Home link opens
 * its tool's tab and sets the part name, the toolbar's first item returns to Home,
 * ShowHeatMapSeries selects Heatmap, and the heatmap form's reformat link opens Reformat.
 * createView calls FormHarness.start first, so RtoolsUtils.BASE_URL points at the test server
 * before any form is built. The view, folder and toolbar are static and shared by all tests. Tests
 * that leave Home call ShowHome in finally, so homeLeadsToEveryToolAndBack can expect Home
 * whatever order the tests run in.
 */
package com.calvetro.rtools.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The whole view built as the workbench builds it: it opens on Home, every tool named on Home
 * opens its own page, the toolbar leads back Home, and ShowHeatMapSeries opens the heatmap.
 */
class RtoolsViewTest {

	static Shell shell;
	static RtoolsView view;
	static CTabFolder folder;
	static ToolBar toolbar;

	@BeforeAll
	static void createView() throws IOException {
		FormHarness.start();
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		// The view asks its site only for the shell
		final IViewSite site = (IViewSite) Proxy.newProxyInstance(RtoolsViewTest.class.getClassLoader(),
				new Class<?>[] { IViewSite.class }, (proxy, method, args) -> method.getName().equals("getShell") ? shell : null);
		// getSite is overridden because no workbench creates this view, and the proxy is then the
		// only way the view reaches the shell.
		view = new RtoolsView() {
			@Override
			public IWorkbenchPartSite getSite() {
				return site;
			}
		};
		Composite parent = new Composite(shell, SWT.NONE);
		view.createPartControl(parent);
		// createPartControl is expected to add the toolbar as the first child of parent and the
		// tab folder as the second.
		toolbar = (ToolBar) parent.getChildren()[0];
		folder = (CTabFolder) parent.getChildren()[1];
	}

	@AfterAll
	static void dispose() {
		shell.dispose();
	}

	private static void click(Control link) {
		link.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void homeLeadsToEveryToolAndBack() {
		assertEquals("Home", folder.getSelection().getText());
		assertEquals("Home", view.getPartName());
		List<Link> links = new ArrayList<>();
		// Home's tab control is a ScrolledComposite; its content is searched recursively for Link
		// widgets.
		collect((Composite) ((ScrolledComposite) folder.getSelection().getControl()).getContent(), links);
		// every tool but Home, each named once
		assertEquals(folder.getItemCount() - 1, links.size());
		for (Link link : links) {
			// Strips the a tags, so a link reading <a>Heatmap</a> yields Heatmap, which must then
			// equal the selected tab's title and the part name.
			String title = link.getText().replaceAll("</?a>", "");
			click(link);
			assertEquals(title, folder.getSelection().getText());
			assertEquals(title, view.getPartName());
			ToolItem home = toolbar.getItem(0);
			assertEquals("Home", home.getText());
			// Pressing Home after each link restores the starting tab for the next link.
			home.notifyListeners(SWT.Selection, new Event());
			assertEquals("Home", folder.getSelection().getText());
		}
		// Reformat is expected as the eleventh tab, at index 10.
		assertEquals(10, indexOf("Reformat"));
	}

	@Test
	void showHeatMapSeriesOpensTheHeatmapTool() {
		try {
			view.ShowHeatMapSeries();
			assertEquals("Heatmap", folder.getSelection().getText());
		} finally {
			view.ShowHome();
		}
	}

	/** The heatmap form's Reformat link opens the Reformat tool, and the title follows. */
	@Test
	void reformatLinkOpensReformat() {
		try {
			view.ShowHeatMapTraditional();
			List<Link> links = new ArrayList<>();
			collect((Composite) ((ScrolledComposite) folder.getSelection().getControl()).getContent(), links);
			Event event = new Event();
			// The link's listener is expected to read the target from event.text, so the event
			// carries reformat just as a click on that anchor would.
			event.text = "reformat";
			// get throws when no link has href reformat, which fails the test.
			links.stream().filter(l -> l.getText().contains("href=\"reformat\"")).findFirst().get()
					.notifyListeners(SWT.Selection, event);
			assertEquals("Reformat", folder.getSelection().getText());
			assertEquals("Reformat", view.getPartName());
		} finally {
			view.ShowHome();
		}
	}

	private static int indexOf(String title) {
		for (int i = 0; i < folder.getItemCount(); i++) {
			if (folder.getItem(i).getText().equals(title)) {
				return i;
			}
		}
		// -1 when no tab has that title, which makes the equality check at the end of
		// homeLeadsToEveryToolAndBack fail.
		return -1;
	}

	private static void collect(Composite parent, List<Link> links) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Link) {
				links.add((Link) c);
			} else if (c instanceof Composite) {
				collect((Composite) c, links);
			}
		}
	}
}
