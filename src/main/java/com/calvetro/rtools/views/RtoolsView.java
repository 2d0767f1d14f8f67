/*
 * Builds an Eclipse workbench view that shows R tool forms as pages of a tab folder with hidden
 * headers, next to a results preview pane. createPartControl lays out the parent as a two-column
 * grid: a toolbar with a Home button across the top, the folder on the left and the preview group
 * on the right. Each add*Tab method creates one tab, fills a scrolled page through the matching
 * section builder, and returns the tab for storage in a field. The Show* methods route through
 * setSelectedTab, which selects a stored tab and copies its text into the view title.
 * updatePreview passes a result folder to the preview pane. Fields stay null until
 * createPartControl has run, so the Show methods and updatePreview need it to run first.
 */
package com.calvetro.rtools.views;

import com.calvetro.rtools.views.barplot.BarplotIterationUtils2;
import com.calvetro.rtools.views.barplot.BarplotMoreIterationUtils2;
import com.calvetro.rtools.views.cluster.ClusterUtils;
import com.calvetro.rtools.views.diversity.DiversityIndicesUtils2;
import com.calvetro.rtools.views.heatmap.HeatmapDiffExpUtils2;
import com.calvetro.rtools.views.heatmap.HeatmapTraditionalUtils2;
import com.calvetro.rtools.views.pca.PcaUtils2;
import com.calvetro.rtools.views.plot.BoxplotUtils2;
import com.calvetro.rtools.views.plot.PlotSeriesUtils2;
import com.calvetro.rtools.views.plot.PlotXYUtils2;
import com.calvetro.rtools.views.plot.ScatterplotUtils2;
import com.calvetro.rtools.views.reformat.AveragePerGroupUtils2;
import com.calvetro.rtools.views.reformat.ReformatUtils2;
import com.calvetro.rtools.views.summaries.SummariesUtils2;
import com.calvetro.rtools.views.test.AnovaUtils2;
import com.calvetro.rtools.views.test.ChiSquareTestUtils2;
import com.calvetro.rtools.views.test.DESeqUtils2;
import com.calvetro.rtools.views.test.EdgeRUtils2;
import com.calvetro.rtools.views.test.FisherTestUtils2;
import com.calvetro.rtools.views.test.GoSeqUtils2;
import com.calvetro.rtools.views.test.KronaUtils;
import com.calvetro.rtools.views.test.MultipleTestingCorrectionUtils2;
import com.calvetro.rtools.views.test.SnkTestUtils2;
import com.calvetro.rtools.views.test.TukeyTestUtils2;
import com.calvetro.rtools.views.test.UnifracUtils2;
import com.calvetro.rtools.views.venn.VennUtils2;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.part.ViewPart;

/**
 * A single Eclipse view part that holds one stored tab per R tool plus a Home tab, and the preview
 * pane that the tool forms can update.
 */
public class RtoolsView extends ViewPart {

	/*
	 * ID used to identify the view within the framework
	 */
	public static final String ID = "com.calvetro.rtools.views.RtoolsView";

	/*
	 * Main folder containing every tab
	 */
	private CTabFolder tabFolder;

	/*
	 * Different tabs for each R functionality
	 */
	private CTabItem tabItemHeatmapTraditional;
	/**
	 * Each field holds the tab its add method returned, so the matching Show method can select it
	 * later; all of them stay null until createPartControl assigns them.
	 */
	private CTabItem tabItemHeatmapDiffExp;
	private CTabItem tabItemPlotSeries;
	private CTabItem tabItemPlotXy;
	private CTabItem tabItemBarplotIteration;
	private CTabItem tabItemBarplotMore;
	private CTabItem tabItemSummaries;
	private CTabItem tabItemTestChi;
	private CTabItem tabItemTestFisher;
	private CTabItem tabItemTestAnova;
	private CTabItem tabItemReformat;
	private CTabItem tabItemAveragePerGroup;
	private CTabItem tabItemDiversity;
	private CTabItem tabItemVenn;
	private CTabItem tabItemPca;
	private CTabItem tabItemCluster;
	private CTabItem tabItemKrona;
	private CTabItem tabItemSNKTest;
	private CTabItem tabItemTukeyTest;
	private CTabItem tabItemMTCTest;
	private CTabItem tabItemUnifrac;
	private CTabItem tabItemBoxplot;
	private CTabItem tabItemScatterplot;
	private CTabItem tabItemRnaseqEdger;
	private CTabItem tabItemRnaseqGoseq;
	private CTabItem tabItemRnaseqDESeq;

	/**
	 * Created after every tool tab, so Home is the last page of the folder; ShowHome and the
	 * toolbar button select it.
	 */
	private CTabItem tabItemHome;

