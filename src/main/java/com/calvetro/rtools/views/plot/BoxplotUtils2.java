/*
 * Builds the Boxplot page in the given scrolled composite: a heading with an example file link,
 * the file and separator fields, fields for group column, title, Y label and colors, the image
 * size fields and the RUN button. The lambda given to addRunButton fills mapArgs, the same map
 * addRunButton receives. It reads the fields' text at the time it runs, which is why the defaults
 * can be set after it.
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
 * Builds the "Boxplot" page: one box per numeric column, or per group of a column. RUN posts to
 * the do_boxplot action and shows the answered zip in the preview.
 */
public class BoxplotUtils2 {

	/**
	 * Built once at class initialisation from RtoolsUtils.BASE_URL.
	 */
	public static final String action = RtoolsUtils.BASE_URL + "/do_boxplot";

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		// Created once per page and reused by every RUN click, which overwrites the same keys.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = RtoolsUtils.createSectionClient(scrolledComposite);

		Font fontBold = RtoolsUtils.addHeading(tabFolder, sectionClient, "BOXPLOT",
				"This script reads a plain file (txt or csv) and draws a box for each numeric column: the median, the first and third quartiles, whiskers up to 1.5 times the interquartile range and the outliers beyond them. When a group column is given, each numeric column gets one box per group. The statistics of every box are written to a table.",
				"<a href=\"" + RtoolsUtils.BASE_URL + "/suplementos/example-boxplot.csv\">Here</a> you have an example of a plain file (csv or text) input accepted by the script: a header row with the column names, then one row per observation.");

		final Text textCsv = RtoolsUtils.addCsvField(sectionClient, fontBold);
		final CCombo comboSeparator = RtoolsUtils.addSeparatorCombo(sectionClient, fontBold);

		// A blank group column is passed on as an empty string; nothing here checks that the name
		// exists in the file.
		final Text textGroup = RtoolsUtils.addText(sectionClient, fontBold, "Group column (column name in your file; blank for none):");
		final Text textTitle = RtoolsUtils.addText(sectionClient, fontBold, "Plot title:");
		final Text textYLab = RtoolsUtils.addText(sectionClient, fontBold, "Y axis label text:");
		final Text textColors = RtoolsUtils.addText(sectionClient, fontBold, "Box colors, comma separated (blank for the default ones):");

		// Image size: width, height, resolution, pointsize
		final Text[] imageSize = RtoolsUtils.addImageSize(sectionClient, fontBold, "2500", "2500", "300", "10");

		// Run button
		RtoolsUtils.addRunButton(action, rtoolsView, tabFolder, sectionClient, textCsv, comboSeparator, mapArgs, mapFiles, () -> {
			// The keys group_column, title, ylab and colors are overwritten on every run, so an
			// earlier run's values never survive for them.
			mapArgs.put("group_column", textGroup.getText());
			mapArgs.put("title", textTitle.getText());
			mapArgs.put("ylab", textYLab.getText());
			mapArgs.put("colors", textColors.getText());
			RtoolsUtils.putImageSize(mapArgs, imageSize);
		});

		// Defaults
		textTitle.setText("Boxplot");
		// Title and Y label get defaults; group and colors stay blank.
		textYLab.setText("Values");

		// Called after every field and the button exist, so the scrolled composite gets the
		// finished page.
		RtoolsUtils.finishSection(scrolledComposite, sectionClient);
	}
}
