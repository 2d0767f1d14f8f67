/*
 * Builds the Home page inside the given scrolled composite: a one-column grid holding a bold
 * title, a wrapping description and six titled groups of tool links. fillSection drives the whole
 * build. It calls addGroup for each group and then addTool for each of that group's tools, so each
 * link lands in the group created just before it. Every link holds a method reference bound to the
 * passed RtoolsView, and a click on it runs that view's Show method for the tool.
 */
package com.calvetro.rtools.views;

import com.calvetro.rtools.RtoolsUtils;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Builds the Home page of the R tools view, the page shown first: every tool by its tab title,
 * grouped by kind. A click on a tool opens it through the view's Show method.
 */
public class HomeUtils {

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		final Composite sectionClient = new Composite(scrolledComposite, SWT.NONE);
		// One column, not of equal width: the title, the description and each group stack 20
		// pixels apart, with margins of 10 above and below and 20 at the sides.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 20;
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 20;
		sectionClient.setLayout(gridLayout);

		// Title
		Label labelTitle = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelTitle.setText("R TOOLS");
		labelTitle.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		// A bold variant of the label's own font, created on the tab folder's display; only the
		// title uses it.
		Font fontBold = FontDescriptor.createFrom(labelTitle.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
		labelTitle.setFont(fontBold);

		// Description
		Label labelDescription = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelDescription.setText("Statistical analyses and plots run by R on the R tools server. Choose a tool, fill its form with a plain file (csv or text) and press RUN: the results appear in the preview on the right. The Home button above leads back to this page.");
		// Grabbing horizontal space gives the wrapping label the page width to wrap against.
		labelDescription.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// Each addGroup call reassigns `group`, and the addTool calls after it attach to that
		// latest group. Moving a line across an addGroup call moves the tool into another group.
		Composite group = addGroup(sectionClient, "Heatmaps");
		addTool(group, "Heatmap", rtoolsView::ShowHeatMapTraditional);
		addTool(group, "Dynamic Heatmap", rtoolsView::ShowHeatMapDiffExp);

		group = addGroup(sectionClient, "Plots");
		addTool(group, "Time Series Plot", rtoolsView::ShowPlotSeries);
		addTool(group, "Scatter Plot", rtoolsView::ShowPlotXY);
		addTool(group, "Scatterplot", rtoolsView::ShowScatterplot);
		addTool(group, "Barplot", rtoolsView::ShowBarPlotPerIteration);
		addTool(group, "Grouped Barplot", rtoolsView::ShowBarPlotPer2OrMoreIteration);
		addTool(group, "Boxplot", rtoolsView::ShowBoxplot);

		// With three links to a row, these seven tools fill two full rows and leave Multiple
		// Testing Correction alone on a third.
		group = addGroup(sectionClient, "Statistics");
		addTool(group, "Summaries", rtoolsView::ShowSummaries);
		addTool(group, "Chi Square Test", rtoolsView::ShowTestChiSquare);
		addTool(group, "Fisher Exact Test", rtoolsView::ShowTestFisherExact);
		addTool(group, "Analysis of Variance (ANOVA)", rtoolsView::ShowTestAnova);
		addTool(group, "SNK test", rtoolsView::ShowTestSNK);
		addTool(group, "Tukey test", rtoolsView::ShowTestTukey);
		addTool(group, "Multiple Testing Correction", rtoolsView::ShowTestMultipleTestingCorrection);

		group = addGroup(sectionClient, "Reformat");
		addTool(group, "Reformat", rtoolsView::ShowReformatByIterationAction);
		addTool(group, "Average per group", rtoolsView::ShowReformatAveragePerGroup);

		group = addGroup(sectionClient, "Multivariate and ecology");
		addTool(group, "Diversity indices", rtoolsView::ShowDiversityIndices);
		addTool(group, "Venn diagram", rtoolsView::ShowVennDiagram);
		addTool(group, "PCA", rtoolsView::ShowPCA);
		addTool(group, "Cluster Analysis", rtoolsView::ShowClusterAnalsis);
		addTool(group, "KRONA", rtoolsView::ShowKrona);
		addTool(group, "Unifrac", rtoolsView::ShowUnifrac);

		group = addGroup(sectionClient, "RNA-seq");
		addTool(group, "RNAseq-EdgeR", rtoolsView::ShowRNAseqEdgeR);
		addTool(group, "RNAseq-GOseq", rtoolsView::ShowRNAseqGOseq);
		addTool(group, "RNAseq-DESeq", rtoolsView::ShowRNSseqDESseq);

		// Called only after every group and link exists, so the scrolled composite is given the
		// complete page.
		RtoolsUtils.finishSection(scrolledComposite, sectionClient);
	}

	/**
	 * A titled group of tools, three to a row.
	 */
	private static Composite addGroup(Composite parent, String title) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		// Three equal-width columns: the fourth link added opens a second row, so the six Plots
		// tools fill exactly two rows.
		GridLayout layout = new GridLayout(3, true);
		layout.horizontalSpacing = 30;
		group.setLayout(layout);
		return group;
	}

	/**
	 * A link named by the tool's tab title that opens the tool.
	 */
	private static void addTool(Composite group, String title, final Runnable show) {
		Link link = new Link(group, SWT.NONE);
		// Wrapping the whole title in one anchor makes all of it clickable; the title goes into
		// the markup as it is.
		link.setText("<a>" + title + "</a>");
		// The Runnable is called on each Selection event, which the link raises when its anchor is
		// clicked.
		link.addListener(SWT.Selection, e -> show.run());
	}
}
