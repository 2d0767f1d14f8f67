/*
 * Runs the R tool forms end to end through FormHarness: a Section fills a page, set types values
 * into labelled fields, run presses RUN, and the harness records the posted path and body, the
 * dialogs shown and the preview folder. Static state is shared across tests: setUp starts the
 * harness once and writes one input CSV, and reset after each test drops answers outside /gpro/
 * and clears the failure override. check runs a form on that CSV and compares the posted
 * arguments. Other tests cover a native save dialog, Venn's linked downloads, warnings for missing
 * input, and how a reported failure leaves the preview.
 */
package com.calvetro.rtools.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.rtools.views.cluster.ClusterUtils;
import com.calvetro.rtools.views.diversity.DiversityIndicesUtils2;
import com.calvetro.rtools.views.heatmap.HeatmapDiffExpUtils2;
import com.calvetro.rtools.views.heatmap.HeatmapTraditionalUtils2;
import com.calvetro.rtools.views.pca.PcaUtils2;
import com.calvetro.rtools.views.plot.PlotSeriesUtils2;
import com.calvetro.rtools.views.reformat.AveragePerGroupUtils2;
import com.calvetro.rtools.views.test.AnovaUtils2;
import com.calvetro.rtools.views.test.ChiSquareTestUtils2;
import com.calvetro.rtools.views.test.EdgeRUtils2;
import com.calvetro.rtools.views.test.GoSeqUtils2;
import com.calvetro.rtools.views.test.KronaUtils;
import com.calvetro.rtools.views.test.SnkTestUtils2;
import com.calvetro.rtools.views.test.UnifracUtils2;
import com.calvetro.rtools.views.venn.VennUtils2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The R tool forms that make their own fields and RUN handler, each built and run through its own
 * code against the in-test server: RUN posts the form's values and files to its action, and the
 * answered zip reaches the preview (unpacked with its folders, or flat where the form then places
 * the files itself).
 */
class AnalysisFormsTest {

	/**
	 * Static, so the CSV written once in setUp is shared by every test.
	 */
	@TempDir
	static Path dir;
	static String csv;

	@BeforeAll
	static void setUp() throws IOException {
		FormHarness.start();
		// Semicolon separated, with a header and two rows; unifrac also uses it as its TSV file.
		csv = Files.writeString(dir.resolve("input.csv"), "name;x;y\nA;1;2\nB;3;4\n").toString();
	}

	@AfterEach
	void reset() {
		// Answers registered by a test are dropped unless they sit under /gpro/, so they never
		// reach the next test.
		FormHarness.answers.keySet().removeIf(path -> !path.startsWith("/gpro/"));
		FormHarness.failure = null;
	}

	/** A zip of the given entries: name, text, name, text... */
	static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/** Runs the form on the CSV with the given fields; checks the request, the dialog and the preview. */
	private static FormHarness check(FormHarness.Section section, Map<String, String> fields, String action,
			Map<String, String> expected) throws IOException {
		// Delegates with the shared CSV as the input file.
		return FormHarness.check(section, csv, fields, action, expected);
	}

	/** The zip of an HTML heatmap: the page and its five support files at the root. */
	static byte[] heatmapZip() throws IOException {
		// checkHeatmapFiles expects the form to place each entry by file name, so
		// plotly-latest.min.js lands in the same plotlyjs folder as LICENSE and the css even
		// though it sits under sub/ in the zip.
		return zip("heatmap.html", "<html/>", "htmlwidgets.js", "w", "plotly.js", "p", "LICENSE", "l",
				"plotly-htmlwidgets.css", "c", "sub/plotly-latest.min.js", "m");
	}

