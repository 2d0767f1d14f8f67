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
 * INTERFACE GUI TO RUN DESeq2, the sibling of the edgeR form. RUN posts to the do_deseq_test
 * action and shows the answered zip in the preview.
 */
public class DESeqUtils2 {

	public static final String action = RtoolsUtils.BASE_URL + "/do_deseq_test";

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		// Created once per page and reused by every RUN click, which overwrites the same keys.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = RtoolsUtils.createSectionClient(scrolledComposite);

		Font fontBold = RtoolsUtils.addHeading(tabFolder, sectionClient, "DESeq",
				"This interface provides a friendly environment to run DESeq2, an R package for differential gene expression analysis of count data from RNA sequencing, based on a model using the negative binomial distribution.",
				"<a href=\"http://files.example/suplementos/example-diffexp.txt\">Here</a> you have an example of input accepted by DESeq.");

		final Text textCsv = RtoolsUtils.addCsvField(sectionClient, fontBold);
		final CCombo comboSeparator = RtoolsUtils.addSeparatorCombo(sectionClient, fontBold);

		final Text textGroups = RtoolsUtils.addText(sectionClient, fontBold, "Groups, example for 6 cols in 3 groups: 1,1,2,2,3,3:");
		final Text textGroupsCompare = RtoolsUtils.addText(sectionClient, fontBold, "Groups to compare: 1,2-1,3-2,3:");
		final Text textPValue = RtoolsUtils.addText(sectionClient, fontBold, "P-value");

		// Image size: width, height, resolution, pointsize
		final Text[] imageSize = RtoolsUtils.addImageSize(sectionClient, fontBold, "1500", "2500", "300", "8");

		// Run button
		RtoolsUtils.addRunButton(action, rtoolsView, tabFolder, sectionClient, textCsv, comboSeparator, mapArgs, mapFiles, () -> {
			mapArgs.put("groups", textGroups.getText());
			mapArgs.put("groups_compare", textGroupsCompare.getText());
			mapArgs.put("pvalue", textPValue.getText());
			RtoolsUtils.putImageSize(mapArgs, imageSize);
		});

		// Defaults
		textPValue.setText("0.05");

		RtoolsUtils.finishSection(scrolledComposite, sectionClient);
	}
}
