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
 * Builds the "Tukey test" page, the sibling of the SNK form: Tukey's honest significant
 * differences between the means of the groups of one column. RUN posts to the do_tukey_test action
 * and shows the answered zip in the preview.
 */
public class TukeyTestUtils2 {

	public static final String action = RtoolsUtils.BASE_URL + "/do_tukey_test";

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		// Created once per page and reused by every RUN click, which overwrites the same keys.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = RtoolsUtils.createSectionClient(scrolledComposite);

		Font fontBold = RtoolsUtils.addHeading(tabFolder, sectionClient, "Tukey test",
				"Tukey's range test (Tukey's honest significant difference test) is a single-step multiple comparison procedure that compares all pairs of group means after an analysis of variance (ANOVA), using the Studentized range distribution. Unlike the Newman-Keuls (SNK) method it uses one critical value for every pair, so it keeps the family-wise type I error at the chosen significance level and is more conservative than SNK.",
				"<a href=\"" + RtoolsUtils.BASE_URL + "/suplementos/example-snk_test.txt\">Here</a> you have an example of a plain file (csv or text) input accepted by the script.");

		final Text textCsv = RtoolsUtils.addCsvField(sectionClient, fontBold);
		final CCombo comboSeparator = RtoolsUtils.addSeparatorCombo(sectionClient, fontBold);

		final CCombo comboDecimals = RtoolsUtils.addCombo(sectionClient, fontBold, "Decimals");
		final Text textTerm1 = RtoolsUtils.addText(sectionClient, fontBold, "Comparation term 1 (Column name in your file):");
		final Text textTerm2 = RtoolsUtils.addText(sectionClient, fontBold, "Comparation term 2 (Column name in your file):");
		final Text textAlpha = RtoolsUtils.addText(sectionClient, fontBold, "alpha (Significance level):");

		// Run button
		RtoolsUtils.addRunButton(action, rtoolsView, tabFolder, sectionClient, textCsv, comboSeparator, mapArgs, mapFiles, () -> {
			mapArgs.put("decimals", RtoolsUtils.getSelectedDecimal(comboDecimals));
			mapArgs.put("term1", textTerm1.getText());
			mapArgs.put("term2", textTerm2.getText());
			mapArgs.put("term3", textAlpha.getText());
		});

		// Defaults
		textAlpha.setText("0.05");

		RtoolsUtils.finishSection(scrolledComposite, sectionClient);
	}
}
