/*
 * Builds a PreviewComposite in a shell over a temporary folder of result files and checks four
 * things: its rows, the viewer each thumbnail opens, the text viewer's download, and that
 * thumbnail images are disposed with their rows. Before each test, create writes a 200x100 PNG, a
 * CSV, four HTML files, a .js file and an empty sub folder; after each test, dispose closes the
 * shell. click drives a control while a repeating timer closes every JFace window it opens and
 * records that window's texts in opened. rows and thumbnail find the grid of cells inside the
 * preview's scrolled area.
 */
package com.calvetro.rtools.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The results preview: one row per result file, each thumbnail opening its viewer, and the text
 * viewer's download copying its file.
 */
class PreviewTest {

	@TempDir
	Path dir;
	Shell shell;
	PreviewComposite preview;
	/** The viewers opened: their titles, and a text viewer's text. */
	final List<String> opened = new ArrayList<>();

	@BeforeEach
	void create() throws IOException {
		// createDirectories also makes results, so the later writes into results have a parent
		// folder; sub stays empty and serves as a folder with no rows.
		Path results = Files.createDirectories(dir.resolve("results/sub"));
		ImageLoader png = new ImageLoader();
		// A 24-bit direct palette with red, green and blue masks; only the size matters here,
		// since rowsAndViewers expects the 200-wide image shown as a thumbnail 50 wide.
		png.data = new ImageData[] { new ImageData(200, 100, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
		png.save(dir.resolve("results/plot.png").toString(), SWT.IMAGE_PNG);
		Files.writeString(dir.resolve("results/table.csv"), "a,b\n1,2");
		// plotly.js is written like the others, but rowsAndViewers expects it to get no row.
		for (String name : new String[] { "venn.html", "krona.html", "heatmap.html", "plotly.js", "notes.html" }) {
			Files.writeString(dir.resolve("results").resolve(name), "<html/>");
		}
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		preview = new PreviewComposite(shell, SWT.NONE);
		shell.setSize(400, 600);
		shell.open();
	}

	@AfterEach
	void dispose() {
		shell.dispose();
	}

	private Composite rows() {
		// The preview's first child is taken as the Download all button and its third as the
		// ScrolledComposite; the content of that composite is the grid of cells.
		return (Composite) ((org.eclipse.swt.custom.ScrolledComposite) preview.getChildren()[2]).getContent();
	}

	/** Clicks the row's thumbnail (or presses the button), closing and recording the dialogs it opens but keep. */
	private void click(Control control, Shell keep) {
		Display display = shell.getDisplay();
		// Runs every 50 ms while the click's listener runs. A dialog that blocks on open keeps the
		// event loop turning, and that loop still fires timers, so this can read and close the
		// dialog.
		Runnable closer = new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					// Skips the test's own shell and keep, so a dialog under test stays open while
					// the dialogs it opens are closed; shells that are not JFace windows are left
					// alone.
					if (s != shell && s != keep && s.getData() instanceof Window) {
						StringBuilder text = new StringBuilder(s.getText());
						texts(s, text);
						opened.add(text.toString());
						((Window) s.getData()).close();
					}
				}
				// Reschedules itself every time; the timerExec(-1) after the click is what stops
				// it.
				display.timerExec(50, this);
			}
		};
		display.timerExec(50, closer);
		// Buttons act on Selection and thumbnails on MouseUp; an empty Event is enough for their
		// listeners.
		control.notifyListeners(control instanceof Button ? SWT.Selection : SWT.MouseUp, new Event());
		display.timerExec(-1, closer);
	}

	private static void texts(Composite parent, StringBuilder text) {
		for (Control c : parent.getChildren()) {
			// A Text's content is appended even when empty, but a Label's only when it has text.
			if (c instanceof Text) {
				text.append(" | ").append(((Text) c).getText());
			} else if (c instanceof Label && !((Label) c).getText().isEmpty()) {
				text.append(" | ").append(((Label) c).getText());
			} else if (c instanceof Composite) {
				texts((Composite) c, text);
			}
		}
	}

	private Control thumbnail(String name) {
		Control[] cells = rows().getChildren();
		// Cells alternate thumbnail then name label, so names sit at odd indexes and each
		// thumbnail is the cell just before its name; with 12 cells, i runs 1, 3, ..., 11.
		for (int i = 1; i < cells.length; i += 2) {
			if (((Label) cells[i]).getText().equals(name)) {
				return cells[i - 1];
			}
		}
		throw new AssertionError("No row for " + name);
	}

	@Test
	void rowsAndViewers() {
		Button downloadAll = (Button) preview.getChildren()[0];
		String folder = dir.resolve("results").toString();
		preview.setResultFolder(folder);
		Set<String> names = new TreeSet<>();
		Control[] cells = rows().getChildren();
		for (int i = 1; i < cells.length; i += 2) {
			names.add(((Label) cells[i]).getText());
		}
		// The TreeSet sorts the names, so this check does not depend on the order the preview lays
		// out its rows.
		assertEquals("[heatmap.html, krona.html, notes.html, plot.png, table.csv, venn.html]", names.toString());
		assertTrue(downloadAll.isEnabled());
		// notes.html gets a thumbnail with no image, while plot.png's thumbnail is scaled from 200
		// to 50 wide.
		assertEquals(null, ((Label) thumbnail("notes.html")).getImage());
		assertEquals(50, ((Label) thumbnail("plot.png")).getImage().getBounds().width);

		click(thumbnail("plot.png"), null);
		click(thumbnail("table.csv"), null);
		click(thumbnail("venn.html"), null);
		click(thumbnail("krona.html"), null);
		// plot.png's viewer is titled with the file name, table.csv opens the File viewer with its
		// text, and both venn.html and krona.html open the Venn diagram viewer.
		assertEquals("[plot.png, File viewer | a,b\n1,2\n, Venn diagram viewer, Venn diagram viewer]", opened.toString());

		// a second folder replaces the rows
		preview.setResultFolder(dir.resolve("results/sub").toString());
		// The empty sub folder leaves no cells and disables Download all.
		assertEquals(0, rows().getChildren().length);
		assertTrue(!downloadAll.isEnabled());
	}

	/** The text viewer's "Download file to computer" saves a copy where the user chooses. */
	@Test
	void textViewerDownload() throws IOException {
		Path copy = dir.resolve("copy.csv");
		PreviewTextDialog viewer = new PreviewTextDialog(shell, dir.resolve("results/table.csv").toString());
		// Not blocking on open lets the test go on to click inside the viewer.
		viewer.setBlockOnOpen(false);
		viewer.open();
		// Prepares the file dialog with copy.csv's path before the button is pressed, since the
		// click does not return until its dialogs close.
		AnalysisFormsTest.typeIntoFileDialog(shell.getDisplay(), copy.toString());
		// The viewer's own shell is passed as keep, so only the dialogs opened on top of it are
		// closed and recorded.
		click(findButton(viewer.getShell()), viewer.getShell());
		assertEquals("[Download file | Saved file successfully]", opened.toString());
		assertEquals("a,b\n1,2", Files.readString(copy));
		viewer.close();
	}

	/**
	 * Depth-first search through nested composites; returns null when no such button exists.
	 */
	private static Button findButton(Composite parent) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && "Download file to computer".equals(((Button) c).getText())) {
				return (Button) c;
			}
			if (c instanceof Composite) {
				Button b = findButton((Composite) c);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** A thumbnail is freed with its row: when a new folder replaces the rows, and when the preview closes. */
	@Test
	void thumbnailsFreedWithTheirRows() {
		String folder = dir.resolve("results").toString();
		preview.setResultFolder(folder);
		Image plot = ((Label) thumbnail("plot.png")).getImage();
		Image table = ((Label) thumbnail("table.csv")).getImage();
		// Setting the same folder again rebuilds the rows, and the images of the old rows are
		// expected to be disposed by then.
		preview.setResultFolder(folder);
		assertTrue(plot.isDisposed() && table.isDisposed());
		Image shown = ((Label) thumbnail("plot.png")).getImage();
		assertTrue(!shown.isDisposed());
		shell.dispose();
		assertTrue(shown.isDisposed());
	}
}
