/*
 * Builds an SWT form for running edgeR differential-expression tests and wires its RUN button to a
 * server call. fillSection creates every widget inside the given scrolled composite. The RUN
 * listener copies widget values into two maps created once per fillSection call, so each press
 * overwrites the same keys. It then calls RtoolsUtils.runAnalysis on a background thread under a
 * progress dialog, writing the result to a temporary zip. That zip is unzipped into a new
 * temporary directory and handed to rtoolsView.updatePreview.
 */
package com.calvetro.rtools.views.test;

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

/*
 * INTERFACE GUI TO RUN edgeR.
 * 
 */

public class EdgeRUtils2 {

	/**
	 * Endpoint for the differential-expression test, built from the shared base URL and passed to
	 * runAnalysis on every RUN press.
	 */
	static final String action = RtoolsUtils.BASE_URL + "/do_diffexp_test";

	public final String urlExample = "http://files.example/suplementos/example-diffexp.txt";
	
	/**
	 * Must run on the SWT UI thread because it creates widgets. tabFolder supplies the display and
	 * dialog shells, and rtoolsView receives the preview directory after a successful run.
	 */
	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder, ScrolledComposite sc) {
		
	    // Captured by the RUN listener: mapArgs holds the string parameters sent with the request,
	    // and mapFiles holds the single "csv" upload. Keys persist between presses and are
	    // replaced on each run.
	    final Map<String, String> mapArgs = new HashMap<>();
	    final HashMap<String, File> mapFiles = new HashMap<>();
	    
		final Composite sectionClient = new Composite(sc, SWT.NONE);
		// Two-column grid: a right-aligned label in column one and its input in column two, while
		// title, description, link, RUN button and reference span both columns.
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 20;
		layout.horizontalSpacing = 10;
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		sectionClient.setLayout(layout);

		
		//Title
	    Label labelTitle = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
	    labelTitle.setText("EdgeR");
	    GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
	    labelTitle.setLayoutData(gd);
	    // Bold variant of the title font, shared by every bold label. Fonts created this way hold
	    // OS resources, so the dispose listener frees it together with the form.
	    final Font fontBold = FontDescriptor.createFrom(labelTitle.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
		sectionClient.addDisposeListener(e -> fontBold.dispose());
		labelTitle.setFont(fontBold);
	    
		//Description
		Label labelDescription = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelDescription.setText("This interface provides a friendly environment to run edgeR a R package for the analysis of digital gene expression data arising from RNA sequencing technologies such as SAGE, CAGE, Tag-seq or RNA-seq, with emphasis on testing for differential expression.");
		gd = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		labelDescription.setLayoutData(gd);
		
		// Example CSV file
		Link labelExampleFile = RtoolsUtils.createExampleLink(tabFolder, sectionClient, "<a href=\"http://files.example/suplementos/example-diffexp.txt\">Here</a> you have an example of input accepted by EdgeR.");
		gd = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		labelExampleFile.setLayoutData(gd);
		
		////////////////
		// INPUT DATA //
		////////////////
		
		// Choose file
		Label labelCsv = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelCsv.setText("CSV file: ");
		labelCsv.setFont(fontBold);
		gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
	    gd.widthHint = 120;
		labelCsv.setLayoutData(gd);
		//
		Composite composite = new Composite(sectionClient, SWT.NONE);
		gd = new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1);
		composite.setLayoutData(gd);
		composite.setLayout(new GridLayout(2, false));
		// Read-only, so the path can only be set through the Browse dialog.
		final Text textCsv = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		textCsv.setLayoutData(gd);
		//
		Button buttonCsv = new Button(composite, SWT.PUSH);
		buttonCsv.setText("Browse");
		buttonCsv.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			    FileDialog dlg = new FileDialog(sectionClient.getShell(), SWT.OPEN);
			    // open returns null when the dialog is cancelled, which leaves the previous path
			    // in place. Moving the selection to the end keeps the file-name end of a long path
			    // visible.
			    String result = dlg.open();
			    if(result != null) {
			        textCsv.setText(result);
			        textCsv.setSelection(result.length());    		            	
			    }		            	
			}
		});

		//Separator
		Label labelSeparator = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelSeparator.setText("Separator: ");
		labelSeparator.setFont(fontBold);
		gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
	    gd.widthHint = 120;
	    labelSeparator.setLayoutData(gd);
		//
		final CCombo comboSeparator = RtoolsUtils.createSeparatorCombo(sectionClient);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 200;
		comboSeparator.setLayoutData(gd);
		
		//Groups assignation
		Label labelColumns = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		// One group number per data column, comma separated. The text is sent as typed with no
		// client-side checking.
		labelColumns.setText("Groups, example for 6 cols in 3 groups: 1,1,2,2,3,3:");
		labelColumns.setFont(fontBold);
		gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
	    gd.widthHint = 120;
	    labelColumns.setLayoutData(gd);
		//
		final Text textGroups = new Text(sectionClient, SWT.BORDER);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		gd.widthHint = 200;
		textGroups.setLayoutData(gd);
		
		// Groups to compare
		Label labelColumns1 = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		// Comparison list, likewise passed to the server verbatim under "groups_compare".
		labelColumns1.setText("Groups to compare: 1,2-1,3-2,3:");
		labelColumns1.setFont(fontBold);
		gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
	    gd.widthHint = 120;
	    labelColumns1.setLayoutData(gd);
		//
		final Text textGroupsCompare = new Text(sectionClient, SWT.BORDER);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		gd.widthHint = 200;
		textGroupsCompare.setLayoutData(gd);
		
		// P value
		Label labelPValue = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelPValue.setText("P-value");
		labelPValue.setFont(fontBold);
		gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
	    gd.widthHint = 120;
	    labelPValue.setLayoutData(gd);
		//
		final Text textPValue = new Text(sectionClient, SWT.BORDER);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		gd.widthHint = 200;
		textPValue.setLayoutData(gd);
		// Default significance threshold, sent as a string under "pvalue".
		textPValue.setText("0.05");
		
		////////////////////
		// IMAGE SETTINGS //
		////////////////////
		
		// Image dimensions
		Label labelImageSize = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelImageSize.setText("Image dimensions:");
		labelImageSize.setFont(fontBold);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
	    gd.widthHint = 120;
	    labelImageSize.setLayoutData(gd);
		//
		Composite composite2 = new Composite(sectionClient, SWT.NONE);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		composite2.setLayoutData(gd);
		// Four columns hold two label/field pairs per row: width and height on the first row,
		// resolution and pointsize on the second.
		composite2.setLayout(new GridLayout(4, false));
		//
		Label labelImageWidth = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelImageWidth.setText("Width (px):");
		labelImageWidth.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));				
		//
		final Text textImageWidth = new Text(composite2, SWT.BORDER);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 60;
		textImageWidth.setLayoutData(gd);			
		//
		Label labelImageheight = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelImageheight.setText("Height (px):");
		labelImageheight.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));				
		//
		final Text textImageHeight = new Text(composite2, SWT.BORDER);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 60;
		textImageHeight.setLayoutData(gd);
		//
		Label labelImageResolution = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelImageResolution.setText("Resolution (ppi):");
		labelImageResolution.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));				
		//
		final Text textImageResolution = new Text(composite2, SWT.BORDER);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 60;
		textImageResolution.setLayoutData(gd);
		//
		Label labelFontSize = new Label(composite2, SWT.LEFT | SWT.WRAP);
		labelFontSize.setText("Pointsize (pt):");
		labelFontSize.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));				
		//
		final Text textFontSize = new Text(composite2, SWT.BORDER);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 60;
		textFontSize.setLayoutData(gd);
		
		////////////
		// BUTTON //
		////////////
		
		Button btnRun = new Button(sectionClient, SWT.PUSH);
		btnRun.setText("RUN");
		gd = new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1);
		btnRun.setLayoutData(gd);		
		
	    btnRun.addSelectionListener(new SelectionAdapter() {
		      @Override
		      public void widgetSelected(final SelectionEvent e) {

					// Stored before validation, so the separator key is updated even when the run
					// stops on a bad CSV path.
					mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(comboSeparator));
					
					// The empty check comes first, so a blank field gets its own message. The
					// existence check then stops a missing file before it reaches mapFiles and the
					// upload.
					if(textCsv.getText().equals("")) {
						MessageDialog.openWarning(tabFolder.getShell(), 
								"RTools", 
								"CSV file is empty");
						return;
					}
					if(new File(textCsv.getText()).exists() == false) {
						MessageDialog.openWarning(tabFolder.getShell(), 
								"RTools", 
								"Cannot open selected CSV file");
						return;
					}
					
					mapFiles.put("csv", new File(textCsv.getText()));
					
					//Settings
					mapArgs.put("width", textImageWidth.getText());
					mapArgs.put("height", textImageHeight.getText());
					mapArgs.put("resolution", textImageResolution.getText());
					mapArgs.put("pointsize", textFontSize.getText());
		
					mapArgs.put("groups", textGroups.getText());
					mapArgs.put("groups_compare", textGroupsCompare.getText());
					mapArgs.put("pvalue", textPValue.getText());

				    File outputFile = null;
					try {
						// The temp file only supplies a unique name, with the timestamp as suffix.
						// ".zip" is appended, so the result is written to a sibling path, not to
						// this file.
						outputFile = File.createTempFile("rtools", String.valueOf(System.currentTimeMillis()));
					} catch (IOException e1) {
						MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary file: " + e1.getMessage());
						e1.printStackTrace();
						return;
					}
					// Both the placeholder and the derived zip path are scheduled for deletion
					// when the JVM exits.
					outputFile.deleteOnExit();
					String zipFilePath = outputFile.getAbsolutePath();
					if (zipFilePath != null) {
						if (!RtoolsUtils.endsWith(zipFilePath, ".zip"))
							zipFilePath += ".zip";				

						final String f_outputFilePath = zipFilePath;
						new File(f_outputFilePath).deleteOnExit();

						// All inputs were copied into the maps and f_outputFilePath before this
						// point because the operation runs off the UI thread and must not read
						// widgets.
						IRunnableWithProgress op = new IRunnableWithProgress() {
							@Override
							public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
								// UNKNOWN gives an indeterminate progress bar, since the single
								// server call reports no increments.
								monitor.beginTask("Running", IProgressMonitor.UNKNOWN);
								try {
									// A first element of "false" marks a server-reported error
									// whose message is result[1]. Wrapping it lets the dialog's
									// caller tell it apart from connection failures.
									String[] result = RtoolsUtils.runAnalysis(action, ";", mapArgs, mapFiles, new File(f_outputFilePath));
									if(result[0].equalsIgnoreCase("false"))
										throw new InvocationTargetException(new RtoolsServerErrorException(result[1]));										
								} catch (IOException e) {
									throw new InvocationTargetException(e, "Failed connecting server");
								}
								// Cancellation is only checked after runAnalysis returns, so
								// pressing Cancel does not abort a request in flight.
								if (monitor.isCanceled()) {
									throw new InterruptedException();
								}
								monitor.done();
							}
						};

						ProgressMonitorDialog progDiag = new ProgressMonitorDialog(WorkspaceUtils.getShell());
						try {
							// fork=true runs op on a separate thread and cancelable=true enables
							// the Cancel button. The call blocks until op ends, so the success
							// message appears only when no exception was thrown.
							progDiag.run(true, true, op);
							MessageDialog.openInformation(tabFolder.getShell(), "R-Tools", "Finished successfully");
						} catch (InvocationTargetException e1) {
							// Server errors are shown with their own message, while any other
							// wrapped failure gets the generic connection warning.
							if(e1.getTargetException() instanceof RtoolsServerErrorException)
								RtoolsUtils.showError(sectionClient.getShell(), e1.getTargetException());
							else
								MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Failed connecting server");
							e1.printStackTrace();
							return;
						} catch (InterruptedException e1) {
							MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Operation was interrupted");					
							return;
						}	
					}

					// Reached only after a successful run, because every failure branch above
					// returns. Each run unzips into a fresh, timestamp-named directory that is not
					// scheduled for deletion.
					try {
						Path p_temp3 = Files.createTempDirectory("rtools_" + String.valueOf(System.currentTimeMillis()));
						RtoolsUtils.unzipFile(zipFilePath, p_temp3.toString());
						rtoolsView.updatePreview(p_temp3.toString());
					} catch (IOException e1) {
						MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary directory: " + e1.getMessage());
						e1.printStackTrace();
					}
		      }
		    });
		
		//Description
	    Label labelDescription1 = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
	    labelDescription1.setText(
	    		"Reference:\n"
	    		+ "Robinson MD, McCarthy DJ and Smyth GK (2010). \"edgeR: a Bioconductor package for differential expression analysis of digital gene expression data.\" Bioinformatics, 26, pp.1."
	    		);
	    gd = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
	    gd.verticalIndent = 20;
	    labelDescription1.setLayoutData(gd);
	    
		//Default values
		textImageWidth.setText("1500");
		textImageHeight.setText("2500");
		textImageResolution.setText("300");
		textFontSize.setText("8");
		
		RtoolsUtils.setFontRecursive(sectionClient);
		
	    // With both expand flags set, the content fills the viewport. The resize listener
	    // recomputes the minimum size at the current width so wrapped labels get their real
	    // height. For example, at width 400 computeSize returns the height needed at that width,
	    // and the vertical scrollbar appears once the viewport is shorter than that.
	    sc.setContent(sectionClient);
	    sc.setExpandVertical(true);
	    sc.setExpandHorizontal(true);
	    sc.addControlListener(new ControlAdapter() {
	      public void controlResized(final ControlEvent e) {
	        final Rectangle r = sc.getClientArea();
	        sc.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));
	      }
	    });
	}

}