	/**
	 * Each path must be a regular file under the given folder, with these exact folder names.
	 */
	static void checkHeatmapFiles(String folder) {
		for (String f : new String[] { "heatmap.html", "heatmap_files/htmlwidgets-0.8/htmlwidgets.js",
				"heatmap_files/plotly-binding-4.7.0/plotly.js", "heatmap_files/plotlyjs-1.27.1/LICENSE",
				"heatmap_files/plotlyjs-1.27.1/plotly-htmlwidgets.css", "heatmap_files/plotlyjs-1.27.1/plotly-latest.min.js" }) {
			assertTrue(new File(folder, f).isFile(), f);
		}
	}

	@Test
	void heatmapImage() throws IOException {
		// No answer is registered for this action; only the posted arguments are compared.
		check(HeatmapTraditionalUtils2::fillSection, Map.of(), "do_heatmaps_iterations", Map.of("title", "heatmap",
				"display_numbers_cells", "FALSE", "show_rownames", "TRUE", "heatmap_range", "auto", "quantile1", "0.3"));
	}

	@Test
	void heatmapHtml() throws IOException {
		// Choosing HTML output switches the action to do_diff_exp_heatmap, so the heatmap zip is
		// registered for that path.
		FormHarness.answers.put("/do_diff_exp_heatmap", heatmapZip());
		FormHarness form = check(HeatmapTraditionalUtils2::fillSection, Map.of("Save output as", "HTML"),
				"do_diff_exp_heatmap", Map.of("title", "heatmap"));
		checkHeatmapFiles(form.preview);
	}

	@Test
	void dynamicHeatmap() throws IOException {
		FormHarness.answers.put("/do_diff_exp_heatmap", heatmapZip());
		FormHarness form = check(HeatmapDiffExpUtils2::fillSection, Map.of(), "do_diff_exp_heatmap",
				Map.of("title", "dynamic_heatmap", "color3", "firebrick", "rownames", "TRUE"));
		checkHeatmapFiles(form.preview);
	}

	@Test
	void timeSeriesPlot() throws IOException {
		check(PlotSeriesUtils2::fillSection, Map.of("First column represents time", "Yes"), "do_plots_series",
				Map.of("title", "Iteration series", "time_column", "TRUE", "width", "3600", "ylab", "Counts"));
	}

	@Test
	void chiSquareTest() throws IOException {
		check(ChiSquareTestUtils2::fillSection, Map.of("Decimals", "Comma (,)"), "do_chi_test",
				Map.of("decimals", ",", "montecarlo", "FALSE", "select_chi", "independence"));
	}

	@Test
	void anova() throws IOException {
		check(AnovaUtils2::fillSection, Map.of(), "do_anova", Map.of("analysis", "0", "groups", ""));
	}

	@Test
	void averagePerGroup() throws IOException {
		// The label "Groups," includes its comma as it appears on the form.
		check(AveragePerGroupUtils2::fillSection, Map.of("Groups,", "0,1", "Group names", "C,T"), "do_average",
				Map.of("groups", "0,1", "group_names", "C,T"));
	}

	@Test
	void diversityIndices() throws IOException {
		check(DiversityIndicesUtils2::fillSection, Map.of(), "do_diversity_one", Map.of());
		FormHarness form = new FormHarness(DiversityIndicesUtils2::fillSection);
		// The page's second child is the description label, which must contain this text.
		assertTrue(((Label) form.page.getChildren()[1]).getText().contains("diversity \u00edndices"));
		form.dispose();
	}

	@Test
	void pca() throws IOException {
		check(PcaUtils2::fillSection, Map.of("Labels size", "14"), "do_pca", Map.of("labels_size", "14", "analysis", "cor"));
	}

	@Test
	void clusterAnalysis() throws IOException {
		check(ClusterUtils::fillSection, Map.of(), "do_cluster", Map.of("clusters", "auto", "metric", "euclidean",
				"method", "complete", "por_columnas", "columns", "correlation", "pearson"));
	}

	@Test
	void krona() throws IOException {
		FormHarness.answers.put("/do_krona", zip("krona/krona.html", "<html/>"));
		FormHarness form = check(KronaUtils::fillSection, Map.of(), "do_krona", Map.of());
		assertTrue(new File(form.preview, "krona.html").isFile());
	}

