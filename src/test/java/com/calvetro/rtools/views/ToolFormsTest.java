/*
 * Runs each R tool form built by its fillSection through FormHarness against the test HTTP server.
 * Each test names the fields to set by their captions, the action the form must post to, and the
 * arguments expected in the request, default values included. setUp starts the server and writes a
 * semicolon-separated input.csv into a folder shared by every test. A last test checks that bad
 * CSV input and a failure reported by the server end in the right dialogs.
 */
package com.calvetro.rtools.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetro.rtools.views.barplot.BarplotIterationUtils2;
import com.calvetro.rtools.views.barplot.BarplotMoreIterationUtils2;
import com.calvetro.rtools.views.plot.BoxplotUtils2;
import com.calvetro.rtools.views.plot.PlotXYUtils2;
import com.calvetro.rtools.views.plot.ScatterplotUtils2;
import com.calvetro.rtools.views.reformat.ReformatUtils2;
import com.calvetro.rtools.views.summaries.SummariesUtils2;
import com.calvetro.rtools.views.test.DESeqUtils2;
import com.calvetro.rtools.views.test.FisherTestUtils2;
import com.calvetro.rtools.views.test.MultipleTestingCorrectionUtils2;
import com.calvetro.rtools.views.test.TukeyTestUtils2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each R tool form made of RtoolsUtils' shared fields and RUN button, built and run through its
 * own code: RUN posts the form's values and the CSV file to its action, and the answered zip
 * reaches the preview.
 */
class ToolFormsTest {

	/**
	 * Static, so one folder serves the whole class and input.csv is written only once.
	 */
	@TempDir
	static Path dir;
	static String csv;

	@BeforeAll
	static void setUp() throws IOException {
		FormHarness.start();
		// The rows match what FormHarness.check looks for in the posted body (name;x;y then
		// A;1;2), with Semicolon chosen as the separator.
		csv = Files.writeString(dir.resolve("input.csv"), "name;x;y\nA;1;2\nB;3;4\n").toString();
	}

	/** Runs the form on the input with the given fields, and checks the request and the preview. */
	private static void check(FormHarness.Section section, Map<String, String> fields, String action,
			Map<String, String> expected) throws IOException {
		FormHarness.check(section, csv, fields, action, expected);
	}

	@Test
	void plotXY() throws IOException {
		// Fields left unset keep their defaults, so the expected map also pins defaults such as
		// the title Scatter plot, the color blue and the width 2500.
		check(PlotXYUtils2::fillSection, Map.of("X axis column", "x", "Y axis column", "y"), "do_plots_xy",
				Map.of("column_x", "x", "column_y", "y", "title", "Scatter plot", "color", "blue", "width", "2500"));
	}

	@Test
	void scatterplot() throws IOException {
		// Choosing Comma (,) under Decimals is expected to post decimals as the single character
		// ,.
		check(ScatterplotUtils2::fillSection, Map.of("Group column", "name", "Decimals", "Comma (,)"), "do_scatterplot",
				Map.of("group_column", "name", "decimals", ",", "title", "Scatterplot"));
	}

	@Test
	void boxplot() throws IOException {
		// group_column left unset is expected to be posted as an empty string; arg would return
		// null if it were not posted at all.
		check(BoxplotUtils2::fillSection, Map.of("Box colors", "red,blue"), "do_boxplot",
				Map.of("colors", "red,blue", "group_column", "", "ylab", "Values"));
	}

	@Test
	void barplot() throws IOException {
		check(BarplotIterationUtils2::fillSection, Map.of("Bars color", "red"), "do_barplot_iteration",
				Map.of("color", "red", "ylab", "Counts", "height", "2000"));
	}

	@Test
	void groupedBarplot() throws IOException {
		check(BarplotMoreIterationUtils2::fillSection, Map.of("Iterations to group", "x,y"), "do_barplot_more_iterations",
				Map.of("iterations", "x,y", "title", "Grouped barplot"));
	}

