/*
 * Builds the Grouped Barplot page in the given scrolled composite: a heading, the file and
 * separator fields, four text fields and the image size fields, then the RUN button. The lambda
 * handed to addRunButton copies the current field texts and the image size into mapArgs, the same
 * map instance addRunButton receives. The defaults can be set after the lambda is registered
 * because it reads the fields only when it runs.
 */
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
 * Builds the "Grouped Barplot" page: the bars of each variable grouped over two or more
 * iterations. RUN posts to the do_barplot_more_iterations action and shows the answered zip in the
 * preview.
 */
public class BarplotMoreIterationUtils2 {

	/**
	 * Resolved once, when the class is initialised, from RtoolsUtils.BASE_URL.
	 */
	public static final String action = RtoolsUtils.BASE_URL + "/do_barplot_more_iterations";

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		// Created once per page and reused by every RUN click, which overwrites the same keys.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = RtoolsUtils.createSectionClient(scrolledComposite);

		Font fontBold = RtoolsUtils.addHeading(tabFolder, sectionClient, "GROUPED BARPLOT",
				"This script reads a plain file (csv or text) with the variables in rows and the iterations in columns, the first column holding the variable names, and draws one barplot where the bars of each variable stand side by side, one bar per chosen iteration, with a legend of the iterations.",
				"This script reads a plain file (csv or text) with <a href=\"" + RtoolsUtils.BASE_URL + "/suplementos/example-2.csv\">this format</a> that can be created manually or obtained using the script <a href=\"reformat\">Reformat</a>.");

		final Text textCsv = RtoolsUtils.addCsvField(sectionClient, fontBold);
		final CCombo comboSeparator = RtoolsUtils.addSeparatorCombo(sectionClient, fontBold);

		// Sent as typed: a blank field goes as an empty string, with no splitting or checking of
		// the names here.
		final Text textIterations = RtoolsUtils.addText(sectionClient, fontBold, "Iterations to group (column names comma separated, two or more; blank for all):");
		final Text textTitle = RtoolsUtils.addText(sectionClient, fontBold, "Plot title:");
		final Text textYLab = RtoolsUtils.addText(sectionClient, fontBold, "Y axis label text:");
		final Text textColors = RtoolsUtils.addText(sectionClient, fontBold, "Colors for the iterations, comma separated (blank for the default ones):");

		// Image size: width, height, resolution, pointsize
		final Text[] imageSize = RtoolsUtils.addImageSize(sectionClient, fontBold, "3600", "2000", "300", "10");

		// Run button
		RtoolsUtils.addRunButton(action, rtoolsView, tabFolder, sectionClient, textCsv, comboSeparator, mapArgs, mapFiles, () -> {
			// Each put replaces the value from the previous run under the same key, so repeated
			// runs do not pile up entries for these keys.
			mapArgs.put("iterations", textIterations.getText());
			mapArgs.put("title", textTitle.getText());
			mapArgs.put("ylab", textYLab.getText());
			mapArgs.put("colors", textColors.getText());
			RtoolsUtils.putImageSize(mapArgs, imageSize);
		});

		// Defaults
		textTitle.setText("Grouped barplot");
		// Only the title and the Y label get defaults. Iterations and colors start blank, so an
		// untouched form sends empty strings for them.
		textYLab.setText("Counts");

		RtoolsUtils.finishSection(scrolledComposite, sectionClient);
	}
}