	@Test
	void snkTest() throws IOException {
		check(SnkTestUtils2::fillSection, Map.of("Comparation term 1", "y", "Comparation term 2", "name", "alpha", "0.01"),
				"do_snk_test", Map.of("term1", "y", "term2", "name", "term3", "0.01", "decimals", "."));
	}

	@Test
	void edgeR() throws IOException {
		check(EdgeRUtils2::fillSection, Map.of("Groups,", "1,2", "Groups to compare", "1,2"), "do_diffexp_test",
				Map.of("groups", "1,2", "groups_compare", "1,2", "pvalue", "0.05", "width", "1500"));
	}

	@Test
	void unifrac() throws IOException {
		// A small Newick tree that Unifrac posts as a separate file part named tre.
		String tree = Files.writeString(dir.resolve("tree.nwk"), "(x:1,y:2);").toString();
		FormHarness form = new FormHarness(UnifracUtils2::fillSection);
		try {
			// The semicolon CSV serves as the TSV file, with the separator set to match it.
			form.set("TSV file", csv).set("Tree file", tree).set("Separator", "Semicolon (;)").run();
			assertEquals("/do_unifrac", FormHarness.lastPath);
			assertTrue(FormHarness.lastBody.contains("name=\"tre\"; filename=\"tree.nwk\""));
			assertTrue(FormHarness.lastBody.contains("(x:1,y:2);"));
			assertTrue(FormHarness.lastBody.contains("name;x;y\nA;1;2"));
			// dialogs holds each shown dialog as "title | message"; exactly one success dialog is
			// expected.
			assertEquals("[R-Tools | Finished successfully]", FormHarness.dialogs.toString());
			assertTrue(new File(form.preview, "result.csv").isFile());
		} finally {
			form.dispose();
		}
	}

	/** Types the path into the native save dialog RUN opens, once it is up, and accepts it. */
	static void typeIntoFileDialog(Display display, String path) {
		display.timerExec(2000, () -> {
			key(display, SWT.CTRL, '\0', true);
			key(display, 0, 'a', true);
			key(display, 0, 'a', false);
			key(display, SWT.CTRL, '\0', false);
			for (char c : path.toCharArray()) {
				key(display, 0, c, true);
				key(display, 0, c, false);
			}
			key(display, SWT.KEYPAD_CR, '\0', true);
			key(display, SWT.KEYPAD_CR, '\0', false);
		});
	}

	/**
	 * display.post injects a synthetic key event into the OS queue; keyCode holds modifiers and
	 * special keys, character the typed character, with '\0' meaning none.
	 */
	private static void key(Display display, int keyCode, char c, boolean down) {
		Event e = new Event();
		e.type = down ? SWT.KeyDown : SWT.KeyUp;
		e.keyCode = keyCode;
		e.character = c;
		display.post(e);
	}

	/** GOseq custom mode: its four files are posted and the answer is saved where the user chose. */
	@Test
	void goseq() throws IOException {
		Path files = Files.createDirectories(dir.resolve("goseq"));
		FormHarness form = new FormHarness(GoSeqUtils2::fillSection);
		try {
			form.set("Mode", "custom");
			form.set("Assayed gene names file", Files.writeString(files.resolve("assayed.txt"), "G1\nG2\n").toString());
			form.set("Gene length file", Files.writeString(files.resolve("length.txt"), "G1 100\nG2 200\n").toString());
			form.set("Zip file", Files.write(files.resolve("cases.zip"), zip("a.txt", "G1\n")).toString());
			form.set("GO categories file", Files.writeString(files.resolve("go.txt"), "G1 GO:1\n").toString());
			// Queued before run, since run opens the save dialog and does not return until it
			// closes.
			typeIntoFileDialog(form.shell.getDisplay(), files.resolve("out").toString());
			form.run();
			assertEquals("/do_goseq_test", FormHarness.lastPath);
			assertEquals("custom", FormHarness.arg("mode"));
			// The genome argument keeps the form's default value.
			assertEquals("hg19_:_knownGene", FormHarness.arg("genome"));
			for (String key : new String[] { "assayed", "length", "zip", "categories" }) {
				assertTrue(FormHarness.lastBody.contains("name=\"" + key + "\"; filename="), key);
			}
			assertEquals("[R-Tools | Finished successfully]", FormHarness.dialogs.toString());
			// The answer is saved with .zip added to the typed name; ISO-8859-1 maps every byte to
			// a character, so the binary file can be searched for the entry name as text.
			assertTrue(Files.readString(files.resolve("out.zip"), StandardCharsets.ISO_8859_1).contains("result.csv"));
		} finally {
			form.dispose();
		}
	}

