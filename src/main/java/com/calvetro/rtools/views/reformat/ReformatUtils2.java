package com.calvetro.rtools.views.reformat;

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
 * Builds the "Reformat" page: a long table, one row per observation, turned into the row x
 * column table the heatmap and barplot forms read. RUN posts to the do_reformat action and shows
 * the answered zip in the preview.
 */
public class ReformatUtils2 {

	public static final String action = RtoolsUtils.BASE_URL + "/do_reformat";

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		// Created once per page and reused by every RUN click, which overwrites the same keys.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = RtoolsUtils.createSectionClient(scrolledComposite);

		Font fontBold = RtoolsUtils.addHeading(tabFolder, sectionClient, "REFORMAT",
				"This script reads a plain file (csv or text) in long format, one row per observation holding the variable name, the iteration and the value, and writes the row x column table that the Heatmap, Barplot and Time Series Plot scripts read: one row per variable and one column per iteration. Repeated observations of a variable in one iteration are summed or averaged; missing ones become 0.",
				"<a href=\"" + RtoolsUtils.BASE_URL + "/suplementos/example-reformat.csv\">Here</a> you have an example of a plain file (csv or text) input accepted by the script.");

		final Text textCsv = RtoolsUtils.addCsvField(sectionClient, fontBold);
		final CCombo comboSeparator = RtoolsUtils.addSeparatorCombo(sectionClient, fontBold);

		final Text textRowColumn = RtoolsUtils.addText(sectionClient, fontBold, "Variable column (column name in your file):");
		final Text textIterationColumn = RtoolsUtils.addText(sectionClient, fontBold, "Iteration column (column name in your file):");
		final Text textValueColumn = RtoolsUtils.addText(sectionClient, fontBold, "Value column (column name in your file):");
		final CCombo comboFunction = RtoolsUtils.addCombo(sectionClient, fontBold, "Repeated observations", "Sum", "Mean");

		// Run button
		RtoolsUtils.addRunButton(action, rtoolsView, tabFolder, sectionClient, textCsv, comboSeparator, mapArgs, mapFiles, () -> {
			mapArgs.put("row_column", textRowColumn.getText());
			mapArgs.put("iteration_column", textIterationColumn.getText());
			mapArgs.put("value_column", textValueColumn.getText());
			mapArgs.put("function", comboFunction.getText().toLowerCase());
		});

		// Defaults

		RtoolsUtils.finishSection(scrolledComposite, sectionClient);
	}
}
