/*
 * Builds an SWT form in a scrolled tab page for a time series plot and runs it on a remote
 * analysis endpoint, then shows the returned images as a preview. fillSection creates every
 * control under one two-column composite, and the RUN listener captures those controls and two
 * maps. On each click the listener copies the form values into the maps on the UI thread and
 * checks the chosen file. It then posts the request from a progress dialog's worker thread, which
 * writes a zip. Finally it unzips that zip into a new temp directory and passes the directory to
 * the view.
 */
package com.calvetro.rtools.views.plot;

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

public class PlotSeriesUtils2 {
	/**
	 * Endpoint the RUN handler passes to runAnalysis, formed by appending the plot path to the
	 * shared base URL.
	 */
	public static final String action = RtoolsUtils.BASE_URL + "/do_plots_series";

	public static final String urlExample = "http://rtools.example/nutritools/suplementos/example-2.csv";

	/**
	 * All widgets, listeners and default values are created here; the listeners keep references to
	 * the final locals below, so nothing is stored in fields.
	 */
	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder, final ScrolledComposite scrolledComposite) {
		// Both maps are allocated once per section and reused by every RUN click, so each run
		// overwrites the same keys instead of building fresh maps.
		final Map<String, String> mapArgs = new HashMap<>();
		final HashMap<String, File> mapFiles = new HashMap<>();

		final Composite sectionClient = new Composite(scrolledComposite, SWT.NONE);
		// Two columns: most rows are a bold label on the left and an input on the right, while
		// full-width rows use a horizontal span of 2.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 20;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 20;

		sectionClient.setLayout(gridLayout);

		final Label labelTitle = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelTitle.setText("TIME SERIES PLOT");
		labelTitle.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		// The bold font is derived from the title label's current font and is an OS resource, so
		// the next line disposes it together with the section.
		final Font fontBold = FontDescriptor.createFrom(labelTitle.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
		sectionClient.addDisposeListener(e -> fontBold.dispose());
		labelTitle.setFont(fontBold);

		// Description 
		final Label labelDescription = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelDescription.setText("This script reads a plain file (txt or csv) and creates a time series plot of one or multiple variables plotting the time series of each variable in the X axis and the counts at each time in the Y axis.");
		labelDescription.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		final Link labelExampleFile = RtoolsUtils.createExampleLink(tabFolder, sectionClient, "<a href=\"http://rtools.example/nutritools/suplementos/example-3.csv\">Here</a> you have an example of a plain file (csv or text) input accepted by the script. And <a href=\"http://rtools.example/nutritools/suplementos/example-3_2.csv\">Here</a> you have the same example but with the first column representing the time");
		labelExampleFile.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		// CSV file
		Label labelCsv = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelCsv.setText("CSV file: ");
		labelCsv.setFont(fontBold);
		GridData layoutData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData.widthHint = 120;
		labelCsv.setLayoutData(layoutData);

		Composite composite = new Composite(sectionClient, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		composite.setLayout(new GridLayout(2, false));
		// Read-only, so the path can only come from the Browse dialog below.
		final Text textCsv = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		layoutData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		textCsv.setLayoutData(layoutData);

		Button buttonCsv = new Button(composite, SWT.PUSH);
		buttonCsv.setText("Browse");
		buttonCsv.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(sectionClient.getShell(), SWT.OPEN);
				// open returns null when the dialog is cancelled, which leaves the previous path
				// untouched.
				String selection = dialog.open();
				if (selection != null) {
					textCsv.setText(selection);
					// Moves the caret to the end so the file name part of a long path stays
					// visible.
					textCsv.setSelection(selection.length());
				}
			}
		});

		// Separator 
		Label labelSeparator = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelSeparator.setText("Separator: ");
		labelSeparator.setFont(fontBold);
		GridData layoutData1 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData1.widthHint = 120;
		labelSeparator.setLayoutData(layoutData1);
		// The helper builds the combo; its selection is read only when RUN is pressed.
		final CCombo comboSeparator = RtoolsUtils.createSeparatorCombo(sectionClient);

		// Time column 
		Label labelTimeColumn = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelTimeColumn.setText("First column represents time:");
		labelTimeColumn.setFont(fontBold);
		GridData layoutData2 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData2.widthHint = 120;
		labelTimeColumn.setLayoutData(layoutData2);

		final CCombo comboTimeColumn = new CCombo(sectionClient, SWT.READ_ONLY | SWT.BORDER | SWT.FLAT);
		comboTimeColumn.setItems(new String[] { "Yes", "No" });
		// This initial selection is replaced by the defaults near the end of the method.
		comboTimeColumn.select(0);
		layoutData2 = new GridData();
		layoutData2.widthHint = 200;
		comboTimeColumn.setLayoutData(layoutData2);

		// Title 
		final Label labelTitle1 = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelTitle1.setText("Series plot title:");
		labelTitle1.setFont(fontBold);
		GridData layoutData3 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData3.widthHint = 120;
		labelTitle1.setLayoutData(layoutData3);
		final Text textTitle = new Text(sectionClient, SWT.BORDER);
		layoutData3 = new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 1, 1);
		layoutData3.widthHint = 300;
		textTitle.setLayoutData(layoutData3);

		// Y axis label
		final Label labelYAxis = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelYAxis.setText("Y axis label text:");
		labelYAxis.setFont(fontBold);
		GridData layoutData4 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData4.widthHint = 120;
		labelYAxis.setLayoutData(layoutData4);
		final Text textYAxis = new Text(sectionClient, SWT.BORDER);
		layoutData4 = new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 1, 1);
		layoutData4.widthHint = 300;
		textYAxis.setLayoutData(layoutData4);

		// Palette 
		Composite composite1 = new Composite(sectionClient, SWT.NONE);
		// Spans both grid columns because the palette instructions are too long for the input
		// column.
		GridData layoutData5 = new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 2, 1);
		composite1.setLayoutData(layoutData5);
		composite1.setLayout(new GridLayout(1, false));

		final Label labelColor = new Label(composite1, SWT.LEFT | SWT.WRAP);
		labelColor.setText("Introduce the color palette for the variables (columns) to plot (as many colors as variables) typed comma separated, (for example: red, blue, blue, green).");
		labelColor.setFont(fontBold);
		layoutData5 = new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 1, 1);
		labelColor.setLayoutData(layoutData5);

		final Text textColor = new Text(composite1, SWT.BORDER);
		layoutData5 = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		layoutData5.grabExcessHorizontalSpace = true;
		textColor.setLayoutData(layoutData5);

		Link linkColors = new Link(composite1, SWT.NONE);
		linkColors.setText("Check <a href=\"http://rtools.example/nutritools/suplementos/Rcolor.pdf\">this pdf</a> for colors. If you leave in blank there are some default colours.");

		// Image size
		Label labelImageSize = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelImageSize.setText("Image dimensions:");
		labelImageSize.setFont(fontBold);
		GridData layoutData6 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData6.widthHint = 120;
		labelImageSize.setLayoutData(layoutData6);

		Composite composite2 = new Composite(sectionClient, SWT.NONE);
		composite2.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 1, 1));
		// Four columns hold two label/field pairs per row: width and height on the first row,
		// resolution and pointsize on the second.
		composite2.setLayout(new GridLayout(4, false));

		Label labelImageWidth = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelImageWidth.setText("Width (px):");
		labelImageWidth.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		final Text textImageWidth = new Text(composite2, SWT.BORDER);
		layoutData6 = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData6.widthHint = 60;
		textImageWidth.setLayoutData(layoutData6);

		Label labelImageheight = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelImageheight.setText("Height (px):");
		labelImageheight.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		final Text textImageHeight = new Text(composite2, SWT.BORDER);
		layoutData6 = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData6.widthHint = 60;
		textImageHeight.setLayoutData(layoutData6);

		Label labelImageResolution = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelImageResolution.setText("Resolution (ppi):");
		labelImageResolution.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		final Text textImageResolution = new Text(composite2, SWT.BORDER);
		layoutData6 = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData6.widthHint = 60;
		textImageResolution.setLayoutData(layoutData6);

		Label labelFontSize = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelFontSize.setText("Pointsize (pt):");
		labelFontSize.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		final Text textFontSize = new Text(composite2, SWT.BORDER);
		layoutData6 = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData6.widthHint = 60;
		textFontSize.setLayoutData(layoutData6);

		// Run button 
		Button buttonRun = new Button(sectionClient, SWT.PUSH);
		buttonRun.setText("RUN");
		GridData layoutData7 = new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1);
		buttonRun.setLayoutData(layoutData7);

		buttonRun.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// The separator is stored before validation, so it is already in the map even when
				// the checks below abort the run.
				mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(comboSeparator));

				// An empty path is rejected first; only a non-empty path goes on to the existence
				// check.
				if (textCsv.getText().equals("")) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "CSV file is empty");
					return;
				}
				if (!new File(textCsv.getText()).exists()) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "Cannot open selected CSV file");
					return;
				}
				mapFiles.put("csv", new File(textCsv.getText()));

				// The same title text is sent under two keys, as the plot title and as the graph
				// name.
				mapArgs.put("title", textTitle.getText());
				mapArgs.put("graph_name", textTitle.getText());
				// Image settings are sent as raw text with no parsing or range check here, so an
				// empty field is sent as an empty value.
				mapArgs.put("width", textImageWidth.getText());
				mapArgs.put("height", textImageHeight.getText());
				mapArgs.put("resolution", textImageResolution.getText());
				mapArgs.put("pointsize", textFontSize.getText());
				mapArgs.put("ylab", textYAxis.getText());
				mapArgs.put("colors", textColor.getText());

				// The Yes/No choice is turned into the request value by the shared helper.
				mapArgs.put("time_column", RtoolsUtils.getSelectedImageRownames(comboTimeColumn));

				File tempFile = null;
				try {
					// Creates an empty file named with the prefix rtools and the current
					// millisecond count as suffix; only its path is used afterwards.
					tempFile = File.createTempFile("rtools", String.valueOf(System.currentTimeMillis()));
				} catch (IOException e2) {
					MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary file: " + e2.getMessage());
					e2.printStackTrace();
					return;
				}
				String outputFilePath = tempFile.getAbsolutePath();
				if (outputFilePath != null) {

					// The result is written to a sibling path with .zip appended, so a temp path
					// ending in rtools5 plus digits becomes the same path plus .zip.
					if (!RtoolsUtils.endsWith(outputFilePath, ".zip")) {
						outputFilePath += ".zip";
					}
					// An effectively final copy is needed because the anonymous runnable captures
					// it.
					final String finalOutputFilePath = outputFilePath; 

					IRunnableWithProgress runnable = new IRunnableWithProgress() {

						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							// UNKNOWN total work makes the dialog show an indeterminate bar.
							monitor.beginTask("Running", IProgressMonitor.UNKNOWN);
							try {
								// Runs on a worker thread and reads only the maps filled above,
								// never the widgets. The response array carries a status flag at
								// index 0, compared case-insensitively with false, and a message
								// at index 1.
								String[] serverResponse = RtoolsUtils.runAnalysis(action, ";", mapArgs, mapFiles, new File(finalOutputFilePath));
								if (serverResponse[0].equalsIgnoreCase("false")) {
									System.out.println("ea");
									System.out.println(serverResponse[1]);
									// run may only throw InvocationTargetException or
									// InterruptedException, so the server error is wrapped and
									// unwrapped again by the caller.
									throw new InvocationTargetException(new RtoolsServerErrorException(serverResponse[1]));
								}
							} catch (IOException e) {
								// Connection and I/O failures are wrapped as well; the caller
								// reports any cause other than a server error as a connection
								// failure.
								throw new InvocationTargetException(e, "Failed connecting server");
							}

							monitor.done();
						}
					};

					try {
						// Fork and cancel are both true, so the runnable runs off the UI thread
						// while this call blocks until it ends or is cancelled.
						new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, runnable);
						// Reached only when the runnable completes without throwing.
						MessageDialog.openInformation(tabFolder.getShell(), "R-Tools", "Finished successfully");
					} catch (InvocationTargetException e1) {
						// A server-reported error is shown with its message; every other cause
						// gets the generic connection warning.
						if (e1.getTargetException() instanceof RtoolsServerErrorException) {
							RtoolsUtils.showError(sectionClient.getShell(), e1.getTargetException());
						} else {
							MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Failed connecting server");
						}
						// Returning here skips the preview, since no usable zip was produced.
						return;
					} catch (InterruptedException e1) {
						MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Operation was interrupted");
						return;
					}
				}

				// Preview 
				try {
					// A new uniquely named directory is made on each run so results from different
					// runs do not mix.
					Path pathTmp = Files.createTempDirectory("rtools_" + String.valueOf(System.currentTimeMillis()));
					// Extracts the zip that runAnalysis wrote to the .zip path, then hands the
					// directory to the view for display.
					RtoolsUtils.unzipFile(outputFilePath, pathTmp.toString());
					rtoolsView.updatePreview(pathTmp.toString());
				} catch (IOException e1) {
					// An IOException from either creating the directory or unzipping ends up here.
					MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary directory: " + e1.getMessage());
					e1.printStackTrace();
				}
			}
		});
		// Defaults are set after the listeners are attached and before the form is shown; RUN
		// reads whatever the fields hold when clicked.
		textTitle.setText("Iteration series");
		textImageWidth.setText("3600");
		textImageHeight.setText("2500");
		textImageResolution.setText("300");
		textFontSize.setText("10");
		textYAxis.setText("Counts");
		// Makes No the default for the time column, replacing the earlier selection of Yes.
		comboTimeColumn.select(1);

		// Called last, once every child control has been created.
		RtoolsUtils.setFontRecursive(sectionClient);
		// sectionClient was created with the scrolled composite as its parent, which is required
		// for it to become that composite's content.
		scrolledComposite.setContent(sectionClient);

		scrolledComposite.setExpandVertical(true);

		scrolledComposite.setExpandHorizontal(true);

		// On each resize the minimum size is recomputed at the current client width, so wrapped
		// labels reflow. For example, a client width of 800 gives computeSize(800, DEFAULT) the
		// height needed at that width, and a vertical scrollbar appears when the visible area is
		// shorter.
		scrolledComposite.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = scrolledComposite.getClientArea();
				scrolledComposite.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));
			}
		});
	}
}