	/**
	 * Venn: the answer names the results zip and the page; the zip's venn_results/csv files end up
	 * in venn_results, which the preview shows; the page, scripts and images land in venn/. A
	 * failure answer shows the server's message.
	 */
	@Test
	void venn() throws IOException {
		// The /do_venn answer is a page with two links: an absolute one to the results zip with id
		// download, and a relative one to the page folder with id venn.
		String base = com.calvetro.rtools.RtoolsUtils.BASE_URL;
		FormHarness.answers.put("/do_venn", ("<a href=\"" + base + "/jobs/7/out.zip\" id=\"download\">zip</a>\n"
				+ "<a href=\"jobs/7/venn\" id=\"venn\">page</a>\n").getBytes(StandardCharsets.UTF_8));
		// venn.html and csv/a_AND_b.csv unpack flat into the preview folder, as asserted below.
		FormHarness.answers.put("/jobs/7/out.zip", zip("venn_results/venn.html", "<html/>", "venn_results/csv/a_AND_b.csv", "x\n"));
		// The relative link resolves under the server base, and its venn.html is saved as
		// index.html in venn/.
		FormHarness.answers.put("/jobs/7/venn/venn.html", "<html>page</html>".getBytes(StandardCharsets.UTF_8));
		String second = Files.writeString(dir.resolve("b.csv"), "x\n").toString();
		FormHarness form = new FormHarness(VennUtils2::fillSection);
		try {
			form.set("CSV file #1", csv).run();
			// With only one file the form warns and posts nothing, so lastPath stays null.
			assertEquals("[Invalid args | Please, provide two files at least]", FormHarness.dialogs.toString());
			assertNull(FormHarness.lastPath);
			form.set("CSV file #2", second).run();
			assertEquals("/do_venn", FormHarness.lastPath);
			assertTrue(FormHarness.lastBody.contains("name=\"csv2\"; filename=\"b.csv\""));
			assertEquals("[R-Tools | Venn diagram finished]", FormHarness.dialogs.toString());
			assertTrue(new File(form.preview, "venn.html").isFile());
			assertEquals("x\n", Files.readString(new File(form.preview, "a_AND_b.csv").toPath()));
			// venn/ sits beside the preview folder, one level up from it.
			File page = new File(form.preview, "../venn");
			assertEquals("<html>page</html>", Files.readString(new File(page, "index.html").toPath()));
			assertTrue(new File(page, "data/6.png").isFile() && new File(page, "data/jquery.min.js").isFile());
			// a failure the server reports reaches the error dialog with its message
			FormHarness.answers.put("/do_venn", "false;The input file csv2 is empty".getBytes(StandardCharsets.UTF_8));
			// Kept to show that the failed run leaves the preview on the earlier result.
			String shown = form.preview;
			form.run();
			assertTrue(FormHarness.dialogs.get(0).startsWith("Error viewer"), FormHarness.dialogs.toString());
			assertTrue(FormHarness.dialogs.get(0).contains("The input file csv2 is empty"));
			assertEquals(shown, form.preview, "the preview keeps the last result, not a folder the failure never made");
		} finally {
			form.dispose();
		}
	}

