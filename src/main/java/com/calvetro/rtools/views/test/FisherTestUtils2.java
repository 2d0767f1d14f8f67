package com.calvetro.rtools.views.test;

import com.calvetro.rtools.RtoolsUtils;
import com.calvetro.rtools.views.RtoolsView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Builds the "Fisher Exact Test" page, the sibling of the chi-square form: an exact test of
 * independence on a contingency table. RUN posts to the do_fisher_test action and shows the
 * answered zip in the preview.
 */
public class FisherTestUtils2 {

	public static final String action = RtoolsUtils.BASE_URL + "/do_fisher_test";

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		// Created once per page and reused by every RUN click, which overwrites the same keys.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = RtoolsUtils.createSectionClient(scrolledComposite);

		Font fontBold = RtoolsUtils.addHeading(tabFolder, sectionClient, "FISHER EXACT TEST",
				"This script reads a plain file (.txt or csv) holding a contingency table (the first column names the rows) and performs Fisher's exact test of independence of its rows and columns. Unlike the chi-square test it does not rely on large expected frequencies, so it suits small samples. For 2 x 2 tables the odds ratio and its confidence interval are given too, and the alternative hypothesis can be one-sided.",
				"<a href=\"" + RtoolsUtils.BASE_URL + "/suplementos/example-fisher.csv\">Here</a> you have an example of a plain file (csv or text) input accepted by the script.");

		final Text textCsv = RtoolsUtils.addCsvField(sectionClient, fontBold);
		final CCombo comboSeparator = RtoolsUtils.addSeparatorCombo(sectionClient, fontBold);

		final CCombo comboDecimals = RtoolsUtils.addCombo(sectionClient, fontBold, "Decimals");
		final CCombo comboMonte = RtoolsUtils.addCombo(sectionClient, fontBold, "Compute p-values by Monte Carlo simulation", "Yes", "No");
		final CCombo comboAlternative = RtoolsUtils.addCombo(sectionClient, fontBold, "Alternative hypothesis (2 x 2 tables only)", "two.sided", "less", "greater");

		// Run button
		RtoolsUtils.addRunButton(action, rtoolsView, tabFolder, sectionClient, textCsv, comboSeparator, mapArgs, mapFiles, () -> {
			mapArgs.put("decimals", RtoolsUtils.getSelectedDecimal(comboDecimals));
			mapArgs.put("montecarlo", RtoolsUtils.getSelectedTrueFalse(comboMonte));
			mapArgs.put("alternative", comboAlternative.getText());
		});

		// Defaults
		comboMonte.select(1);

		RtoolsUtils.finishSection(scrolledComposite, sectionClient);
	}
}
