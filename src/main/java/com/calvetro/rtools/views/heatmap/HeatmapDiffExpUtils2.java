/*
 * Builds the form for a dynamic heatmap. The single static method lays out labeled inputs in a
 * two-column grid inside a scrolled composite, fills them with defaults, and wires a Browse button
 * and a RUN button. On RUN, the handler copies every field into two maps shared across clicks:
 * string arguments, and the CSV file. It sends them with the endpoint in action to
 * RtoolsUtils.runAnalysis on a background thread under a progress dialog, expecting a zip at a
 * temporary path. After a successful run it unzips the zip into a new temporary directory, moves
 * five unpacked files into a fixed folder tree under heatmap_files, and passes that directory to
 * the view's preview.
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * Each call to the static fillSection builds an independent form with its own widgets and argument
 * maps, so several tabs can host the form without sharing state.
 */
public class HeatmapDiffExpUtils2 {

	/**
	 * Endpoint passed to runAnalysis on every RUN, formed by appending the heatmap path to
	 * RtoolsUtils.BASE_URL.
	 */
	static final String action = RtoolsUtils.BASE_URL + "/do_diff_exp_heatmap";

	public final String urlExample = "http://files.example/"
			+ "samples/example-1.csv";

	/**
	 * Builds the form as the content of scrolledComposite. tabFolder supplies the display, dialog
	 * shells and the example link, and rtoolsView supplies the error-dialog shell and the final
	 * preview. It creates SWT widgets, so it must run on the UI thread.
	 */
	public static void fillSection(final RtoolsView rtoolsView,
			final CTabFolder tabFolder, final ScrolledComposite scrolledComposite) {
		// Created once per form and captured by the RUN listener. Each click overwrites the same
		// keys, so no value from an earlier run lingers, and the background runnable reads the
		// maps only after they are all filled.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();
		// create section
		final Composite sectionClient = new Composite(scrolledComposite,
				SWT.NONE);
		// Two columns: each setting is a right-aligned bold label followed by its control, while
		// the title, description, example link and RUN button span both columns.
		GridLayout gridLayout= new GridLayout(2, false);
		gridLayout.verticalSpacing = 20;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 20;
		sectionClient.setLayout(gridLayout);

		// select section title
		final Label labelTitle = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelTitle.setText("DYNAMIC HEATMAP");
		labelTitle.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false, 2, 1));
		// bold font shared by all field titles
		final Font fontBold = FontDescriptor.createFrom(labelTitle.getFont())
				.setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
		// A font made with createFont belongs to no widget and must be disposed explicitly; tying
		// that to the section's disposal frees it when the form goes away.
		sectionClient.addDisposeListener(e -> fontBold.dispose());
		labelTitle.setFont(fontBold);

		final Label labelDescription = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelDescription
				.setText("It's like the other STATools Heatmap but you can navigate through it via HTML file. ");
		labelDescription.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false, 2, 1));

		// example csv file
		final Link labelExampleFile = RtoolsUtils.createExampleLink(tabFolder, sectionClient,
				"This script reads a CSV file with <a href=\""
						+ "http://files.example/samples/example-1.csv" + 
						"\">this format</a> " + "that can be created manually or obtained "
						+ "using the script <a href=\"reformat\">Reformat</a>.");
		labelExampleFile.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false, 2, 1));

		// select csv file title
		final Label labelCsv = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelCsv.setText("CSV file: ");
		labelCsv.setFont(fontBold);
		// The same widthHint of 220 on every left-column label keeps the labels equally wide, so
		// the controls in the right column line up.
		GridData layoutData = new GridData(GridData.END, GridData.CENTER, false,
				false, 1, 1);
		layoutData.widthHint = 220;
		labelCsv.setLayoutData(layoutData);

		// select CSV file composite
		final Composite composite = new Composite(sectionClient, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1,
				1));
		// select CSV file layout
		composite.setLayout(new GridLayout(2, false));

		// Read-only, so the path can only come from the Browse dialog, yet RUN still checks that
		// it is non-empty and that the file exists.
		final Text textCsv = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		layoutData = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		textCsv.setLayoutData(layoutData);

		final Button buttonCsv = new Button(composite, SWT.PUSH);
		buttonCsv.setText("Browse");
		buttonCsv.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final FileDialog dialog = new FileDialog(sectionClient
						.getShell(), SWT.OPEN);
				// open returns null when the dialog is cancelled, which leaves the previous path
				// in the field unchanged.
				final String selection = dialog.open();
				if (selection != null) {
					textCsv.setText(selection);
					// Moves the caret to the end of the text so the tail of a long path, where the
					// file name is, is what the field shows.
					textCsv.setSelection(selection.length());
				}
			}
		});

		// select separator title
		final Label labelSeparator = new Label(sectionClient, SWT.NONE);
		labelSeparator.setText("Separator: ");
		labelSeparator.setFont(fontBold);
		GridData layoutData1 = new GridData(GridData.END, GridData.CENTER, false,
				false, 1, 1);
		layoutData1.widthHint = 220;
		labelSeparator.setLayoutData(layoutData1);
		// select separator combo
		final CCombo comboSeparator = RtoolsUtils.createSeparatorCombo(sectionClient);

		// heatmap title
		final Label labelTitle1 = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelTitle1.setText("Heatmap title:");
		labelTitle1.setFont(fontBold);
		GridData layoutData2 = new GridData(GridData.END, GridData.CENTER, false, false,
				1, 1);
		layoutData2.widthHint = 220;
		labelTitle1.setLayoutData(layoutData2);

		// heatmap title
		final Text textTitle = new Text(sectionClient, SWT.BORDER);
		// BEGINNING alignment with a widthHint of 180 keeps the title field at a fixed width
		// instead of stretching across the column.
		layoutData2 = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		layoutData2.widthHint = 180;
		textTitle.setLayoutData(layoutData2);

		// quantile
		final Label labelQuantiles = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelQuantiles.setText("Quantiles:");
		labelQuantiles.setFont(fontBold);
		GridData layoutData3 = new GridData(GridData.END, GridData.CENTER, false, false,
				1, 1);
		layoutData3.widthHint = 220;
		labelQuantiles.setLayoutData(layoutData3);

		// quantiles composite
		final Composite composite1 = new Composite(sectionClient, SWT.NONE);
		// The inner grid has six columns, so the three label/text pairs for the quantiles sit on
		// one row.
		composite1.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1));
		// quantiles composite layout
		composite1.setLayout(new GridLayout(6, false));

		// First quantile
		final Label labelQ1 = new Label(composite1, SWT.LEFT | SWT.WRAP);
		labelQ1.setText("First:");
		labelQ1.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false, 1, 1));
		final Text textQ1 = new Text(composite1, SWT.BORDER);
		layoutData3 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData3.widthHint = 60;
		textQ1.setLayoutData(layoutData3);

		// Second quantile
		final Label labelQ2 = new Label(composite1, SWT.LEFT | SWT.WRAP);
		labelQ2.setText("Second:");
		labelQ2.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false, 1, 1));
		final Text textQ2 = new Text(composite1, SWT.BORDER);
		layoutData3 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData3.widthHint = 60;
		textQ2.setLayoutData(layoutData3);

		// Third quantile
		final Label labelQ3 = new Label(composite1, SWT.LEFT | SWT.WRAP);
		labelQ3.setText("Third:");
		labelQ3.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false, 1, 1));
		final Text textQ3 = new Text(composite1, SWT.BORDER);
		layoutData3 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData3.widthHint = 60;
		textQ3.setLayoutData(layoutData3);

		// image size
		final Label labelImageSize = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelImageSize.setText("Image dimensions:");
		labelImageSize.setFont(fontBold);
		GridData layoutData4 = new GridData(GridData.END, GridData.CENTER, false, false,
				1, 1);
		layoutData4.widthHint = 220;
		labelImageSize.setLayoutData(layoutData4);

		// image size composite
		final Composite composite2 = new Composite(sectionClient, SWT.NONE);
		// Four columns holding four label/text pairs wrap into two rows: width and height first,
		// then resolution and point size.
		composite2.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1));
		// image size composite layout
		composite2.setLayout(new GridLayout(4, false));

		// Width
		final Label labelImageWidth = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelImageWidth.setText("Width (px):");
		labelImageWidth.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false, 1, 1));
		final Text textImageWidth = new Text(composite2, SWT.BORDER);
		layoutData4 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData4.widthHint = 60;
		textImageWidth.setLayoutData(layoutData4);

		// Height
		final Label labelImageheight = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelImageheight.setText("Height (px):");
		labelImageheight.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false, 1, 1));
		final Text textImageHeight = new Text(composite2, SWT.BORDER);
		layoutData4 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData4.widthHint = 60;
		textImageHeight.setLayoutData(layoutData4);			

		// Resolution
		final Label labelImageResolution = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelImageResolution.setText("Resolution (ppi):");
		labelImageResolution.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false, 1, 1));
		final Text textImageResolution = new Text(composite2, SWT.BORDER);
		layoutData4 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData4.widthHint = 60;
		textImageResolution.setLayoutData(layoutData4);	

		// Font Size
		final Label labelFontSize = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelFontSize.setText("Pointsize (pt):");
		labelFontSize.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false, 1, 1));
		final Text textFontSize = new Text(composite2, SWT.BORDER);
		layoutData4 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData4.widthHint = 60;
		textFontSize.setLayoutData(layoutData4);	
		
		//colors heatmap
		final Label labelColor = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelColor.setText("Color palette:");
		labelColor.setFont(fontBold);
		GridData layoutData5 = new GridData(GridData.END, GridData.CENTER, false, false,
				1, 1);
		layoutData5.widthHint = 220;
		labelColor.setLayoutData(layoutData5);

		// colors composite
		final Composite composite3 = new Composite(sectionClient, SWT.NONE);
		// Six columns fit the three color label/text pairs on one row.
		composite3.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1));
		// colors composite layout
		composite3.setLayout(new GridLayout(6, false));
		
		//Color 1
		final Label labelColor1 = new Label(composite3, SWT.LEFT | SWT.WRAP);
		labelColor1.setText("First:");			
		final Text textColor1 = new Text(composite3, SWT.BORDER);
		layoutData5 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData5.widthHint = 60;
		textColor1.setLayoutData(layoutData5);
		
		//Color 2
		final Label labelColor2 = new Label(composite3, SWT.LEFT | SWT.WRAP);
		labelColor2.setText("Second:");			
		final Text textColor2 = new Text(composite3, SWT.BORDER);
		layoutData5 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData5.widthHint = 60;
		textColor2.setLayoutData(layoutData5);
		
		//Color 3
		final Label labelColor3 = new Label(composite3, SWT.LEFT | SWT.WRAP);
		labelColor3.setText("Third:");			
		final Text textColor3 = new Text(composite3, SWT.BORDER);
		layoutData5 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData5.widthHint = 60;
		textColor3.setLayoutData(layoutData5);
		
		//link to the color names reference
		final Link infoLink = RtoolsUtils.createColorLink(composite3);
		// Spanning all six columns puts the color reference link on a row of its own below the
		// three color fields.
		infoLink.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 6, 1));
		
		// widens margins around plot
		final Label labelWidens = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelWidens.setText("Widens margins around plot:");
		labelWidens.setFont(fontBold);
		GridData layoutData6 = new GridData(GridData.END, GridData.CENTER, false, false,
				1, 1);
		layoutData6.widthHint = 220;
		labelWidens.setLayoutData(layoutData6);

		// widens margins around plot composite
		final Composite composite4 = new Composite(sectionClient, SWT.NONE);
		// Four columns put the top and lateral margin pairs on a single row.
		composite4.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1));
		// widens margins around plot composite layout
		composite4.setLayout(new GridLayout(4, false));

		// top
		final Label labelWidensTop = new Label(composite4, SWT.NONE);
		labelWidensTop.setText("Top (px):");
		final Text textWidensTop = new Text(composite4, SWT.BORDER);
		layoutData6 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData6.widthHint = 60;
		textWidensTop.setLayoutData(layoutData6);

		// lateral
		final Label labelWidensLateral = new Label(composite4, SWT.NONE);
		labelWidensLateral.setText("Lateral (px):");
		final Text textWidensLateral = new Text(composite4, SWT.BORDER);
		layoutData6 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData6.widthHint = 60;
		textWidensLateral.setLayoutData(layoutData6);
		
		//dendogram
		// select dendogram title
		final Label labelDendogram = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelDendogram.setText("Include dendogram in the heatmap inferred based on:");
		labelDendogram.setFont(fontBold);
		GridData layoutData7 = new GridData(GridData.END, GridData.CENTER, false,
				false, 1, 1);
		layoutData7.widthHint = 220;
		labelDendogram.setLayoutData(layoutData7);
		// select dendogram combo
		final CCombo comboDendogram = new CCombo(sectionClient, SWT.FLAT
				| SWT.READ_ONLY | SWT.BORDER);
		// The chosen item is sent lowercased as the dendrogram argument, so "Col" becomes "col"
		// and "Both" becomes "both". select(0) makes Col the default, so this read-only combo
		// always has a selection when RUN reads it.
		comboDendogram.setItems(new String[] { "Col", "Row", "Both", "None" });
		comboDendogram.select(0);
		layoutData7 = new GridData();
		layoutData7.widthHint = 200;
		comboDendogram.setLayoutData(layoutData7);			
		
		//set show rownames in image
		final Label labelImageRownames = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelImageRownames.setText("Show rownames in the image");
		labelImageRownames.setFont(fontBold);
		GridData layoutData8 = new GridData(GridData.END, GridData.CENTER, false,
				false, 1, 1);
		layoutData8.widthHint = 220;
		labelImageRownames.setLayoutData(layoutData8);
		// select rownames combo
		final CCombo comboImageRownames = new CCombo(sectionClient, SWT.FLAT
				| SWT.READ_ONLY | SWT.BORDER);
		// The Yes/No choice is turned into the rownames argument by
		// RtoolsUtils.getSelectedImageRownames, not by this code.
		comboImageRownames.setItems(new String[] { "Yes", "No"});
		comboImageRownames.select(0);
		layoutData8 = new GridData();
		layoutData8.widthHint = 200;
		comboImageRownames.setLayoutData(layoutData8);			
		
		//color scale distribution
		final Label labelColorScaleDistribution = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelColorScaleDistribution.setText("Color scale distribution");
		labelColorScaleDistribution.setFont(fontBold);
		GridData layoutData9 = new GridData(GridData.END, GridData.CENTER, false,
				false, 1, 1);
		layoutData9.widthHint = 220;
		labelColorScaleDistribution.setLayoutData(layoutData9);
		// select color scale distribution combo
		final CCombo comboColorScaleDistribution = new CCombo(sectionClient, SWT.FLAT
				| SWT.READ_ONLY | SWT.BORDER);
		// Sent lowercased as the scale argument, so "Column" becomes "column"; Row is preselected
		// as the default.
		comboColorScaleDistribution.setItems(new String[] { "Row", "Column", "None" });
		comboColorScaleDistribution.select(0);
		layoutData9 = new GridData();
		layoutData9.widthHint = 200;
		comboColorScaleDistribution.setLayoutData(layoutData9);			

		// run button
		final Button buttonRun = new Button(sectionClient, SWT.PUSH);
		buttonRun.setText("RUN");
		GridData layoutData10 = new GridData(GridData.CENTER, GridData.CENTER, false,
				false, 2, 1);
		buttonRun.setLayoutData(layoutData10);
		// Validates and gathers every field on the UI thread, runs the request in the background,
		// and reaches the preview only after the request completed without an exception, because
		// every failure branch returns first.
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent selectionEvent) {
				//Separator
				mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(comboSeparator));
				
				//Check CSV file
				if(textCsv.getText().equals("")) {
		          // Both checks stop the handler before any argument is sent or temporary file is
		          // created.
		          MessageDialog.openWarning(tabFolder.getShell(),
		              "RTools", "CSV file is empty");
		          return;
		        }
				//check CSV file exists
		        else if(!(new File(textCsv.getText())).exists()) {
		          MessageDialog.openWarning(tabFolder.getShell(),
		              "RTools", "Cannot open selected CSV file");
		          return;
		        }
				// Only the CSV travels as a file. Everything else goes into mapArgs as the raw
				// field text, with no check here that numbers or color names are valid.
				mapFiles.put("csv", new File(textCsv.getText()));

				//Title
				mapArgs.put("title", textTitle.getText()); 
				
				//Quantiles
				mapArgs.put("quantile1", textQ1.getText()); 
				mapArgs.put("quantile2", textQ2.getText()); 
				mapArgs.put("quantile3", textQ3.getText()); 
				
				//Image dimensions
				mapArgs.put("width", textImageWidth.getText()); 
				mapArgs.put("height", textImageHeight.getText()); 
				mapArgs.put("resolution", textImageResolution.getText()); 
				mapArgs.put("pointsize", textFontSize.getText()); 
				
				//Colors
				mapArgs.put("color1", textColor1.getText());
				mapArgs.put("color2", textColor2.getText());
				mapArgs.put("color3", textColor3.getText());

				//Widens margins around plot
				mapArgs.put("margen_top", textWidensTop.getText()); 
				mapArgs.put("margen_lateral", textWidensLateral.getText()); 
				
				//dendogram
				mapArgs.put("dendrogram", comboDendogram.getItem(comboDendogram.getSelectionIndex()).toLowerCase());
				
				//row names in image
				mapArgs.put("rownames", RtoolsUtils.getSelectedImageRownames(comboImageRownames));
				
				//color scale distribution
				mapArgs.put("scale", comboColorScaleDistribution.getItem(comboColorScaleDistribution.getSelectionIndex()).toLowerCase());


				// run analysis
				File tempFile = null;
				try {
					// The suffix is the current time in milliseconds, a string of digits, so the
					// path handed on below normally gets .zip appended. The zip is then a separate
					// path beside this empty temporary file.
					tempFile = File.createTempFile("rtools", String.valueOf(System.currentTimeMillis()));			
				} catch (IOException e) {
					// Fails before any network work is started; the dialog uses the view's shell.
					MessageDialog.openError(rtoolsView.getSite().getShell(),
							"Preview", "Cannot create temporary file: "+ e.getMessage());
					e.printStackTrace();
					return;
				}

				String outputFilePath = tempFile.getAbsolutePath();
				if (outputFilePath != null) {
					if (!RtoolsUtils.endsWith(outputFilePath,
									".zip")) {
						outputFilePath += ".zip";
					}
					// An effectively final copy is needed because the anonymous runnable cannot
					// capture outputFilePath, which is reassigned above.
					final String zipPath = outputFilePath;

					final IRunnableWithProgress runnable = new IRunnableWithProgress() {
						// Runs off the UI thread and touches no widgets, which is why every widget
						// value was copied into the maps beforehand.
						public void run(final IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							// UNKNOWN shows an indeterminate progress bar.
							monitor.beginTask("Running", IProgressMonitor.UNKNOWN);
							try {
								// runAnalysis receives the endpoint, ";", the argument and file
								// maps, and the zip path as its output target. A response whose
								// first element equals "false", ignoring case, counts as a
								// server-side failure, with its message in the second element.
								final String[] serverResponse = 
									RtoolsUtils.runAnalysis(action, ";",
													mapArgs, mapFiles,
													new File(zipPath));
								if (serverResponse[0].equalsIgnoreCase("false")) {
									throw new InvocationTargetException(
											new RtoolsServerErrorException(
													serverResponse[1]));
								}
							} catch (final IOException e) {
								// Network or file errors are wrapped too, so the caller catches
								// one exception type and tells the cases apart by the target
								// exception.
								throw new InvocationTargetException(e,
										"Failed connecting server");
							}
							monitor.done();
						}
					};
					try {
						// fork=true runs the runnable in a separate thread and cancelable=true
						// enables the Cancel button. The call returns only when the runnable ends,
						// so the success message appears after the work is done.
						new ProgressMonitorDialog(WorkspaceUtils.getShell())
								.run(true, true, runnable);
						
						MessageDialog.openInformation(tabFolder.getShell(),
								"R-Tools", "Finished successfully");
					} catch (final InvocationTargetException e) {
						// Server-reported errors show their own message through
						// RtoolsUtils.showError; any other target, including the wrapped
						// IOException, gets the generic connection warning.
						if (e.getTargetException() instanceof RtoolsServerErrorException) {
							RtoolsUtils.showError(sectionClient.getShell(), e
									.getTargetException());
						} else {
							MessageDialog.openWarning(tabFolder.getShell(),
									"R-Tools", "Failed connecting server");
						}
						return;
					} catch (final InterruptedException e) {
						// Like the branch above, this returns before the preview, so a stopped run
						// never reaches the unzip step.
						MessageDialog.openWarning(tabFolder.getShell(),
								"R-Tools", "Operation was interrupted");
						return;
					}
				}
				
				// preview
				try {
					// A new temporary directory per run, so successive previews do not share or
					// overwrite each other's files.
					final Path pathTmp = Files.createTempDirectory("rtools_"+String.valueOf(System.currentTimeMillis()));
					//unzip in pathTmp
					RtoolsUtils.unzipFile2(outputFilePath, pathTmp.toString());
					
					//generate folder "heatmap_files"
					File heatmapFiles = new File(pathTmp.toString(), "/heatmap_files");
			        // mkdir creates one level only, so heatmap_files must exist before its three
			        // subfolders are made. A folder that already exists, for example one unpacked
			        // from the zip, is accepted; only a failed creation throws.
			        if (!heatmapFiles.exists() && !heatmapFiles.mkdir()) throw new InvocationTargetException(new Exception("Cannot creat data folder"));
			        				        
			        //create dir heatmap_files/htmlwidgets-0.8
			        heatmapFiles = new File(pathTmp.toString(), "/heatmap_files/htmlwidgets-0.8");
			        if (!heatmapFiles.exists() && !heatmapFiles.mkdir()) throw new InvocationTargetException(new Exception("Cannot creat data folder"));

			        //create dir heatmap_files/plotly-binding-4.7.0
			        heatmapFiles = new File(pathTmp.toString(), "/heatmap_files/plotly-binding-4.7.0");
			        if (!heatmapFiles.exists() && !heatmapFiles.mkdir()) throw new InvocationTargetException(new Exception("Cannot creat data folder"));
			        				        
			        //create dir heatmap_files/plotlyjs-1.27.1
			        heatmapFiles = new File(pathTmp.toString(), "/heatmap_files/plotlyjs-1.27.1");
			        if (!heatmapFiles.exists() && !heatmapFiles.mkdir()) throw new InvocationTargetException(new Exception("Cannot creat data folder"));
			        
			        //Move htmlwidgets.js from the unzipped output into heatmap_files/htmlwidgets-0.8
					final File htmlwidgetsSrc = new File(pathTmp.toString(), "/htmlwidgets.js");
			        // FileUtils.moveFile throws an IOException when the source is missing or the
			        // target already exists, which sends control to the IOException dialog below.
			        FileUtils.moveFile(htmlwidgetsSrc,
			        		new File(pathTmp.toString() + "/heatmap_files/htmlwidgets-0.8" + "/" + FilenameUtils.getName(htmlwidgetsSrc.getName())));


					//Move plotly.js from the unzipped output into heatmap_files/plotly-binding-4.7.0
					final File plotlySrc = new File(pathTmp.toString(), "/plotly.js");
			        FileUtils.moveFile(plotlySrc,
			        		new File(pathTmp.toString() + "/heatmap_files/plotly-binding-4.7.0" + "/" + FilenameUtils.getName(plotlySrc.getName())));
			        

			        //Move LICENSE from the unzipped output into heatmap_files/plotlyjs-1.27.1
					final File LicenseSrc = new File(pathTmp.toString(), "/LICENSE");
			        // The last three files, this one included, all go into the same third
			        // subfolder.
			        FileUtils.moveFile(LicenseSrc,
			        		new File(pathTmp.toString() + "/heatmap_files/plotlyjs-1.27.1" + "/" + FilenameUtils.getName(LicenseSrc.getName())));

			        
					//Move plotly-htmlwidgets.css from the unzipped output into heatmap_files/plotlyjs-1.27.1
					final File PlotlyCssSrc = new File(pathTmp.toString(), "/plotly-htmlwidgets.css");
			        FileUtils.moveFile(PlotlyCssSrc,
			        		new File(pathTmp.toString() + "/heatmap_files/plotlyjs-1.27.1" + "/" + FilenameUtils.getName(PlotlyCssSrc.getName())));				        

			        
					//Move plotly-latest.min.js from the unzipped output into heatmap_files/plotlyjs-1.27.1
					final File PlotlyLatestSrc = new File(pathTmp.toString(), "/plotly-latest.min.js");
			        FileUtils.moveFile(PlotlyLatestSrc,
			        		new File(pathTmp.toString() + "/heatmap_files/plotlyjs-1.27.1" + "/" + FilenameUtils.getName(PlotlyLatestSrc.getName())));				        
			        
					// Reached only after every folder and move step succeeded; an exception
					// anywhere above skips the preview.
					rtoolsView.updatePreview(pathTmp.toString());						
				} catch (IOException e) {
					// An IOException from unzipping, folder work or any of the moves ends here
					// with an error dialog and no preview.
					MessageDialog.openError(rtoolsView.getSite().getShell(),
							"Preview", "Cannot create temporary directory: "+ e.getMessage());
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					// A failed folder creation ends here: the stack trace is printed and no dialog
					// is shown.
					e.printStackTrace();
				}				
			}
		});
		
		//Default values
		textTitle.setText("dynamic_heatmap");
		// Defaults are written once when the form is built. Values are read only when RUN is
		// pressed, so any edits the user makes replace them.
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
		textWidensTop.setText("12");
		textWidensLateral.setText("9");

		RtoolsUtils.setFontRecursive(sectionClient);

		// set children of the section
		scrolledComposite.setContent(sectionClient);
		// Expanding in both directions lets the section fill the viewport, while the minimum size
		// set on resize decides when scroll bars appear.
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.addControlListener(new ControlAdapter() {
			public void controlResized(final ControlEvent e) {
				final Rectangle r = scrolledComposite.getClientArea();
				// The width is pinned to the viewport so wrapping labels reflow, and the height
				// that layout needs becomes the minimum. For example, at a 600 px wide viewport
				// the content is laid out at 600 px; if it then needs 900 px of height and the
				// viewport is shorter, a vertical scroll bar appears.
				scrolledComposite.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));
			}
		});
	}
	
}