	/**
	 * The forms stop at their own warning when the CSV field is empty or names no file and post
	 * nothing; a failure the server reports reaches the error dialog with its message.
	 */
	@Test
	void warningsAndServerFailure() throws IOException {
		// Ten forms that read a field labelled CSV file.
		FormHarness.Section[] sections = { HeatmapTraditionalUtils2::fillSection, PlotSeriesUtils2::fillSection,
				ChiSquareTestUtils2::fillSection, AnovaUtils2::fillSection, AveragePerGroupUtils2::fillSection,
				DiversityIndicesUtils2::fillSection, ClusterUtils::fillSection, KronaUtils::fillSection,
				SnkTestUtils2::fillSection, EdgeRUtils2::fillSection };
		for (FormHarness.Section section : sections) {
			FormHarness form = new FormHarness(section);
			try {
				// With the field empty, the form warns before it checks for any file.
				form.run();
				assertEquals("[RTools | CSV file is empty]", FormHarness.dialogs.toString());
				form.set("CSV file", dir.resolve("missing.csv").toString()).run();
				assertEquals("[RTools | Cannot open selected CSV file]", FormHarness.dialogs.toString());
				// Neither warning posts a request.
				assertNull(FormHarness.lastPath);
			} finally {
				form.dispose();
			}
		}
		// The message itself holds a ';', so the form must show everything after the leading
		// false; rather than only the next field.
		FormHarness.failure = "false;The input has no numeric columns; columns: name";
		FormHarness form = new FormHarness(DiversityIndicesUtils2::fillSection);
		try {
			form.set("CSV file", csv).run();
			assertTrue(FormHarness.dialogs.get(0).startsWith("Error viewer"), FormHarness.dialogs.toString());
			assertTrue(FormHarness.dialogs.get(0).contains("The input has no numeric columns; columns: name"));
		} finally {
			form.dispose();
		}
	}

	/**
	 * A failure the server reports stops the form at the error dialog: no second dialog, and the
	 * preview is left as it was.
	 */
	@Test
	void serverFailureLeavesPreview() throws IOException {
		// Set once for every form in the loop; reset clears it after the test.
		FormHarness.failure = "false;The input has no numeric columns";
		String tree = Files.writeString(dir.resolve("tree.nwk"), "(x:1,y:2);").toString();
		FormHarness.Section unifrac = UnifracUtils2::fillSection;
		FormHarness.Section[] sections = { AnovaUtils2::fillSection, AveragePerGroupUtils2::fillSection,
				DiversityIndicesUtils2::fillSection, ClusterUtils::fillSection, KronaUtils::fillSection,
				SnkTestUtils2::fillSection, EdgeRUtils2::fillSection, HeatmapTraditionalUtils2::fillSection,
				HeatmapDiffExpUtils2::fillSection, PlotSeriesUtils2::fillSection, ChiSquareTestUtils2::fillSection,
				PcaUtils2::fillSection, unifrac };
		for (FormHarness.Section section : sections) {
			FormHarness form = new FormHarness(section);
			try {
				// Compared by reference, which works only because the same method-reference object
				// is kept both in the variable and in the array.
				if (section == unifrac) {
					form.set("TSV file", csv).set("Tree file", tree);
				} else {
					form.set("CSV file", csv);
				}
				form.run();
				// Exactly one dialog: no success dialog follows the error.
				assertEquals(1, FormHarness.dialogs.size(), FormHarness.dialogs.toString());
				assertTrue(FormHarness.dialogs.get(0).startsWith("Error viewer"), FormHarness.dialogs.toString());
				// A null preview means no folder was ever shown; lastPath is the failure message,
				// so the posted path is printed when the check fails.
				assertNull(form.preview, FormHarness.lastPath);
			} finally {
				form.dispose();
			}
		}
	}
}
