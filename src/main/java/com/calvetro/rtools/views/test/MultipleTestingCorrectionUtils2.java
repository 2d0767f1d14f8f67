/*
 * Lays out the multiple-testing-correction form and wires its RUN button. fillSection adds the
 * heading, the file and separator fields, the p-value column name, the method combo and the
 * decimals combo. It then passes addRunButton a callback that fills the column, method and
 * decimals keys of mapArgs from the widgets when it runs. The column field is prefilled with
 * pvalue only after that callback is registered, which works because the callback reads the
 * field's text at click time. finishSection is called last, once every widget exists.
 */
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
 * Builds the "Multiple Testing Correction" page: the p-values of one column adjusted by one of
 * R's p.adjust methods. RUN posts to the do_mtc_test action and shows the answered zip in the
 * preview.
 */
public class MultipleTestingCorrectionUtils2 {

	public static final String action = RtoolsUtils.BASE_URL + "/do_mtc_test";

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		// Created once per page and reused by every RUN click, which overwrites the same keys.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = RtoolsUtils.createSectionClient(scrolledComposite);

		Font fontBold = RtoolsUtils.addHeading(tabFolder, sectionClient, "MULTIPLE TESTING CORRECTION",
				"This script reads a plain file (txt or csv) with a column of p-values, from many tests made at once, and adjusts them for multiple testing: Bonferroni, Holm, Hochberg and Hommel control the family-wise error rate, Benjamini-Hochberg (BH or fdr) and Benjamini-Yekutieli (BY) the false discovery rate. The file comes back with the adjusted p-values in a new column.",
				"<a href=\"" + RtoolsUtils.BASE_URL + "/suplementos/example-mtc.csv\">Here</a> you have an example of a plain file (csv or text) input accepted by the script.");

		final Text textCsv = RtoolsUtils.addCsvField(sectionClient, fontBold);
		final CCombo comboSeparator = RtoolsUtils.addSeparatorCombo(sectionClient, fontBold);

		final Text textColumn = RtoolsUtils.addText(sectionClient, fontBold, "P-value column (column name in your file):");
		// Items go out verbatim through getText, so their spelling and case are exactly what the
		// action receives; BH is first and fdr is listed separately, though the heading gives both
		// for Benjamini-Hochberg.
		final CCombo comboMethod = RtoolsUtils.addCombo(sectionClient, fontBold, "Correction method", "BH", "bonferroni", "holm", "hochberg", "hommel", "BY", "fdr", "none");
		final CCombo comboDecimals = RtoolsUtils.addCombo(sectionClient, fontBold, "Decimals");

		// Run button
		RtoolsUtils.addRunButton(action, rtoolsView, tabFolder, sectionClient, textCsv, comboSeparator, mapArgs, mapFiles, () -> {
			// Whatever the field holds at click time is sent, the default pvalue included unless
			// the user edits it.
			mapArgs.put("column", textColumn.getText());
			mapArgs.put("method", comboMethod.getText());
			// Same decimals handling as the other statistics forms, through getSelectedDecimal
			// rather than the raw combo text.
			mapArgs.put("decimals", RtoolsUtils.getSelectedDecimal(comboDecimals));
		});

		// Defaults
		textColumn.setText("pvalue");

		RtoolsUtils.finishSection(scrolledComposite, sectionClient);
	}
}