	@Test
	void summaries() throws IOException {
		check(SummariesUtils2::fillSection, Map.of("Group column", "name"), "do_summaries",
				Map.of("group_column", "name", "decimals", "."));
	}

	@Test
	void fisherTest() throws IOException {
		check(FisherTestUtils2::fillSection, Map.of("Alternative hypothesis", "greater"), "do_fisher_test",
				Map.of("alternative", "greater", "montecarlo", "FALSE", "decimals", "."));
	}

	@Test
	void tukeyTest() throws IOException {
		check(TukeyTestUtils2::fillSection, Map.of("Comparation term 1", "y", "Comparation term 2", "name"), "do_tukey_test",
				Map.of("term1", "y", "term2", "name", "term3", "0.05"));
	}

	@Test
	void multipleTestingCorrection() throws IOException {
		check(MultipleTestingCorrectionUtils2::fillSection, Map.of("P-value column", "y", "Correction method", "holm"),
				"do_mtc_test", Map.of("column", "y", "method", "holm"));
	}

	@Test
	void deseq() throws IOException {
		// FormHarness.field matches captions by prefix, so Groups with its comma picks this field
		// and not Groups to compare.
		check(DESeqUtils2::fillSection, Map.of("Groups,", "1,2", "Groups to compare", "1,2"), "do_deseq_test",
				Map.of("groups", "1,2", "groups_compare", "1,2", "pvalue", "0.05", "pointsize", "8"));
	}

	@Test
	void reformat() throws IOException {
		// The combo entry Mean is expected to be posted in lower case as mean.
		check(ReformatUtils2::fillSection, Map.of("Variable column", "name", "Iteration column", "x", "Value column", "y",
				"Repeated observations", "Mean"), "do_reformat",
				Map.of("row_column", "name", "iteration_column", "x", "value_column", "y", "function", "mean"));
	}

	/**
	 * Every such form stops at its own warning when the CSV field is empty or names no file, and
	 * posts nothing; a failure the server reports reaches the error dialog with its message.
	 */
	@Test
	void warningsAndServerFailure() throws IOException {
		FormHarness.Section[] sections = { PlotXYUtils2::fillSection, ScatterplotUtils2::fillSection,
				BoxplotUtils2::fillSection, BarplotIterationUtils2::fillSection, BarplotMoreIterationUtils2::fillSection,
				SummariesUtils2::fillSection, FisherTestUtils2::fillSection, TukeyTestUtils2::fillSection,
				MultipleTestingCorrectionUtils2::fillSection, DESeqUtils2::fillSection, ReformatUtils2::fillSection };
		for (FormHarness.Section section : sections) {
			FormHarness form = new FormHarness(section);
			// RUN with the CSV field untouched; FormHarness.run clears dialogs first, so each
			// assertion sees only the dialogs of that one press.
			form.run();
			assertEquals("[RTools | CSV file is empty]", FormHarness.dialogs.toString());
			form.set("CSV file", dir.resolve("missing.csv").toString()).run();
			assertEquals("[RTools | Cannot open selected CSV file]", FormHarness.dialogs.toString());
			// lastPath is reset by each run and set only by a POST, so null shows that neither
			// press posted anything.
			assertNull(FormHarness.lastPath);
			form.dispose();
		}
		// The server handler sends failure for every path not in answers, so this is reset in
		// finally; otherwise later tests would get this text instead of the zip.
		FormHarness.failure = "false;No column named 'x'";
		FormHarness form = new FormHarness(PlotXYUtils2::fillSection);
		try {
			form.set("CSV file", csv).run();
			assertEquals(1, FormHarness.dialogs.size());
			assertTrue(FormHarness.dialogs.get(0).contains("No column named 'x'"), FormHarness.dialogs.get(0));
			// preview is set only by the view's updatePreview, so null means it was never called.
			assertNull(form.preview, "nothing is unzipped or previewed after the failure");
		} finally {
			FormHarness.failure = null;
			form.dispose();
		}
	}
}
