package com.calvetro.rtools.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.rtools.RtoolsUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Test support for the R tool forms: a small HTTP server standing for the R tools server (it
 * records each request and answers a zip holding result.csv, or "false;..." when told), a form
 * built into a shell, its fields found by their captions, and the dialogs its RUN opens closed
 * and recorded.
 */
public class FormHarness {

	static HttpServer server;
	static String lastPath;
	static String lastBody;
	/** The server's answer text, or null for the zip. */
	static String failure;
	static final List<String> dialogs = new ArrayList<>();
	/** Answers for given paths (POST or GET), instead of the zip. */
	static final Map<String, byte[]> answers = new HashMap<>();

	public interface Section {
		void fill(RtoolsView view, CTabFolder folder, ScrolledComposite sc);
	}

	/** Starts the server once and points RtoolsUtils.BASE_URL at it, before any form class loads. */
	static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod())) {
				lastPath = path;
				lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			}
			byte[] answer = answers.containsKey(path) ? answers.get(path)
					: failure != null ? failure.getBytes(StandardCharsets.UTF_8) : zip("result.csv", "a,b\n1,2\n");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		// the genome list GOseq's form reads when it is built
		answers.put("/gpro/utils/supportedOrganisms.csv", "hg19;hg19;knownGene\n".getBytes(StandardCharsets.UTF_8));
		server.start();
		RtoolsUtils.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static byte[] zip(String name, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/**
	 * Runs the form on the CSV file with the given fields; checks the request, the dialog and, unless
	 * answers holds the action, the preview's result.csv.
	 */
	static FormHarness check(Section section, String csv, Map<String, String> fields, String action,
			Map<String, String> expected) throws IOException {
		FormHarness form = new FormHarness(section);
		try {
			form.set("CSV file", csv).set("Separator", "Semicolon (;)");
			fields.forEach(form::set);
			form.run();
			assertEquals("/" + action, lastPath);
			assertEquals(";", arg("separator"));
			assertTrue(lastBody.contains("name=\"csv\"; filename=\"input.csv\""), "the CSV file is posted");
			assertTrue(lastBody.contains("name;x;y\nA;1;2"), "the CSV file is posted");
			expected.forEach((key, value) -> assertEquals(value, arg(key), key));
			assertEquals("[R-Tools | Finished successfully]", dialogs.toString());
			if (!answers.containsKey("/" + action)) {
				assertEquals("a,b\n1,2\n", Files.readString(new File(form.preview, "result.csv").toPath()));
			}
			return form;
		} finally {
			form.dispose();
		}
	}

	/** A posted text argument, or null when it was not posted. */
	static String arg(String name) {
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\"\r\n\r\n(.*?)\r\n").matcher(lastBody);
		return m.find() ? m.group(1) : null;
	}

	final Shell shell;
	final Composite page;
	String preview;

	/** Builds the form the way RtoolsView does, with a view that records the preview's folder. */
	FormHarness(Section section) throws IOException {
		start();
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		CTabFolder folder = new CTabFolder(shell, SWT.NONE);
		ScrolledComposite sc = new ScrolledComposite(folder, SWT.H_SCROLL | SWT.V_SCROLL);
		section.fill(new RtoolsView() {
			@Override
			public void updatePreview(String urlBase) {
				preview = urlBase;
			}
		}, folder, sc);
		page = (Composite) sc.getContent();
		shell.setSize(1000, 800);
		shell.open();
	}

	/** The field after the caption that starts with the given text. */
	Control field(String caption) {
		Control[] children = page.getChildren();
		for (int i = 0; i < children.length - 1; i++) {
			if (children[i] instanceof Label && ((Label) children[i]).getText().startsWith(caption)) {
				return children[i + 1];
			}
		}
		throw new AssertionError("No field captioned " + caption);
	}

	FormHarness set(String caption, String value) {
		Control c = field(caption);
		if (c instanceof CCombo) {
			((CCombo) c).select(((CCombo) c).indexOf(value));
		} else if (c instanceof Text) {
			((Text) c).setText(value);
		} else {
			((Text) ((Composite) c).getChildren()[0]).setText(value);
		}
		return this;
	}

	/** Presses RUN, closing (and recording the text of) every dialog but the progress dialog. */
	void run() {
		dialogs.clear();
		lastPath = null;
		Display display = shell.getDisplay();
		Runnable closer = new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					if (s != shell && s.getData() instanceof Window && !(s.getData() instanceof ProgressMonitorDialog)) {
						StringBuilder text = new StringBuilder(s.getText());
						labels(s, text);
						dialogs.add(text.toString());
						((Window) s.getData()).close();
					}
				}
				if (!shell.isDisposed()) {
					display.timerExec(50, this);
				}
			}
		};
		display.timerExec(50, closer);
		for (Control c : page.getChildren()) {
			if (c instanceof Button && "RUN".equals(((Button) c).getText())) {
				c.notifyListeners(SWT.Selection, new Event());
			}
		}
		display.timerExec(-1, closer);
	}

	private static void labels(Composite parent, StringBuilder text) {
		for (Control c : parent.getChildren()) {
			String t = c instanceof Label ? ((Label) c).getText() : c instanceof Text ? ((Text) c).getText()
					: c instanceof StyledText ? ((StyledText) c).getText() : "";
			if (!t.isEmpty()) {
				text.append(" | ").append(t);
			}
			if (c instanceof Composite) {
				labels((Composite) c, text);
			}
		}
	}

	void dispose() {
		shell.dispose();
	}
}
