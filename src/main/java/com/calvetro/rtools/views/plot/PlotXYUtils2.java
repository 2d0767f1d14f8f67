/*
 * Builds the Scatter Plot page in the given scrolled composite: a heading, the file and separator
 * fields, six text fields and the image size fields, then the RUN button. The six text fields
 * cover the two columns, the title, the axis labels and the point color. The lambda passed to
 * addRunButton copies the fields' text into mapArgs, the map addRunButton also receives, at the
 * time it runs. The defaults set after it are therefore what it sees until the user edits them.
 */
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
 * Builds the "Scatter Plot" page: one column of the file plotted against another. RUN posts the
 * file and the form's values to the do_plots_xy action and shows the answered zip in the preview.
 */
public class PlotXYUtils2 {

	/**
	 * Resolved once at class initialisation from RtoolsUtils.BASE_URL.
	 */
	public static final String action = RtoolsUtils.BASE_URL + "/do_plots_xy";

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		// Created once per page and reused by every RUN click, which overwrites the same keys.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = RtoolsUtils.createSectionClient(scrolledComposite);

		Font fontBold = RtoolsUtils.addHeading(tabFolder, sectionClient, "SCATTER PLOT",
				"This script reads a plain file (txt or csv) and plots one of its columns (X axis) against another (Y axis), with the straight line that fits them best by least squares and its equation.",
				"<a href=\"" + RtoolsUtils.BASE_URL + "/suplementos/example-plotxy.csv\">Here</a> you have an example of a plain file (csv or text) input accepted by the script: a header row with the column names, then one row per observation.");

		final Text textCsv = RtoolsUtils.addCsvField(sectionClient, fontBold);
		final CCombo comboSeparator = RtoolsUtils.addSeparatorCombo(sectionClient, fontBold);

		// The X and Y columns have no default, so an untouched form sends empty strings for
		// column_x and column_y.
		final Text textColumnX = RtoolsUtils.addText(sectionClient, fontBold, "X axis column (column name in your file):");
		final Text textColumnY = RtoolsUtils.addText(sectionClient, fontBold, "Y axis column (column name in your file):");
		final Text textTitle = RtoolsUtils.addText(sectionClient, fontBold, "Plot title:");
		// Nothing here substitutes the column name: a blank label is sent as an empty string.
		final Text textXLab = RtoolsUtils.addText(sectionClient, fontBold, "X axis label text (blank: the column name):");
		final Text textYLab = RtoolsUtils.addText(sectionClient, fontBold, "Y axis label text (blank: the column name):");
		final Text textColor = RtoolsUtils.addText(sectionClient, fontBold, "Points color:");

		// Image size: width, height, resolution, pointsize
		final Text[] imageSize = RtoolsUtils.addImageSize(sectionClient, fontBold, "2500", "2500", "300", "10");

		// Run button
		RtoolsUtils.addRunButton(action, rtoolsView, tabFolder, sectionClient, textCsv, comboSeparator, mapArgs, mapFiles, () -> {
			// For example, X set to dose and Y set to weight put column_x=dose and
			// column_y=weight, each replacing the previous run's value.
			mapArgs.put("column_x", textColumnX.getText());
			mapArgs.put("column_y", textColumnY.getText());
			mapArgs.put("title", textTitle.getText());
			mapArgs.put("xlab", textXLab.getText());
			mapArgs.put("ylab", textYLab.getText());
			mapArgs.put("color", textColor.getText());
			RtoolsUtils.putImageSize(mapArgs, imageSize);
		});

		// Defaults
		textTitle.setText("Scatter plot");
		// Only the title and the point color get defaults.
		textColor.setText("blue");

		// Runs last, once every field and the button exist.
		RtoolsUtils.finishSection(scrolledComposite, sectionClient);
	}
}
