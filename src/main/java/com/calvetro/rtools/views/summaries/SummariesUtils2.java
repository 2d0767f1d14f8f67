/*
 * Lays out the summaries form inside one section client and wires its RUN button. fillSection adds
 * the heading, the file and separator fields, the group text and the decimals combo in display
 * order. It then hands addRunButton a callback that copies the group column and the chosen
 * decimals into mapArgs. The callback reads the widgets each time it runs, not when the form is
 * built, and finishSection comes last, once every widget exists.
 */
package com.calvetro.rtools.views.summaries;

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
 * Builds the "Summaries" page: descriptive statistics of each numeric column. RUN posts to the
 * do_summaries action and shows the answered zip in the preview.
 */
public class SummariesUtils2 {

	public static final String action = RtoolsUtils.BASE_URL + "/do_summaries";

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		// Created once per page and reused by every RUN click, which overwrites the same keys.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = RtoolsUtils.createSectionClient(scrolledComposite);

		// The bold font returned here is passed to every later field, so all labels share it.
		Font fontBold = RtoolsUtils.addHeading(tabFolder, sectionClient, "SUMMARIES",
				"This script reads a plain file (txt or csv) and computes for each numeric column the number of values, the missing values, the mean, the standard deviation, the minimum, the first quartile, the median, the third quartile and the maximum. When a group column is given, the statistics are computed per group.",
				"<a href=\"" + RtoolsUtils.BASE_URL + "/suplementos/example-summaries.csv\">Here</a> you have an example of a plain file (csv or text) input accepted by the script.");

		final Text textCsv = RtoolsUtils.addCsvField(sectionClient, fontBold);
		final CCombo comboSeparator = RtoolsUtils.addSeparatorCombo(sectionClient, fontBold);

		// An empty field is still sent, as an empty group_column value, which the label presents
		// as "none".
		final Text textGroup = RtoolsUtils.addText(sectionClient, fontBold, "Group column (column name in your file; blank for none):");
		// Created with a label and no item list; its value reaches mapArgs only through
		// getSelectedDecimal.
		final CCombo comboDecimals = RtoolsUtils.addCombo(sectionClient, fontBold, "Decimals");

		// Run button
		RtoolsUtils.addRunButton(action, rtoolsView, tabFolder, sectionClient, textCsv, comboSeparator, mapArgs, mapFiles, () -> {
			// Read inside the callback, so each click sends the text as it stands at that moment.
			mapArgs.put("group_column", textGroup.getText());
			mapArgs.put("decimals", RtoolsUtils.getSelectedDecimal(comboDecimals));
		});

		// Defaults

		RtoolsUtils.finishSection(scrolledComposite, sectionClient);
	}
}
