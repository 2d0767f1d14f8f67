package com.calvetro.rtools.views.barplot;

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
 * Builds the "Barplot" page: for a file with variables in rows and iterations in columns, one
 * barplot per iteration. RUN posts to the do_barplot_iteration action and shows the answered zip
 * in the preview.
 */
public class BarplotIterationUtils2 {

	public static final String action = RtoolsUtils.BASE_URL + "/do_barplot_iteration";

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		// Created once per page and reused by every RUN click, which overwrites the same keys.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = RtoolsUtils.createSectionClient(scrolledComposite);

		Font fontBold = RtoolsUtils.addHeading(tabFolder, sectionClient, "BARPLOT",
				"This script reads a plain file (csv or text) with the variables in rows and the iterations in columns, the first column holding the variable names, and draws one barplot per iteration with a bar for each variable.",
				"This script reads a plain file (csv or text) with <a href=\"" + RtoolsUtils.BASE_URL + "/suplementos/example-2.csv\">this format</a> that can be created manually or obtained using the script <a href=\"reformat\">Reformat</a>.");

		final Text textCsv = RtoolsUtils.addCsvField(sectionClient, fontBold);
		final CCombo comboSeparator = RtoolsUtils.addSeparatorCombo(sectionClient, fontBold);

		final Text textTitle = RtoolsUtils.addText(sectionClient, fontBold, "Plot title (the iteration name is added):");
		final Text textYLab = RtoolsUtils.addText(sectionClient, fontBold, "Y axis label text:");
		final Text textColor = RtoolsUtils.addText(sectionClient, fontBold, "Bars color:");

		// Image size: width, height, resolution, pointsize
		final Text[] imageSize = RtoolsUtils.addImageSize(sectionClient, fontBold, "3000", "2000", "300", "10");

		// Run button
		RtoolsUtils.addRunButton(action, rtoolsView, tabFolder, sectionClient, textCsv, comboSeparator, mapArgs, mapFiles, () -> {
			mapArgs.put("title", textTitle.getText());
			mapArgs.put("ylab", textYLab.getText());
			mapArgs.put("color", textColor.getText());
			RtoolsUtils.putImageSize(mapArgs, imageSize);
		});

		// Defaults
		textTitle.setText("Barplot");
		textYLab.setText("Counts");
		textColor.setText("steelblue");

		RtoolsUtils.finishSection(scrolledComposite, sectionClient);
	}
}