	/*
	 * Preview composite on the right
	 */
	private PreviewComposite previewComposite;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	public void createPartControl(final Composite parent) {

		/*
		 * If needed, change rtools font style
		 */
		FontRegistry fontRegistry = new FontRegistry(this.getSite().getShell()
				.getDisplay());
		// Registers Verdana at 20 points, normal style, under the key rtools_font in a registry
		// built on the display of the view's shell.
		fontRegistry.put("rtools_font", new FontData[] { new FontData(
				"Verdana", 20, SWT.NORMAL) });

		// Two columns of unequal width. The toolbar spans both, so the next row holds the tab
		// folder in column one and the preview group in column two. Grid cells are taken in
		// creation order, so the toolbar, folder and group must be created in this order.
		parent.setLayout(new GridLayout(2, false));

		/*
		 * Tool bar at the top
		 */
		ToolBar toolbar = new ToolBar(parent, SWT.FLAT | SWT.WRAP);
		// Horizontal span 2 makes the toolbar take the whole first row; it grabs no space, so it
		// keeps its preferred size at the top left.
		toolbar.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2,
				1));
		// The way back to Home from any tool, since the tab headers are hidden
		ToolItem toolItemHome = new ToolItem(toolbar, SWT.PUSH);
		toolItemHome.setText("Home");
		toolItemHome.setToolTipText("Back to the list of R tools");
		// Clicking runs ShowHome, which selects the Home page and sets the view title back to
		// Home.
		toolItemHome.addListener(SWT.Selection, e -> ShowHome());

		/*
		 * Multi tab folder
		 */
		tabFolder = new CTabFolder(parent, SWT.NONE);
		// A form's link may select another tool (the Reformat link): the title follows it
		tabFolder.addListener(SWT.Selection, e -> setPartName(tabFolder.getSelection().getText()));

		/*
		 * Tab references are kept so the tabs can be selected later
		 */
		tabItemHeatmapTraditional = addHeatmapsTraditionalTab(tabFolder);
		// Each call appends its tab to the end of the folder, so the folder's page order follows
		// the order of these calls.
		tabItemHeatmapDiffExp = addHeatmapsDiffExpTab(tabFolder);
		tabItemPlotSeries = addPlotsSeriesTab(tabFolder);
		tabItemPlotXy = addPlotsXyTab(tabFolder);
		tabItemBarplotIteration = addBarplotsIterationTab(tabFolder);
		tabItemBarplotMore = addBarplotsMoreTab(tabFolder);
		tabItemSummaries = addSummariesTab(tabFolder);
		tabItemTestChi = addTestsChiTab(tabFolder);
		tabItemTestFisher = addTestsFisherTab(tabFolder);
		tabItemTestAnova = addTestsAnovaTab(tabFolder);
		tabItemReformat = addReformatTab(tabFolder);
		tabItemAveragePerGroup = addAveragePerGroupTab(tabFolder);
		tabItemDiversity = addDiversityIndicesTab(tabFolder);
		tabItemVenn = addVennDiagramTab(tabFolder);
		tabItemPca = addPCATab(tabFolder);
		tabItemCluster = addClusterAnalysisTab(tabFolder);
		tabItemKrona = addKronaTab(tabFolder);
		tabItemSNKTest = addSnkTestTab(tabFolder);
		tabItemTukeyTest = addTukeyTestTab(tabFolder);
		tabItemMTCTest = addMTCTestTab(tabFolder);
		tabItemUnifrac = addUnifracTab(tabFolder);
		// Boxplot and Scatterplot are added after Unifrac and before the RNAseq tabs, so they sit
		// at those positions in the folder.
		tabItemBoxplot=addBoxplotTab(tabFolder);
		tabItemScatterplot=addScatterplotTab(tabFolder);
		tabItemRnaseqEdger = addRnaseqEdgerTab(tabFolder);
		tabItemRnaseqGoseq = addRnaseqGoseqTab(tabFolder);
		tabItemRnaseqDESeq = addRnaseqDESeqTab(tabFolder);
		/*
		 * Tab headers are hidden; tabs are switched through the Show methods
		 */
		tabItemHome = addHomeTab(tabFolder);
		// A tab height of zero collapses the header strip, so users see only the selected page's
		// control and can't click between tabs.
		tabFolder.setTabHeight(0);
		// Must come after addHomeTab. Before that, tabItemHome is null and setSelectedTab would
		// throw a NullPointerException on getText. It also sets the starting title to Home.
		ShowHome();

		// Grabs spare space both ways but aligns at the beginning, so the folder sits at its
		// preferred size in the top left of its cell instead of stretching.
		tabFolder.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true));

		/*
		 * Preview on the right composite
		 */
		Group groupPreview = new Group(parent, SWT.NONE);
		// One column, holding just the preview composite.
		groupPreview.setLayout(new GridLayout(1, false));
		groupPreview.setText("Results preview:");
		// The preview composite starts empty here and receives result folders later through
		// updatePreview.
		previewComposite = new PreviewComposite(groupPreview, SWT.NONE);
		// Fill and grab make the preview composite use all the space inside the group.
		previewComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		// Fills vertically without grabbing horizontal space. The next statement reads this
		// GridData back to set a 350-pixel width hint, so it must come after setLayoutData; before
		// that, getLayoutData returns null.
		groupPreview.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));
		((GridData) (groupPreview.getLayoutData())).widthHint = 350;

	}

	/**
	 * Forwards the folder location to PreviewComposite.setResultFolder without checking it.
	 * previewComposite is null until createPartControl has run, so a call before then throws a
	 * NullPointerException.
	 */
	public void updatePreview(String urlBase) {
		previewComposite.setResultFolder(urlBase);
	}

	/**
	 * Steps shared by every add*Tab method: create the tab, create a ScrolledComposite whose
	 * parent is the folder, let the section builder fill it, then attach it as the tab's page.
	 * CTabItem.setControl rejects a control whose parent is not the tab's folder. The text set
	 * here becomes the view title when setSelectedTab picks this tab.
	 */
	private CTabItem addHeatmapsTraditionalTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Heatmap");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		HeatmapTraditionalUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	/**
	 * Same steps with the Dynamic Heatmap builder; ShowHeatMapDiffExp selects this tab.
	 */
	private CTabItem addHeatmapsDiffExpTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Dynamic Heatmap");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		HeatmapDiffExpUtils2
				.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addPlotsSeriesTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Time Series Plot");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		PlotSeriesUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addPlotsXyTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		// Titled Scatter Plot and filled by PlotXYUtils2. The separate Scatterplot tab from
		// addScatterplotTab uses another builder, so the two titles differ only by a space.
		tabItem.setText("Scatter Plot");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		PlotXYUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	/**
	 * The single Barplot tab, selected by ShowBarPlotPerIteration.
	 */
	private CTabItem addBarplotsIterationTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Barplot");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		BarplotIterationUtils2.fillSection(this, tabFolder,
				scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	/**
	 * The Grouped Barplot tab, selected by ShowBarPlotPer2OrMoreIteration.
	 */
	private CTabItem addBarplotsMoreTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Grouped Barplot");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		BarplotMoreIterationUtils2.fillSection(this, tabFolder,
				scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addSummariesTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Summaries");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		SummariesUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addTestsChiTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Chi Square Test");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		ChiSquareTestUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addTestsFisherTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Fisher Exact Test");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		FisherTestUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addTestsAnovaTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Analysis of Variance (ANOVA)");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		AnovaUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	/**
	 * Stored in tabItemReformat and selected by ShowReformatByIterationAction.
	 */
	private CTabItem addReformatTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Reformat");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		ReformatUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	/**
	 * Stored in tabItemAveragePerGroup and selected by ShowReformatAveragePerGroup.
	 */
	private CTabItem addAveragePerGroupTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Average per group");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		AveragePerGroupUtils2.fillSection(this, tabFolder,
				scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addDiversityIndicesTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Diversity indices");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		DiversityIndicesUtils2.fillSection(this, tabFolder,
				scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addVennDiagramTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Venn diagram");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		VennUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addPCATab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("PCA");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		PcaUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addClusterAnalysisTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Cluster Analysis");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		// ClusterUtils receives the same three arguments as the other section builders.
		ClusterUtils.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	/**
	 * The three RNAseq tabs are added last among the tools, in the order EdgeR, GOseq, DESeq.
	 */
	private CTabItem addRnaseqEdgerTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("RNAseq-EdgeR");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		EdgeRUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addRnaseqGoseqTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("RNAseq-GOseq");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		GoSeqUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addRnaseqDESeqTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("RNAseq-DESeq");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		DESeqUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addSnkTestTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("SNK test");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		SnkTestUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	/**
	 * KronaUtils is called the same way as the other builders; ShowKrona selects this tab.
	 */
	private CTabItem addKronaTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("KRONA");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		KronaUtils.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addTukeyTestTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Tukey test");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		TukeyTestUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addMTCTestTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Multiple Testing Correction");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		MultipleTestingCorrectionUtils2.fillSection(this, tabFolder,
				scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	private CTabItem addUnifracTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Unifrac");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		UnifracUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	/**
	 * HomeUtils receives this view, the folder and the page, like the tool builders. The tab text
	 * Home becomes the starting view title.
	 */
	private CTabItem addHomeTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Home");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		HomeUtils.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}
	/**
	 * Same steps as the other tabs, with the Boxplot builder; ShowBoxplot selects it.
	 */
	private CTabItem addBoxplotTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Boxplot");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		
		BoxplotUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}
	/**
	 * Filled by ScatterplotUtils2 and selected by ShowScatterplot; it is separate from the Scatter
	 * Plot tab built by addPlotsXyTab.
	 */
	private CTabItem addScatterplotTab(CTabFolder tabFolder) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Scatterplot");
		ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder,
				SWT.H_SCROLL | SWT.V_SCROLL);
		
		ScatterplotUtils2.fillSection(this, tabFolder, scrolledComposite);
		tabItem.setControl(scrolledComposite);
		return tabItem;
	}

	/**
	 * Does nothing when the view is activated; no control is given focus here.
	 */
	@Override
	public void setFocus() {
		// Not needed
	}

	/**
	 * The argument must be one of the stored tabs, which exist only after createPartControl; a
	 * null tab makes getText throw. A programmatic selection doesn't fire the folder's Selection
	 * listener, so the title is set here directly.
	 */
	private void setSelectedTab(CTabItem selectedItem) {
		setPartName(selectedItem.getText());
		tabFolder.setSelection(selectedItem);
	}

	/******************************
	 **** FUNCTIONS TO SHOW TABS **
	 ******************************/
	public void ShowHeatMapSeries() {
		// Selects the traditional heatmap tab, the same one ShowHeatMapTraditional selects; no
		// separate series heatmap tab is created.
		setSelectedTab(tabItemHeatmapTraditional);
	}

	public void ShowHeatMapTraditional() {
		setSelectedTab(tabItemHeatmapTraditional);
	}

	public void ShowHeatMapDiffExp() {
		setSelectedTab(tabItemHeatmapDiffExp);
	}

	/**
	 * Selects the Cluster Analysis tab.
	 */
	public void ShowClusterAnalsis() {
		setSelectedTab(tabItemCluster);
	}

	public void ShowDiversityIndices() {
		setSelectedTab(tabItemDiversity);
	}

	public void ShowPCA() {
		setSelectedTab(tabItemPca);
	}

	public void ShowSummaries() {
		setSelectedTab(tabItemSummaries);
	}

	public void ShowVennDiagram() {
		setSelectedTab(tabItemVenn);
	}

	/**
	 * Selects the Grouped Barplot tab.
	 */
	public void ShowBarPlotPer2OrMoreIteration() {
		setSelectedTab(tabItemBarplotMore);
	}

	public void ShowBarPlotPerIteration() {
		setSelectedTab(tabItemBarplotIteration);
	}

	public void ShowPlotSeries() {
		setSelectedTab(tabItemPlotSeries);
	}

	/**
	 * Selects the Scatter Plot tab from addPlotsXyTab, not the Scatterplot tab that
	 * ShowScatterplot selects.
	 */
	public void ShowPlotXY() {
		setSelectedTab(tabItemPlotXy);
	}

	/**
	 * Selects the Average per group tab.
	 */
	public void ShowReformatAveragePerGroup() {
		setSelectedTab(tabItemAveragePerGroup);
	}

	public void ShowReformatByIterationAction() {
		setSelectedTab(tabItemReformat);
	}

	/**
	 * Selects the RNAseq-DESeq tab.
	 */
	public void ShowRNSseqDESseq() {
		setSelectedTab(tabItemRnaseqDESeq);
	}

	public void ShowRNAseqEdgeR() {
		setSelectedTab(tabItemRnaseqEdger);
	}

	public void ShowRNAseqGOseq() {
		setSelectedTab(tabItemRnaseqGoseq);
	}

	public void ShowTestAnova() {
		setSelectedTab(tabItemTestAnova);
	}

	public void ShowTestChiSquare() {
		setSelectedTab(tabItemTestChi);
	}

	public void ShowTestFisherExact() {
		setSelectedTab(tabItemTestFisher);
	}

	/**
	 * Selects the Multiple Testing Correction tab.
	 */
	public void ShowTestMultipleTestingCorrection() {
		setSelectedTab(tabItemMTCTest);
	}

	public void ShowTestSNK() {
		setSelectedTab(tabItemSNKTest);
	}

	public void ShowKrona() {
		setSelectedTab(tabItemKrona);
	}

	public void ShowTestTukey() {
		setSelectedTab(tabItemTukeyTest);
	}

	public void ShowUnifrac() {
		setSelectedTab(tabItemUnifrac);
	}

	/**
	 * Selects the Boxplot tab.
	 */
	public void ShowBoxplot() {
		setSelectedTab(tabItemBoxplot);
	}
	public void ShowScatterplot() {
		// Selects the Scatterplot tab built by addScatterplotTab.
		setSelectedTab(tabItemScatterplot);
	}
	public void ShowHome() {
		// Called at the end of createPartControl and by the toolbar Home button; it also restores
		// the title to Home.
		setSelectedTab(tabItemHome);
	}
}
