package com.calvetro.rtools.views.plot;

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
 * Builds the "Scatterplot" page: every numeric column of the file against every other in one
 * matrix of plots. RUN posts to the do_scatterplot action and shows the answered zip in the preview.
 */
public class ScatterplotUtils2 {

	public static final String action = RtoolsUtils.BASE_URL + "/do_scatterplot";

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		// Created once per page and reused by every RUN click, which overwrites the same keys.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = RtoolsUtils.createSectionClient(scrolledComposite);

		Font fontBold = RtoolsUtils.addHeading(tabFolder, sectionClient, "SCATTERPLOT",
				"This script reads a plain file (txt or csv) and draws a scatterplot matrix: each numeric column plotted against each other one, with the correlation coefficients of every pair in a table. When a group column is given, the points take one color per group.",
				"<a href=\"" + RtoolsUtils.BASE_URL + "/suplementos/example-scatterplot.csv\">Here</a> you have an example of a plain file (csv or text) input accepted by the script: a header row with the column names, then one row per observation.");

		final Text textCsv = RtoolsUtils.addCsvField(sectionClient, fontBold);
		final CCombo comboSeparator = RtoolsUtils.addSeparatorCombo(sectionClient, fontBold);

		final Text textGroup = RtoolsUtils.addText(sectionClient, fontBold, "Group column (column name in your file; blank for none):");
		final Text textTitle = RtoolsUtils.addText(sectionClient, fontBold, "Plot title:");
		final CCombo comboDecimals = RtoolsUtils.addCombo(sectionClient, fontBold, "Decimals");

		// Image size: width, height, resolution, pointsize
		final Text[] imageSize = RtoolsUtils.addImageSize(sectionClient, fontBold, "2500", "2500", "300", "10");

		// Run button
		RtoolsUtils.addRunButton(action, rtoolsView, tabFolder, sectionClient, textCsv, comboSeparator, mapArgs, mapFiles, () -> {
			mapArgs.put("group_column", textGroup.getText());
			mapArgs.put("title", textTitle.getText());
			mapArgs.put("decimals", RtoolsUtils.getSelectedDecimal(comboDecimals));
			RtoolsUtils.putImageSize(mapArgs, imageSize);
		});

		// Defaults
		textTitle.setText("Scatterplot");

		RtoolsUtils.finishSection(scrolledComposite, sectionClient);
	}
}
