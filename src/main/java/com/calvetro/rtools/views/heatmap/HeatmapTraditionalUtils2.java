/*
 * Builds a form for the heatmap analysis inside a scrolled composite. The Run button collects
 * every field into shared argument and file maps. It sends them to one of two server endpoints,
 * chosen by the output format, and waits in a cancelable progress dialog. On success it unpacks
 * the returned zip into a new temporary directory and hands that directory to the view's preview.
 * validate must pass before anything is collected. The maps are created once per form, so each run
 * overwrites the previous run's values under the same keys.
 */
package com.calvetro.rtools.views.heatmap;

import com.calvetro.rtools.RtoolsServerErrorException;
import com.calvetro.rtools.RtoolsUtils;
import com.calvetro.rtools.views.RtoolsView;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * Form builder used through its static entry point fillSection; the only instance member is
 * urlExample, which the shown code does not read.
 */
public class HeatmapTraditionalUtils2 {
	
	/**
	 * Endpoint for image output. The Run handler builds the same URL itself when the Image format
	 * is chosen.
	 */
	private final static String action=RtoolsUtils.BASE_URL+"/do_heatmaps_iterations";
	public final String urlExample = "http://rtools-host.example/nutritools/suplementos/example-1.csv";
	
	/**
	 * Creates the whole form as a child of scrolledComposite and installs it as that composite's
	 * content. tabFolder supplies the display and the shell for warning dialogs; rtoolsView
	 * supplies the shell for preview errors and receives the unpacked result directory. Widgets
	 * are captured by the listeners as final locals, so everything the Run handler reads must be
	 * declared before its listener is added.
	 */
	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,final ScrolledComposite scrolledComposite){
		// Shared by every click of Run on this form; each run rewrites all keys it uses, so no
		// stale value survives from an earlier run.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();
		
		// Two-column grid: labels go in the first column and inputs in the second; full-width
		// items span 2.
		final Composite sectionClient = new Composite(scrolledComposite,SWT.NONE);
		GridLayout parentLayout = new GridLayout(2, false);
		parentLayout.verticalSpacing = 10;
		parentLayout.horizontalSpacing = 10;
		parentLayout.marginHeight = 10;
		parentLayout.marginWidth = 20;
		sectionClient.setLayout(parentLayout);
		
		
		Label labelTitle = new Label(sectionClient,SWT.LEFT | SWT.WRAP);
		labelTitle.setText("HEATMAP");
		labelTitle.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,true,false,2,1) );
		// The bold font is a new OS resource owned by this form, not by the label. It is disposed
		// together with sectionClient so it lives exactly as long as the widgets that use it.
		Font fontBold = FontDescriptor.createFrom(labelTitle.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
		sectionClient.addDisposeListener(e -> fontBold.dispose());
		labelTitle.setFont(fontBold);
		
		Label labelDescription = new Label(sectionClient,SWT.LEFT | SWT.WRAP);
		labelDescription.setText("This script reads a plain file (csv or text) with a row x column dataset and creates a heatmap plus clustering analysis (using complete linkage method with Euclidean distance measure) based on both row and columns or any or none of them applying color breaks according to three defined quantiles.");
		labelDescription.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,true,false,2,1) );
		
				
		// Link with embedded anchors, built by the shared helper. It spans both columns like the
		// title and description.
		final Link labelExampleFile = RtoolsUtils.createExampleLink(tabFolder,sectionClient,"This script reads a plain file (csv or text) with <a href=\"http://rtools-host.example/nutritools/suplementos/example-2.csv\">this format</a> that can be created manually or obtained using the script <a href=\"reformat\">Reformat</a>.");
		labelExampleFile.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,true,false,2,1) );
				
		// CSV file input
		Label labelCsv = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelCsv.setText("CSV file: ");
		labelCsv.setFont(fontBold);
		// Every label in the first column gets a 220 px width hint, so inputs line up in the
		// second column across rows.
		GridData gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelCsv.setLayoutData(gridData);
		Composite composite = new Composite(sectionClient, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		composite.setLayout(new GridLayout(2, false));
		// Read-only: the path can only be set through the Browse dialog, and the Run handler
		// checks later that it exists.
		final Text textCsv = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		gridData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		textCsv.setLayoutData(gridData);
		final Button buttonCsv = new Button(composite, SWT.PUSH);
		buttonCsv.setText("Browse");
		buttonCsv.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				final FileDialog dialog = new FileDialog(sectionClient.getShell(), SWT.OPEN);
				final String selection = dialog.open();
				// A cancelled dialog returns null and leaves the previous path unchanged. The
				// caret is moved to the end so the file name, not the folder, is visible.
				if (selection != null) {
					textCsv.setText(selection);
					textCsv.setSelection(selection.length());
				}
			}
		});
		
		Label labelSeparator = new Label(sectionClient, SWT.NONE);
		labelSeparator.setText("Separator: ");
		labelSeparator.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelSeparator.setLayoutData(gridData);
		// The chosen separator is read at run time through RtoolsUtils.getSelectedSeparator.
		final CCombo comboSeparator = RtoolsUtils.createSeparatorCombo(sectionClient);
		
		Label labelTitle1 = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelTitle1.setText("Heatmap title:");
		labelTitle1.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelTitle1.setLayoutData(gridData);
		final Text textTitle = new Text(sectionClient, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 1, 1);
		gridData.widthHint = 180;
		textTitle.setLayoutData(gridData);
		
		Label labelDisplayNumbers = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelDisplayNumbers.setText("Display numbers in cells");
		labelDisplayNumbers.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelDisplayNumbers.setLayoutData(gridData);
		final CCombo comboDisplayNumbers = new CCombo(sectionClient, SWT.READ_ONLY | SWT.BORDER|SWT.FLAT);
		comboDisplayNumbers.setItems(new String[]{"Yes","No"});
		// Yes is selected here, but the defaults block near the end switches this to No. The form
		// therefore opens in a state that passes validate with the default Row colour scale.
		comboDisplayNumbers.select(0);
		gridData = new GridData();
		gridData.widthHint = 200;
		comboDisplayNumbers.setLayoutData(gridData);
		
		Label labelDendogram = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelDendogram.setText("Include dendogram in the heatmap inferred based on:");
		labelDendogram.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelDendogram.setLayoutData(gridData);
		final CCombo comboDendogram = new CCombo(sectionClient, SWT.READ_ONLY | SWT.BORDER|SWT.FLAT);
		// Item text is lowercased and sent as the dendrogram argument, giving col, row, both or
		// none; validate compares against these same lowercase words.
		comboDendogram.setItems(new String[]{"Col","Row","Both","None"});
		comboDendogram.select(0);
		gridData = new GridData();
		gridData.widthHint = 200;
		comboDendogram.setLayoutData(gridData);
		
		Label labelColorScaleDistribution = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelColorScaleDistribution.setText("Color scale distribution");
		labelColorScaleDistribution.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelColorScaleDistribution.setLayoutData(gridData);
		final CCombo comboColorScaleDistribution = new CCombo(sectionClient, SWT.READ_ONLY | SWT.BORDER|SWT.FLAT);
		// Lowercased to row, column or none for the scale argument. The order of items does not
		// matter to validate, which compares text.
		comboColorScaleDistribution.setItems(new String[]{"Row","Column","None"});
		comboColorScaleDistribution.select(0);
		gridData = new GridData();
		gridData.widthHint = 200;
		comboColorScaleDistribution.setLayoutData(gridData);
		
		
		Label labelRange = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelRange.setText("Color ranges (Quantiles and numbers only considered when saving as Image):");
		labelRange.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelRange.setLayoutData(gridData);
		final CCombo comboRange = new CCombo(sectionClient, SWT.READ_ONLY | SWT.BORDER|SWT.FLAT);
		// The index of this combo is also the index of the tab shown below, so the items must stay
		// in the same order as the three tab items: Auto selects the colour tab, Quantiles the
		// quantile tab, Numbers the range tab.
		comboRange.setItems(new String[]{"Auto","Quantiles","Numbers"});
		comboRange.select(0);
		gridData = new GridData();
		gridData.widthHint = 200;
		comboRange.setLayoutData(gridData);
		// With zero tab height and negative margins the folder shows no headers or border. It acts
		// as a page switcher driven only by comboRange.
		final CTabFolder tabFolderOptions = new CTabFolder(sectionClient, SWT.NONE);
		tabFolderOptions.marginHeight=-4;
		tabFolderOptions.marginWidth=-4;
		tabFolderOptions.setTabHeight(0);
		tabFolderOptions.layout();
		comboRange.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				final int indice_combo = comboRange.getSelectionIndex();
				// Auto shows only one row of colour fields and gets 60 px; the other two pages
				// have a title and two rows and get 120 px. The cast requires the folder's layout
				// data to be a GridData, which is set before the first notification.
				if(indice_combo == 0){
					((GridData) tabFolderOptions.getLayoutData()).heightHint=60;
				}
				else{
					((GridData) tabFolderOptions.getLayoutData()).heightHint=120;
				}
				tabFolderOptions.setSelection(indice_combo);
				// Laying out the parent is needed for the new height hint to take effect; changing
				// the hint alone does not resize anything.
				sectionClient.layout();
			}
		});
		
		/**
		 * Color
		 */
		final CTabItem itemOptions0 = new CTabItem(tabFolderOptions, SWT.NONE);
		// Page 0, shown for Auto. Its three colour fields are sent as color1_auto to color3_auto.
		itemOptions0.setText("Opciones 0");
		final Composite compositeOptions0 = new Composite(tabFolderOptions, SWT.NONE);
		compositeOptions0.setLayout(new GridLayout(2, false));
		
		Label labelColor = new Label(compositeOptions0, SWT.LEFT | SWT.WRAP);
		labelColor.setText("Color palette:");
		labelColor.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelColor.setLayoutData(gridData);
		Composite composite1 = new Composite(compositeOptions0, SWT.NONE);
		composite1.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 1, 1));
		composite1.setLayout(new GridLayout(6, false));
		Label labelColor1_auto = new Label(composite1, SWT.LEFT | SWT.WRAP);
		labelColor1_auto.setText("First:");
		final Text textColor1_auto = new Text(composite1, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 100;
		textColor1_auto.setLayoutData(gridData);
		Label labelColor2_auto = new Label(composite1, SWT.LEFT | SWT.WRAP);
		labelColor2_auto.setText("Second:");
		final Text textColor2_auto = new Text(composite1, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 100;
		textColor2_auto.setLayoutData(gridData);
		Label labelColor3_auto = new Label(composite1, SWT.LEFT | SWT.WRAP);
		labelColor3_auto.setText("Third:");
		final Text textColor3_auto = new Text(composite1, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 100;
		textColor3_auto.setLayoutData(gridData);
		// The helper creates a link in the six-column composite; it spans all six columns, so it
		// sits on its own row under the colour fields.
		Link linkColors = RtoolsUtils.createColorLink(composite1);
		linkColors.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 6, 1));
		
		itemOptions0.setControl(compositeOptions0);
		
		/**
		 * Quantiles
		 */
		final CTabItem itemOptions1 = new CTabItem(tabFolderOptions, SWT.NONE);
		// Page 1, shown for Quantiles. It holds three quantile fields and a second, separate set
		// of three colours sent as color1 to color3.
		itemOptions1.setText("Opciones 1");
		final Composite compositeOptions1 = new Composite(tabFolderOptions, SWT.NONE);
		compositeOptions1.setLayout(new GridLayout(2, false));

		Label labelTitleQuantiles = new Label(compositeOptions1, SWT.LEFT | SWT.WRAP);
		labelTitleQuantiles.setText("Quantiles settings");
		labelTitleQuantiles.setFont(fontBold);
		gridData = new GridData(SWT.BEGINNING, GridData.END, false, false, 2, 1);
		gridData.widthHint = 220;
		labelTitleQuantiles.setLayoutData(gridData);
		
		Label labelQuantiles = new Label(compositeOptions1, SWT.LEFT | SWT.WRAP);
		labelQuantiles.setText("Quantiles:");
		labelQuantiles.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelQuantiles.setLayoutData(gridData);
		Composite composite2 = new Composite(compositeOptions1, SWT.NONE);
		composite2.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 1, 1));
		composite2.setLayout(new GridLayout(6, false));
		Label labelQ1 = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelQ1.setText("First:");
		labelQ1.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		final Text textQ1 = new Text(composite2, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 60;
		textQ1.setLayoutData(gridData);
		Label labelQ2 = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelQ2.setText("Second:");
		labelQ2.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		final Text textQ2 = new Text(composite2, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 60;
		textQ2.setLayoutData(gridData);
		Label labelQ3 = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelQ3.setText("Third:");
		labelQ3.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		final Text textQ3 = new Text(composite2, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 60;
		textQ3.setLayoutData(gridData);
		
		Label labelColor1 = new Label(compositeOptions1, SWT.LEFT | SWT.WRAP);
		labelColor1.setText("Color palette:");
		labelColor1.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelColor1.setLayoutData(gridData);
		Composite composite3 = new Composite(compositeOptions1, SWT.NONE);
		composite3.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 1, 1));
		composite3.setLayout(new GridLayout(6, false));
		Label labelColor11 = new Label(composite3, SWT.LEFT | SWT.WRAP);
		labelColor11.setText("First:");
		final Text textColor1 = new Text(composite3, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 60;
		textColor1.setLayoutData(gridData);
		Label labelColor2 = new Label(composite3, SWT.LEFT | SWT.WRAP);
		labelColor2.setText("Second:");
		final Text textColor2 = new Text(composite3, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 60;
		textColor2.setLayoutData(gridData);
		Label labelColor3 = new Label(composite3, SWT.LEFT | SWT.WRAP);
		labelColor3.setText("Third:");
		final Text textColor3 = new Text(composite3, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 60;
		textColor3.setLayoutData(gridData);
		// The linkColors variable is reused for this page's own link; the earlier link stays on
		// page 0.
		linkColors = RtoolsUtils.createColorLink(composite3);
		linkColors.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 6, 1));
		
		itemOptions1.setControl(compositeOptions1);
		
		/**
		 * Numbers
		 */
		final CTabItem itemOptions2 = new CTabItem(tabFolderOptions, SWT.NONE);
		// Page 2, shown for Numbers. Ranges and colours are free text that is sent unchanged, and
		// the label asks for as many colours as ranges, e.g. 1:10,11:20,21:30 with red,blue,green.
		itemOptions2.setText("Opciones 2");
		final Composite compositeOptions2 = new Composite(tabFolderOptions, SWT.NONE);
		compositeOptions2.setLayout(new GridLayout(2, false));

		Label labelTitleQuantiles1 = new Label(compositeOptions2, SWT.LEFT | SWT.WRAP);
		labelTitleQuantiles1.setText("Range numbers settings");
		labelTitleQuantiles1.setFont(fontBold);
		gridData = new GridData(SWT.BEGINNING, GridData.END, false, false, 2, 1);
		gridData.widthHint = 220;
		labelTitleQuantiles1.setLayoutData(gridData);
		
		Label label_numbers = new Label(compositeOptions2, SWT.LEFT | SWT.WRAP);
		label_numbers.setText("Numbers of the desired ranges. Example: 1:10,11:20,21:30");
		label_numbers.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 330;
		label_numbers.setLayoutData(gridData);
		final Text textNumbers = new Text(compositeOptions2, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 1, 1);
		gridData.widthHint = 420;
		textNumbers.setLayoutData(gridData);
		
		Label numbersColors = new Label(compositeOptions2, SWT.LEFT | SWT.WRAP);
		numbersColors.setText("The colors for each range (needed the same number of colors and ranges). Example: red,blue,green");
		numbersColors.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 330;
		numbersColors.setLayoutData(gridData);
		final Text textNumbersColors = new Text(compositeOptions2, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 1, 1);
		gridData.widthHint = 420;
		textNumbersColors.setLayoutData(gridData);
		
		
		itemOptions2.setControl(compositeOptions2);
		// The layout data must exist before the listener fires, because the listener casts it.
		tabFolderOptions.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		((GridData) tabFolderOptions.getLayoutData()).heightHint=0;
		// Firing the listener by hand applies the Auto state at start-up: the height hint goes
		// from 0 to 60 and page 0 is selected, so the form opens in the same state a user
		// selection of Auto would produce.
		tabFolderOptions.setSelection(0);
		comboRange.notifyListeners(SWT.Selection,new Event());
		
		// Output save as input
		Label labelSaveAs = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelSaveAs.setText("Save output as:");
		labelSaveAs.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelSaveAs.setLayoutData(gridData);
		
		final CCombo comboSaveAs = new CCombo(sectionClient, SWT.READ_ONLY | SWT.BORDER|SWT.FLAT);
		// Lowercased to image or html. The lowercase value chooses the server endpoint and how the
		// returned zip is unpacked.
		comboSaveAs.setItems(new String[]{"Image","HTML"});
		comboSaveAs.select(0);
		gridData = new GridData();
		gridData.widthHint = 200;
		comboSaveAs.setLayoutData(gridData);
		
		final CTabFolder tabFolderOptionsImage = new CTabFolder(sectionClient, SWT.NONE);
		tabFolderOptionsImage.marginHeight=-4;
		tabFolderOptionsImage.marginWidth=-4;
		tabFolderOptionsImage.setTabHeight(0);
		tabFolderOptionsImage.layout();
		// Image shows the image settings page at 180 px; HTML collapses it to 0 height. This
		// listener is not fired at start-up, so until the first change the folder keeps its
		// default height hint.
		comboSaveAs.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				final int indice_combo = comboSaveAs.getSelectionIndex();
				if(indice_combo == 0){
					((GridData) tabFolderOptionsImage.getLayoutData()).heightHint=180;
				}
				else{
					((GridData) tabFolderOptionsImage.getLayoutData()).heightHint=0;
				}
				tabFolderOptionsImage.setSelection(indice_combo);
				sectionClient.layout();
			}
		});
		
		final CTabItem itemOptionsImage1 = new CTabItem(tabFolderOptionsImage, SWT.NONE);
		// The only page of the image settings folder; its values are sent on every run, including
		// HTML runs.
		itemOptionsImage1.setText("Opciones 0");
		final Composite compositeOptionsImage1 = new Composite(tabFolderOptionsImage, SWT.NONE);
		compositeOptionsImage1.setLayout(new GridLayout(2, false));
		
		Label labelTitleImageSettings = new Label(compositeOptionsImage1, SWT.LEFT | SWT.WRAP);
		labelTitleImageSettings.setText("Image settings");
		labelTitleImageSettings.setFont(fontBold);
		gridData = new GridData(SWT.BEGINNING, GridData.END, false, false, 2, 1);
		gridData.widthHint = 220;
		labelTitleImageSettings.setLayoutData(gridData);
		
		Label labelImageRownames = new Label(compositeOptionsImage1, SWT.LEFT | SWT.WRAP);
		labelImageRownames.setText("Show rownames in the image");
		labelImageRownames.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelImageRownames.setLayoutData(gridData);
		
		final CCombo comboImageRownames = new CCombo(compositeOptionsImage1, SWT.READ_ONLY | SWT.BORDER|SWT.FLAT);
		comboImageRownames.setItems(new String[]{"Yes","No"});
		comboImageRownames.select(0);
		gridData = new GridData();
		gridData.widthHint = 200;
		comboImageRownames.setLayoutData(gridData);
		
		Label labelImageColnames = new Label(compositeOptionsImage1, SWT.LEFT | SWT.WRAP);
		labelImageColnames.setText("Show colnames in the image");
		labelImageColnames.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelImageColnames.setLayoutData(gridData);
		
		final CCombo comboImageColnames = new CCombo(compositeOptionsImage1, SWT.READ_ONLY | SWT.BORDER|SWT.FLAT);
		comboImageColnames.setItems(new String[]{"Yes","No"});
		comboImageColnames.select(0);
		gridData = new GridData();
		gridData.widthHint = 200;
		comboImageColnames.setLayoutData(gridData);
		
		Label labelImageSize = new Label(compositeOptionsImage1, SWT.LEFT | SWT.WRAP);
		labelImageSize.setText("Image dimensions:");
		labelImageSize.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelImageSize.setLayoutData(gridData);
		Composite composite4 = new Composite(compositeOptionsImage1, SWT.NONE);
		composite4.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 1, 1));
		composite4.setLayout(new GridLayout(4, false));
		Label labelImageWidth = new Label(composite4, SWT.LEFT | SWT.WRAP);
		labelImageWidth.setText("Width (px):");
		labelImageWidth.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		final Text textImageWidth = new Text(composite4, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 60;
		textImageWidth.setLayoutData(gridData);
		Label labelImageheight = new Label(composite4, SWT.LEFT | SWT.WRAP);
		labelImageheight.setText("Height (px):");
		labelImageheight.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		final Text textImageHeight = new Text(composite4, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 60;
		textImageHeight.setLayoutData(gridData);
		Label labelImageResolution = new Label(composite4, SWT.LEFT | SWT.WRAP);
		labelImageResolution.setText("Resolution (ppi):");
		labelImageResolution.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		final Text textImageResolution = new Text(composite4, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 60;
		textImageResolution.setLayoutData(gridData);
		Label labelFontSize = new Label(composite4, SWT.LEFT | SWT.WRAP);
		labelFontSize.setText("Pointsize (pt):");
		labelFontSize.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		final Text textFontSize = new Text(composite4, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 60;
		textFontSize.setLayoutData(gridData);
		
		Label labelWidens = new Label(compositeOptionsImage1, SWT.LEFT | SWT.WRAP);
		labelWidens.setText("Widens margins around plot:");
		labelWidens.setFont(fontBold);
		gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 220;
		labelWidens.setLayoutData(gridData);
		Composite composite5 = new Composite(compositeOptionsImage1, SWT.NONE);
		composite5.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 1, 1));
		composite5.setLayout(new GridLayout(4, false));
		Label labelWidensTop = new Label(composite5, SWT.NONE);
		labelWidensTop.setText("Top (px):");
		final Text textWidensTop = new Text(composite5, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 60;
		textWidensTop.setLayoutData(gridData);
		Label labelWidensLateral = new Label(composite5, SWT.NONE);
		labelWidensLateral.setText("Lateral (px):");
		final Text textWidensLateral = new Text(composite5, SWT.BORDER);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 60;
		textWidensLateral.setLayoutData(gridData);

		itemOptionsImage1.setControl(compositeOptionsImage1);
		
		// Spans both columns like the colour-range folder. The page is selected explicitly because
		// the folder has no visible tabs to select it.
		tabFolderOptionsImage.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		tabFolderOptionsImage.setSelection(0);
		
		// Run input
		Button buttonRun = new Button(sectionClient, SWT.PUSH);
		buttonRun.setText("RUN");
		GridData layoutData = new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
			
				// Combo combinations are checked first, so an invalid combination is reported
				// before any file checks or temporary files.
				if(!validate(comboDendogram, comboDisplayNumbers, comboColorScaleDistribution,tabFolder)){
					return;
				}
				
				// The separator is stored before the CSV checks. An early return here still leaves
				// the map consistent, because the next run overwrites this key.
				mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(comboSeparator));
				// An empty path and a missing file get different warnings. Both return before the
				// file map is touched, so "csv" keeps the last valid file until one passes.
				if(textCsv.getText().equals("")){
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "CSV file is empty");
					return;
				}
				if (!new File(textCsv.getText()).exists()) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "Cannot open selected CSV file");
					return;
				}
				mapFiles.put("csv", new File(textCsv.getText())); 
				
				// Every text field is sent whatever page is visible, so hidden pages' values
				// travel with the request too. The server receives raw strings; no numbers are
				// parsed here.
				mapArgs.put("title", textTitle.getText());
				mapArgs.put("quantile1", textQ1.getText());
				mapArgs.put("quantile2", textQ2.getText());
				mapArgs.put("quantile3", textQ3.getText());
				mapArgs.put("width", textImageWidth.getText());
				mapArgs.put("height", textImageHeight.getText());
				mapArgs.put("resolution", textImageResolution.getText());
				mapArgs.put("pointsize", textFontSize.getText());
				mapArgs.put("color1", textColor1.getText());
				mapArgs.put("color2", textColor2.getText());
				mapArgs.put("color3", textColor3.getText());
				mapArgs.put("margen_top", textWidensTop.getText());
				mapArgs.put("margen_lateral", textWidensLateral.getText());
				mapArgs.put("dendrogram", comboDendogram.getItem(comboDendogram.getSelectionIndex()).toLowerCase());
				// Lowercased combo text: auto, quantiles or numbers.
				mapArgs.put("heatmap_range", comboRange.getItem(comboRange.getSelectionIndex()).toLowerCase());
				mapArgs.put("range_numbers",textNumbers.getText());
				mapArgs.put("range_numbers_colors",textNumbersColors.getText());
				mapArgs.put("color1_auto", textColor1_auto.getText());
				mapArgs.put("color2_auto", textColor2_auto.getText());
				mapArgs.put("color3_auto", textColor3_auto.getText());
				// The same helper converts all three Yes/No combos into the values sent for
				// display_numbers_cells, show_rownames and show_colnames.
				mapArgs.put("display_numbers_cells", RtoolsUtils.getSelectedImageRownames(comboDisplayNumbers));
				mapArgs.put("show_rownames", RtoolsUtils.getSelectedImageRownames(comboImageRownames));
				mapArgs.put("show_colnames", RtoolsUtils.getSelectedImageRownames(comboImageColnames));
			
				mapArgs.put("scale", comboColorScaleDistribution.getItem(comboColorScaleDistribution.getSelectionIndex()).toLowerCase());
			
				File tempFile = null;

				try {
					// The current time in milliseconds is used as the suffix, giving names such as
					// rtools<random>1234567. Only the path is kept: the zip is written to that
					// path with .zip appended, not to the file created here.
					tempFile = File.createTempFile("rtools", String.valueOf(System.currentTimeMillis()));
				} catch (IOException e2) {
					// A temporary-file failure stops the run before any server contact.
					MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary file: "+e2.getMessage());
					e2.printStackTrace();
					return;
				}
				
				String outputFilePath = tempFile.getAbsolutePath();
				
				// Read on the UI thread before the worker starts, because the background runnable
				// must not touch widgets.
				final String valueComboSaveAs = comboSaveAs.getItem(comboSaveAs.getSelectionIndex()).toLowerCase(); 
				
				if(outputFilePath != null){
					if(!RtoolsUtils.endsWith(outputFilePath, ".zip")){
						// For example, a temporary path ending in 1234567 becomes ...1234567.zip,
						// which runAnalysis then writes to.
						outputFilePath += ".zip";
					}
					// Run
					final String f_outputFilePath = outputFilePath;
					final IRunnableWithProgress runnable = new IRunnableWithProgress() {
						public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							// UNKNOWN gives an indeterminate progress bar, since no step count is
							// known for a server call.
							monitor.beginTask("Running", IProgressMonitor.UNKNOWN);
							try {
								final String action_url;
								// Image output goes to the heatmaps endpoint and HTML to the other
								// one; the Save-as choice is the only thing that picks the
								// endpoint.
								if(valueComboSaveAs.equals("image")){
									action_url = RtoolsUtils.BASE_URL+"/do_heatmaps_iterations";
								}
								else{
									action_url = RtoolsUtils.BASE_URL+"/do_diff_exp_heatmap";
								}
								// The response is an array whose first element reports success as
								// text and whose second element holds the server message when it
								// is false.
								final String[] serverResponse = RtoolsUtils.runAnalysis(action_url, ";", mapArgs,mapFiles, new File(f_outputFilePath));
								// A server-reported failure is wrapped in
								// RtoolsServerErrorException inside InvocationTargetException, so
								// the UI thread can tell it apart from a connection failure, which
								// arrives as a wrapped IOException.
								if (serverResponse[0].equalsIgnoreCase("false")) {
									throw new InvocationTargetException(
											new RtoolsServerErrorException(serverResponse[1]));
								}
							} catch (final IOException e) {
								throw new InvocationTargetException(e, "Failed connecting server");
							}
							monitor.done();
						}
					};

					try {
						// fork=true runs the runnable off the UI thread and cancelable=true allows
						// cancelling. The call blocks until the work ends, so the success dialog
						// appears only after the zip has been written.
						new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, runnable);
						MessageDialog.openInformation(tabFolder.getShell(), "R-Tools", "Finished successfully");
					} catch (final InvocationTargetException e1) {
						e1.printStackTrace();
						// Server errors are shown with the server's message; any other wrapped
						// cause, including IOException, gets the generic connection warning.
						if (e1.getTargetException() instanceof RtoolsServerErrorException) {
							RtoolsUtils.showError(sectionClient.getShell(), e1.getTargetException());
						} else {
							MessageDialog.openWarning(tabFolder.getShell(), "R-Tools",
									"Failed connecting server");
						}
						return;
					} catch (final InterruptedException e1) {
						MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Operation was interrupted");
						return;
					}
				}
				
				// Reached only when the run finished; a failed or interrupted run returned above
				// after its dialog. The preview is built from the zip at outputFilePath.
				if(valueComboSaveAs.equals("image")){	
					// Image output: the whole zip is extracted with unzipFile into a new
					// directory, which becomes the preview source.
					Path pathTmp;
					try {
						// Each run gets a fresh directory, so earlier previews are never
						// overwritten.
						pathTmp = Files.createTempDirectory("rtools_"+String.valueOf(System.currentTimeMillis()));
						RtoolsUtils.unzipFile(outputFilePath,pathTmp.toString());
						rtoolsView.updatePreview(pathTmp.toString());
					} catch (IOException e1) {
						MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary directory: "+e1.getMessage());
						e1.printStackTrace();
					}
				}
				else{
					// HTML output is extracted with unzipFile2, then its support files are moved
					// into the heatmap_files tree that the HTML page expects.
					try {
						Path pathTmp = Files.createTempDirectory("rtools_"+String.valueOf(System.currentTimeMillis()));
						RtoolsUtils.unzipFile2(outputFilePath,pathTmp.toString());
						File dataFolder;
						
						dataFolder = new File(pathTmp.toString(),"/heatmap_files");
						if(!dataFolder.exists()){
							// mkdir creates only one level, so heatmap_files must be created
							// before its three subfolders; this order of steps is required. An
							// existing folder is kept as it is.
							if(!dataFolder.mkdir()){
								// This exception is not a progress-dialog failure. It is caught
								// below and only printed, and the preview is not updated.
								throw new InvocationTargetException(new Exception("Cannot creat data folder"));
							}
						}
						dataFolder = new File(pathTmp.toString(),"/heatmap_files/htmlwidgets-0.8");
						if(!dataFolder.exists()){
							if(!dataFolder.mkdir()){
								throw new InvocationTargetException(new Exception("Cannot creat data folder"));
							}
						}
						dataFolder = new File(pathTmp.toString(),"/heatmap_files/plotly-binding-4.7.0");
						if(!dataFolder.exists()){
							if(!dataFolder.mkdir()){
								throw new InvocationTargetException(new Exception("Cannot creat data folder"));
							}
						}
						dataFolder = new File(pathTmp.toString(),"/heatmap_files/plotlyjs-1.27.1");
						if(!dataFolder.exists()){
							if(!dataFolder.mkdir()){
								throw new InvocationTargetException(new Exception("Cannot creat data folder"));
							}
						}
						// Commons IO moveFile throws an IOException if the source is missing or
						// the target already exists, so every one of these five files must be
						// present at the top level of the zip. A failure lands in the IOException
						// handler with the temporary-directory message.
						File htmlwidgets = new File(pathTmp.toString(),"/htmlwidgets.js");
						FileUtils.moveFile(htmlwidgets,
							    new File(pathTmp.toString()+"/heatmap_files/htmlwidgets-0.8" + "/" + FilenameUtils.getName(htmlwidgets.getName())));
						// plotly.js goes to the binding folder, while LICENSE, the stylesheet and
						// the minified library go to the plotlyjs folder.
						File plotly = new File(pathTmp.toString(),"/plotly.js");
						FileUtils.moveFile(plotly,
							    new File(pathTmp.toString()+"/heatmap_files/plotly-binding-4.7.0" + "/" + FilenameUtils.getName(plotly.getName())));
						File LICENSE = new File(pathTmp.toString(),"/LICENSE");
						FileUtils.moveFile(LICENSE,
							    new File(pathTmp.toString()+"/heatmap_files/plotlyjs-1.27.1" + "/" + FilenameUtils.getName(LICENSE.getName())));
						File plotly_css = new File(pathTmp.toString(),"/plotly-htmlwidgets.css");
						FileUtils.moveFile(plotly_css,
							    new File(pathTmp.toString()+"/heatmap_files/plotlyjs-1.27.1" + "/" + FilenameUtils.getName(plotly_css.getName())));
						File plotly_min = new File(pathTmp.toString(),"/plotly-latest.min.js");
						FileUtils.moveFile(plotly_min,
							    new File(pathTmp.toString()+"/heatmap_files/plotlyjs-1.27.1" + "/" + FilenameUtils.getName(plotly_min.getName())));
					
						// The preview is updated only after all five moves have succeeded.
						rtoolsView.updatePreview(pathTmp.toString());
					} catch (IOException e1) {
						MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary directory: "+e1.getMessage());
						e1.printStackTrace();
					} catch (InvocationTargetException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		
		// Defaults are set after all widgets and listeners exist. Setting text does not fire the
		// combo selection listeners, so the page folders keep the state chosen above.
		textTitle.setText("heatmap");
		textQ1.setText("0.3");
		textQ2.setText("0.6");
		textQ3.setText("0.9");
		textImageWidth.setText("1500");
		textImageHeight.setText("2500");
		textImageResolution.setText("300");
		textFontSize.setText("8");
		textColor1.setText("dodgerblue4");
		textColor2.setText("white");
		textColor3.setText("firebrick");
		textColor1_auto.setText("dodgerblue4");
		textColor2_auto.setText("white");
		textColor3_auto.setText("firebrick");
		textWidensTop.setText("12");
		textWidensLateral.setText("9");
		// Overrides the earlier Yes, so display_numbers_cells defaults to No; combined with the
		// default Row scale, Yes would fail validate.
		comboDisplayNumbers.select(1);
		// Called once every widget in the form exists.
		RtoolsUtils.setFontRecursive(sectionClient);
		
		// Scrolled composite
		scrolledComposite.setContent(sectionClient);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.addControlListener(new ControlAdapter() {
			public void controlResized(final ControlEvent e) {
				final Rectangle r = scrolledComposite.getClientArea();
				// The minimum size is recomputed for the current width on every resize, so
				// wrapping labels reflow and the vertical scrollbar appears only when the wrapped
				// content is taller than the viewport.
				scrolledComposite.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));
			}
		});
	}
	
	/**
	 * Rejects combo combinations the analysis does not accept, showing the first matching warning
	 * and returning false; returns true otherwise. Each combo is read through its selected index,
	 * so each one needs a selection, which fillSection provides at creation. Comparisons use
	 * lowercased item text.
	 */
	static boolean validate(final CCombo comboDendogram,
							final CCombo comboDisplayNumbers,
							final CCombo comboColorScaleDistribution, 
							final CTabFolder tabFolder) {
		String dendogram = comboDendogram.getItem(comboDendogram.getSelectionIndex()).toLowerCase();
		String displayNumbers = comboDisplayNumbers.getItem(comboDisplayNumbers.getSelectionIndex()).toLowerCase();
		String colorScaleDistribution = comboColorScaleDistribution.getItem(comboColorScaleDistribution.getSelectionIndex()).toLowerCase();
		
		// Displaying numbers requires scale None. Example: scale Row with Yes fails here; scale
		// None with Yes passes on to the next checks.
		if(!colorScaleDistribution.equals("none") && displayNumbers.equals("yes")){
			MessageDialog.openWarning(tabFolder.getShell(), "RTools", "Display numbers in cells only available with Color scale distribution: none");
			return false;
		}
		// A row colour scale excludes row clustering: dendrogram Row or Both fails, while Col or
		// None passes. With the defaults, Col with scale Row passes.
		if(colorScaleDistribution.equals("row") && (dendogram.equals("row") || dendogram.equals("both"))){
			MessageDialog.openWarning(tabFolder.getShell(), "RTools", "Dendrogram row or both and Color scale distribution row not allowed at the same time");
			return false;
		}
		// Mirror rule for columns: scale Column fails with dendrogram Col or Both and passes with
		// Row or None.
		if(colorScaleDistribution.equals("column") && (dendogram.equals("col") || dendogram.equals("both"))){
			MessageDialog.openWarning(tabFolder.getShell(), "RTools", "Dendrogram col or both and Color scale distribution col not allowed at the same time");
			return false;
		}
		
		return true;
	}

}
